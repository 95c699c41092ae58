package brariza.framework.coreext.pojo.biz.base;

import java.lang.reflect.Method;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.data.LinkServiceType;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * 중간의 EJB 계층(Facade) 레이어를 포함하여 업무 처리 로직을 동기방식으로 호출하는 helper class.
 * BizServiceSyncCaller
 *
 */
public final class BizServiceSyncCaller {

    /**
     * 원격 Facade를 서비스호출 동일 tx로 호출하며 책임자 승인 예외는 무시한다.
     *
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @return IDataSet
     */
    public static IDataSet callService(String txId, IDataSet requestData, IOnlineContext onlineCtx) {
        // Defaults: clone the context for the callee and return approval exceptions as data
        // instead of throwing.
        return callService(txId, requestData, onlineCtx, true, true);
    }

    /**
     * 원격 Facade를 서비스호출 동일 tx로 호출한다.
     *
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @param onlineCtxClone onlineCtxClone
     * @param ignoreManagerApprovalRequiredException ignoreManagerApprovalRequiredException
     * @return IDataSet
     */
    public static IDataSet callService(String txId, IDataSet requestData, IOnlineContext onlineCtx, boolean onlineCtxClone, boolean ignoreManagerApprovalRequiredException) {
     return callService(null, txId, requestData, onlineCtx, onlineCtxClone, ignoreManagerApprovalRequiredException);
    }

    /**
     * 원격 Facade를 서비스호출 동일 tx로 호출한다.
     *
     * @param facade facade
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @param onlineCtxClone onlineCtxClone
     * @param ignoreManagerApprovalRequiredException ignoreManagerApprovalRequiredException
     * @return IDataSet
     */
    public static IDataSet callService(Object facade, String txId, IDataSet requestData, IOnlineContext onlineCtx, boolean onlineCtxClone, boolean ignoreManagerApprovalRequiredException) {
        // The facade must expose a public invokeByRequired(String, IValueObject, IOnlineContext).
        return _invoke(facade, "invokeByRequired", txId, requestData, onlineCtx, onlineCtxClone, ignoreManagerApprovalRequiredException);
    }

    /**
     * 원격 Facade를 새로운 TX로 호출하며 책임자 승인 예외는 무시한다.
     *
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @return IDataSet
     */
    public static IDataSet callServiceByRequiresNew(String txId, IDataSet requestData, IOnlineContext onlineCtx) {
        return callServiceByRequiresNew(txId, requestData, onlineCtx, true, true);
    }

    /**
     * 원격 Facade를 새로운 TX로 호출한다.
     *
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @param onlineCtxClone onlineCtxClone
     * @param ignoreManagerApprovalRequiredException ignoreManagerApprovalRequiredException
     * @return IDataSet
     */
    public static IDataSet callServiceByRequiresNew(String txId, IDataSet requestData, IOnlineContext onlineCtx, boolean onlineCtxClone, boolean ignoreManagerApprovalRequiredException) {
     return callServiceByRequiresNew(null, txId, requestData, onlineCtx, onlineCtxClone, ignoreManagerApprovalRequiredException);
    }

    /**
     * 원격 Facade를 새로운 TX로 호출한다.
     *
     * @param facade facade
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @param onlineCtxClone onlineCtxClone
     * @param ignoreManagerApprovalRequiredException ignoreManagerApprovalRequiredException
     * @return IDataSet
     */
    public static IDataSet callServiceByRequiresNew(Object facade, String txId, IDataSet requestData, IOnlineContext onlineCtx, boolean onlineCtxClone, boolean ignoreManagerApprovalRequiredException) {
        // The facade must expose a public invokeByRequiresNew(String, IValueObject,
        // IOnlineContext).
        return _invoke(facade, "invokeByRequiresNew", txId, requestData, onlineCtx, onlineCtxClone, ignoreManagerApprovalRequiredException);
    }

    /**
     * 원격 Facade를 호출한다.
     *
     * @param facade facade
     * @param methodName methodName
     * @param txId txId
     * @param requestData requestData
     * @param onlineCtx onlineCtx
     * @param onlineCtxClone onlineCtxClone true인 경우 callee에는 복제된 onlineCtx가 전달되고, 호출 후 caller의 onlineCtx로 recovery 한다. 
     * @param ignoreManagerApprovalRequiredException ignoreManagerApprovalRequiredException
     * @return IDataSet
     */
    private static IDataSet _invoke(Object facade, String methodName, String txId, IDataSet requestData, IOnlineContext onlineCtx, boolean onlineCtxClone, boolean ignoreManagerApprovalRequiredException) {
        IDataSet responseData = null;
        try {
            if (facade == null) {
                // With no facade given, the txId decides between a remote WAS and the local
                // facade.
                facade = BizServiceLocator.createFacadeObject(txId);
            }

            // getMethod needs these exact parameter types, so a facade declared with subtypes is
            // not found.
            Method facadeMethod = facade.getClass().getMethod(methodName, new Class[] { String.class, IValueObject.class, IOnlineContext.class });

            IOnlineContext callerOnlineCtx = onlineCtx;
            IOnlineContext calleeOnlineCtx = null;
            if (onlineCtxClone) {
                // The callee works on a clone, so its changes reach the caller only through
                // recovery.
                calleeOnlineCtx = ServiceResolverFactory.getInstance().getOnlineContextResolver().clone(callerOnlineCtx, txId, LinkServiceType.SYNC);
            } else {
                calleeOnlineCtx = callerOnlineCtx;
            }

            responseData = (IDataSet) facadeMethod.invoke(facade, new Object[] { txId, requestData, calleeOnlineCtx });

            if (responseData != null && responseData.getResultMessage() != null) {
                // ResultMessage 에 연결된 callee의 onlineCtx를 분리한다.
                calleeOnlineCtx = responseData.getResultMessage().removeLinkedOnlineContext();
                // Dropping the "__NA__" message makes parseResponseData see no message and return
                // the data as it is.
                if ("__NA__".equals(responseData.getResultMessage().getMessageId())) {
                    // NA 메시지인 경우 ResultMessage를 제거한다.
                    responseData.setResultMessage(null);
                }
            }

            if (onlineCtxClone) {
                // Recovery runs before parsing, so the caller context is updated even when parsing
                // throws.
                ServiceResolverFactory.getInstance().getOnlineContextResolver().recovery(callerOnlineCtx, calleeOnlineCtx, LinkServiceType.SYNC); 
            }

            return BizServiceHelper.parseResponseData(responseData, ignoreManagerApprovalRequiredException, callerOnlineCtx);
        } catch (Exception e) {
            // Framework exceptions, including those thrown by parseResponseData, pass through
            // unchanged.
            if (e instanceof BaseRuntimeException) {
                throw (BaseRuntimeException) e;
            }
            // Reflective invoke wraps callee exceptions in InvocationTargetException. Only one
            // level is unwrapped, and deeper or other causes become SKFS1005.
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof BaseRuntimeException) {
                throw (BaseRuntimeException) cause;
            }
            
            throw new SystemRuntimeException("SKFS1005", null, e);

        }
    }

}
