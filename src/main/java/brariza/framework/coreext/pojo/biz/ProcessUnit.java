package brariza.framework.coreext.pojo.biz;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.log.LoggingUtils;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.coreext.pojo.biz.base.BizServiceAsyncCaller;
import brariza.framework.coreext.pojo.biz.base.BizServiceDelayAsyncCaller;
import brariza.framework.coreext.pojo.biz.base.BizServiceSyncCaller;

/**
 * 서비스 레벨의 유틸리티 메서드를 담고 있는 기본 클래스이다.
 */
public abstract class ProcessUnit extends FunctionUnit {
    
    /**
     * 다른 서비스를 호출한다.
     * 
     * @param serviceName 서비스명
     * @param requestData request data
     * @param onlineCtx online context
     * @return response data IDataSet
     */
    protected final IDataSet callService(String serviceName, IDataSet requestData, IOnlineContext onlineCtx) {
        // Runs outside the try block, so anything this check throws never reaches the end-fail
        // trace below.
        OnlineContextHelper.checkTransactionValidation(onlineCtx);

        // The prefix marks the call kind in the trace. For example, service "ORDER" is logged as
        // "SVC_SYNC-ORDER".
        String logMethodName = "SVC_SYNC-" + serviceName;
        try {
            // The start entry is written before the call. A BaseRuntimeException gets a matching
            // end-fail entry, but any other exception leaves the start entry without an end.
            LoggingUtils.bizTraceStart(onlineCtx, logMethodName, new Object[] { "requestData =", requestData });

            IDataSet responseData = BizServiceSyncCaller.callService(serviceName, requestData, onlineCtx);

            LoggingUtils.bizTraceEndOk(onlineCtx, logMethodName, new Object[] { "responseData =", responseData });

            return responseData;
        } catch (BaseRuntimeException e) {
            // The failure trace records the request, since no response exists. The exception is
            // rethrown unchanged, so callers see the original type and code.
            LoggingUtils.bizTraceEndFail(onlineCtx, logMethodName, e, new Object[] { "requestData =", requestData });
            throw e;
        }
    }

    /**
     * 다른 서비스를 신규 트랜잭션으로 호출한다.
     * 
     * @param serviceName 서비스명
     * @param requestData request data
     * @param onlineCtx 온라인 컨텍스트
     * @return IDataSet 수신 전문
     */
    protected final IDataSet callServiceByRequiresNew(String serviceName, IDataSet requestData, IOnlineContext onlineCtx) {
        OnlineContextHelper.checkTransactionValidation(onlineCtx);

        // A separate prefix keeps new-transaction calls apart from plain sync calls in the trace.
        String logMethodName = "SVC_SYNC_NEW-" + serviceName;
        try {
            LoggingUtils.bizTraceStart(onlineCtx, logMethodName, new Object[] { "requestData =", requestData });

            // The callee runs in its own new transaction. This is the only difference from
            // callService.
            IDataSet responseData = BizServiceSyncCaller.callServiceByRequiresNew(serviceName, requestData, onlineCtx);

            LoggingUtils.bizTraceEndOk(onlineCtx, logMethodName, new Object[] { "responseData =", responseData });

            return responseData;
        } catch (BaseRuntimeException e) {
            LoggingUtils.bizTraceEndFail(onlineCtx, logMethodName, e, new Object[] { "requestData =", requestData });
            throw e;
        }
    }

    /**
     * 다른 서비스를 XA 비동기 방식으로 진행한다.
     * 
     * @param serviceName 서비스명
     * @param requestData 요청 전문
     * @param onlineCtx IOnlineContext
     * @return asyncKey
     */
    protected final String callServiceByAsyncXA(String serviceName, IDataSet requestData, IOnlineContext onlineCtx) {
        OnlineContextHelper.checkTransactionValidation(onlineCtx);

        String logMethodName = "SVC_ASYNC_XA-" + serviceName;
        try {
            LoggingUtils.bizTraceStart(onlineCtx, logMethodName, new Object[] { "requestData =", requestData });

            // Returns an id, not a response. Pass this id to getAsyncResponseData to fetch the
            // result later.
            String asyncId = BizServiceAsyncCaller.invokeXA(serviceName, requestData, onlineCtx);

            LoggingUtils.bizTraceEndOk(onlineCtx, logMethodName, new Object[] { "asyncId =", asyncId });

            return asyncId;
        } catch (BaseRuntimeException e) {
            LoggingUtils.bizTraceEndFail(onlineCtx, logMethodName, e, new Object[] { "requestData =", requestData });
            throw e;
        }
    }

