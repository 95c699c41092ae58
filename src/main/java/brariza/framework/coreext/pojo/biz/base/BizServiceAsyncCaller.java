package brariza.framework.coreext.pojo.biz.base;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.FwkRuntimeException;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * POJO 방식의 Async Service를 다루기 위한 클래스
 * 
 */
public final class BizServiceAsyncCaller {

    /**
     * XA 비동기 호출을 수행한다.
     * 
     * @param serviceName 서비스명
     * @param requestData 요청전문
     * @param onlineCtx 온라인 컨텍스트
     * @return asyncKey
     * @throws FwkRuntimeException fwk
     */
    public static String invokeXA(String serviceName, IDataSet requestData, IOnlineContext onlineCtx) throws FwkRuntimeException {
        // The returned key is what getResponseData expects later. The resolver is fetched from the
        // factory on every call.
        return ServiceResolverFactory.getInstance().getAsyncServiceResolver().invokeXA(serviceName, requestData, onlineCtx);
    }

    /**
     * Non-XA 비동기 호출을 수행한다.
     * 
     * @param serviceName 서비스명
     * @param requestData 요청전문
     * @param onlineCtx 온라인 컨텍스트
     * @return asyncKey
     * @throws FwkRuntimeException fwk
     */
    public static String invokeNonXA(String serviceName, IDataSet requestData, IOnlineContext onlineCtx) throws FwkRuntimeException {
        // Same key contract as invokeXA; only the resolver method differs.
        return ServiceResolverFactory.getInstance().getAsyncServiceResolver().invokeNonXA(serviceName, requestData, onlineCtx);
    }

    /**
     * Async Caller를 통해 호출한 서비스의 ResponseData를 조회한다.
     * 
     * @param asyncKey Async Call 시 생성된 KEY 값
     * @return response data
     */
    public static IDataSet getResponseData(String asyncKey) {
        // The key is passed as is. Lookup behaviour for unknown or unfinished keys is left to the
        // resolver.
        return ServiceResolverFactory.getInstance().getAsyncServiceResolver().getResponseData(asyncKey);
    }
}
