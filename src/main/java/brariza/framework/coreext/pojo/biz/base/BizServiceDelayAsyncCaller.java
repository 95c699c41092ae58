package brariza.framework.coreext.pojo.biz.base;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * POJO 방식의 DelayAsync Service를 다루기 위한 클래스
 * 
 */
public class BizServiceDelayAsyncCaller {

    /**
     * DelayAsync 호출(스케쥴링 서비스)을 수행한다.<br/>
     * 
     * @param serviceName 서비스명
     * @param requestData 요청전문
     * @param onlineCtx 온라인 컨텍스트
     * @param delaySeconds 지연초
     * @return delayAsyncKey
     */
    public static String register(String serviceName, IDataSet requestData, IOnlineContext onlineCtx, int delaySeconds) {
        // delaySeconds is not range-checked here. The returned key is what remove and
        // getResponseData take.
        return ServiceResolverFactory.getInstance().getDelayAsyncServiceResolver().register(serviceName, requestData, onlineCtx, delaySeconds);
    }

    /**
     * DelayAsync (스케쥴링 서비스) 를 삭제한다.<br/>
     * 
     * @param delayAsyncKey 지연동기 키
     * @return true 인경우 성공
     */
    public static boolean remove(String delayAsyncKey) {
        // The resolver's result is returned unchanged. ProcessUnit traces false as a normal end,
        // not a failure.
        return ServiceResolverFactory.getInstance().getDelayAsyncServiceResolver().remove(delayAsyncKey);
    }

    /**
     * DelayAsync Caller를 통해 호출한 서비스의 ResponseData를 조회한다.
     * 
     * @param delayAsyncKey 지연동기 호출시 발행한 아이디
     * @return response data
     */
    public static IDataSet getResponseData(String delayAsyncKey) {
        // Takes the key issued by register.
        return ServiceResolverFactory.getInstance().getDelayAsyncServiceResolver().getResponseData(delayAsyncKey);
    }
}