    /**
     * 다른 서비스를 Non-XA 비동기 방식으로 진행한다.
     * 
     * @param serviceName serviceName
     * @param requestData request data
     * @param onlineCtx 온라인 컨텍스트
     * @return asyncId
     */
    protected final String callServiceByAsyncNonXA(String serviceName, IDataSet requestData, IOnlineContext onlineCtx) {
        OnlineContextHelper.checkTransactionValidation(onlineCtx);

        String logMethodName = "SVC_ASYNC_NONXA-" + serviceName;
        try {
            LoggingUtils.bizTraceStart(onlineCtx, logMethodName, new Object[] { "requestData =", requestData });

            // Same id contract as the XA variant. Only the prefix and the resolver method differ.
            String asyncId = BizServiceAsyncCaller.invokeNonXA(serviceName, requestData, onlineCtx);

            LoggingUtils.bizTraceEndOk(onlineCtx, logMethodName, new Object[] { "asyncId =", asyncId });

            return asyncId;
        } catch (BaseRuntimeException e) {
            LoggingUtils.bizTraceEndFail(onlineCtx, logMethodName, e, new Object[] { "requestData =", requestData });
            throw e;
        }
    }

    /**
     * Async Caller를 통해 호출한 서비스의 ResponseData를 조회한다.
     * 
     * @param asyncKey Async Call 시 생성된 KEY 값
     * @return response data
     */
    protected final IDataSet getAsyncResponseData(String asyncKey) {
        // No transaction check and no trace here. The key goes to the resolver as is.
        return BizServiceAsyncCaller.getResponseData(asyncKey);
    }

    /**
     * 스케쥴링으로 다른 서비스를 지연 비동기 방식으로 진행한다.
     * 
     * @param serviceName 서비스 명
     * @param requestData 요청 전문
     * @param onlineCtx IOnlineContext
     * @param delaySeconds 지연초
     * @return delayAsyncKey
     */
    protected final String callServiceByDelayAsync(String serviceName, IDataSet requestData, IOnlineContext onlineCtx, int delaySeconds) {
        OnlineContextHelper.checkTransactionValidation(onlineCtx);

        String logMethodName = "SVC_DELAY_ADD-" + serviceName;
        try {
            LoggingUtils.bizTraceStart(onlineCtx, logMethodName, new Object[] { "requestData =", requestData });

            // delaySeconds is passed through without any range check in this class. The returned
            // id is the key for removal and response lookup.
            String delayAsyncId = BizServiceDelayAsyncCaller.register(serviceName, requestData, onlineCtx, delaySeconds);

            LoggingUtils.bizTraceEndOk(onlineCtx, logMethodName, new Object[] { "delayAsyncId =", delayAsyncId });

            return delayAsyncId;
        } catch (BaseRuntimeException e) {
            LoggingUtils.bizTraceEndFail(onlineCtx, logMethodName, e, new Object[] { "requestData =", requestData });
            throw e;
        }
    }

    /**
     * 스케쥴링 등록된 서비스를 해지한다.
     * 
     * @param delayAsyncKey 지연동기 키
     * @return true면, 성공
     */
    protected final boolean removeServiceByDelayAsync(String delayAsyncKey) {
        // This overload skips both the transaction check and the trace. Use the two-argument form
        // when the removal should be logged.
        return BizServiceDelayAsyncCaller.remove(delayAsyncKey);
    }

    /**
     * 스케쥴링 등록된 서비스를 해지한다. (성공 실패 로그 남김)
     * 
     * @param delayAsyncKey 지연동기 키
     * @param onlineCtx 온라인 컨텍스트
     * @return true면, 성공
     */
    protected final boolean removeServiceByDelayAsync(String delayAsyncKey, IOnlineContext onlineCtx) {
        // Unlike the call methods, no transaction check runs before removing.
        String logMethodName = "SVC_DELAY_DEL";
        try {
            LoggingUtils.bizTraceStart(onlineCtx, logMethodName, new Object[] { "delayAsyncId =", delayAsyncKey });

            boolean removed = BizServiceDelayAsyncCaller.remove(delayAsyncKey);

            // A false result still ends as EndOk. Only a thrown BaseRuntimeException is traced as
            // a failure.
            LoggingUtils.bizTraceEndOk(onlineCtx, logMethodName, new Object[] { "removed =", removed });

            return removed;
        } catch (BaseRuntimeException e) {
            LoggingUtils.bizTraceEndFail(onlineCtx, logMethodName, e, new Object[] { "delayAsyncId =", delayAsyncKey });
            throw e;
        }
    }

    /**
     * DelayAsync Caller를 통해 호출한 서비스의 ResponseData를 조회한다.
     * 
     * @param delayAsyncKey DelayAsync Call 시 생성된 KEY 값
     * @return response data
     */
    protected final IDataSet getDelayAsyncResponseData(String delayAsyncKey) {
        return BizServiceDelayAsyncCaller.getResponseData(delayAsyncKey);
    }
}
