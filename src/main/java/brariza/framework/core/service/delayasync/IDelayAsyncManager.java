package brariza.framework.core.service.delayasync;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

/**
 * 지정한 시간 뒤에 서비스를 호출하는 지연 비동기 매니저.
 */
public interface IDelayAsyncManager {

    /**
     * 지연 호출을 등록한다.
     * 
     * @param delaySeconds 지연 초
     * @param txId 대상 서비스 ID
     * @param requestData 요청 데이터
     * @param onlineCtx 등록하는 거래의 온라인 컨텍스트
     * @return 지연 비동기 키
     */
    String add(int delaySeconds, String txId, IDataSet requestData, IOnlineContext onlineCtx);

    /**
     * 아직 실행되지 않은 지연 호출을 취소한다.
     * 
     * @param delayAsyncKey 지연 비동기 키
     * @return 취소되었으면 true, 이미 실행(중)이거나 취소되었거나 없는 키이면 false
     */
    boolean cancel(String delayAsyncKey);

    /**
     * 지연 호출의 응답을 조회한다.
     * 
     * @param delayAsyncKey 지연 비동기 키
     * @return 응답, 아직 실행되지 않았거나 없으면 null
     */
    IDataSet readResponseData(String delayAsyncKey);
}
