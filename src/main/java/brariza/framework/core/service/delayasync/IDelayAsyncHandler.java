package brariza.framework.core.service.delayasync;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

/**
 * 지연 비동기 서비스를 실제로 호출하는 핸들러.
 */
public interface IDelayAsyncHandler {

    /**
     * 서비스를 호출한다.
     * 
     * @param txId 대상 서비스 ID
     * @param requestData 요청 데이터
     * @param onlineCtx 대상 서비스의 온라인 컨텍스트 ({@link #createTargetOnlineContext}로 만든 것)
     * @return 응답 데이터
     */
    IDataSet invoke(String txId, IDataSet requestData, IOnlineContext onlineCtx);

    /**
     * 대상 서비스의 온라인 컨텍스트를 만든다.
     * 
     * @param sourceOnlineCtx 등록한 거래의 온라인 컨텍스트
     * @param targetTxId 대상 서비스 ID
     * @return 대상 서비스의 온라인 컨텍스트
     */
    IOnlineContext createTargetOnlineContext(IOnlineContext sourceOnlineCtx, String targetTxId);
}
