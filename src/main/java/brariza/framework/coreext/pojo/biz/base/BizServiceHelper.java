package brariza.framework.coreext.pojo.biz.base;

import java.util.Map;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IResultMessage;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.core.log.LogManager;
import brariza.framework.coreext.pojo.biz.exception.ManagerApprovalRequiredException;

import org.apache.commons.logging.Log;

/**
 * {@link BizServiceAdaptor}, {@link BizServiceSyncCaller}, {@link BizServiceAsyncCaller} 에서 사용하는 Helper.
 * 
 */
public final class BizServiceHelper {

    /**
     * Attribute and header key for the release-on-fail flag. It is read only as a Boolean, and
     * only TRUE counts.
     */
    private static final String IS_DUMMY_RETURN_RELEASE_ON_FAIL = "IS_DUMMY_RETURN_RELEASE_ON_FAIL";
    
    /**
     * W 모드로 바인딩된 서비스 호출로서 더미성 return 인 경우 true return
     * IBusinessDelegater.requestS(), IBusinessDelegater.request() 사용 시에 true return
     * @return
     */
    public static boolean isDummyReturn(IOnlineContext onlineCtx) {
        // The stored value is the inverse of the dummy flag: only Boolean.FALSE means a dummy
        // return. A missing attribute or TRUE gives false. A non-Boolean value throws
        // ClassCastException.
        Object obj = onlineCtx.getAttribute("IS_FORCE_WRITE_USER_DATA");
        if (obj != null) {
            Boolean value = (Boolean) obj;
            if (value != null && value == false) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * W 모드로 바인딩된 서비스 호출로서 더미성 return 인 경우 true return
     * IBusinessDelegater.requestS(), IBusinessDelegater.request() 사용 시에 true return
     * @return
     */
    public static boolean isDummyReturn(Map<?, ?> headers) {
        // Same rule as the context version. A key that is present but mapped to null also gives
        // false.
        if (headers.containsKey("IS_FORCE_WRITE_USER_DATA")) {
            Boolean value = (Boolean) headers.get("IS_FORCE_WRITE_USER_DATA");
            if (value != null && value == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * IDummyReturn 인 경우에 서비스 수행 실패 시에도 semaphore lock release 를 필요로 하는 경우 true return
     * IBusinessDelegater.requestS(), IBusinessDelegater.request() 사용 시에는 false return
     * (개발자의 필요에 의해서만 true로 세팅 가능)
     * @return
     */
    public static boolean isDummyReturnReleaseOnFail(IOnlineContext onlineCtx) {
        // Only Boolean.TRUE enables release on failure. A missing attribute or FALSE gives false.
        Object obj = onlineCtx.getAttribute(IS_DUMMY_RETURN_RELEASE_ON_FAIL);
        if (obj != null) {
            Boolean value = (Boolean) obj;
            if (value != null && value == true) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * IDummyReturn 인 경우에 서비스 수행 실패 시에도 semaphore lock release 를 필요로 하는 경우 true return
     * IBusinessDelegater.requestS(), IBusinessDelegater.request() 사용 시에는 false return
     * (개발자의 필요에 의해서만 true로 세팅 가능)
     * @return
     */
    public static boolean isDummyReturnReleaseOnFail(Map<?, ?> headers) {
        if (headers.containsKey(IS_DUMMY_RETURN_RELEASE_ON_FAIL)) {
            Boolean value = (Boolean) headers.get(IS_DUMMY_RETURN_RELEASE_ON_FAIL);
            if (value != null && value == true) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * setDummyReturn.
     *
     * @param onlineCtx onlineCtx
     * @param flag flag
     */
    public static void setDummyReturn(IOnlineContext onlineCtx, boolean flag) {
        // Stored inverted, so setDummyReturn(ctx, true) writes FALSE, and isDummyReturn reads that
        // back as true.
        onlineCtx.setAttribute("IS_FORCE_WRITE_USER_DATA", new Boolean(!flag));
    }

    /**
     * setDummyReturnReleaseOnFail.
     *
     * @param onlineCtx onlineCtx
     * @param flag flag
     */
    public static void setDummyReturnReleaseOnFail(IOnlineContext onlineCtx, boolean flag) {
        onlineCtx.setAttribute(IS_DUMMY_RETURN_RELEASE_ON_FAIL, new Boolean(flag));
    }

    /**
     * parseResponseData.
     *
     * @param responseData responseData
     * @param ignoreManagerApprovalRequiredException ignoreManagerApprovalRequiredException
     * @param onlineCtx onlineCtx
     * @return IDataSet
     */
    public static IDataSet parseResponseData(IDataSet responseData, boolean ignoreManagerApprovalRequiredException, IOnlineContext onlineCtx) {
        if (responseData != null) {
            IResultMessage resultMessage = responseData.getResultMessage();
            // Status 0 with a throwable is the failure case. A null result message, any other
            // status, or no throwable returns the response unchanged.
            if (resultMessage != null && 0 == resultMessage.getStatus()) {
                Throwable t = resultMessage.getThrowable();
                if (t != null) {
                    if (ignoreManagerApprovalRequiredException) {
                        // The whole cause chain is searched, so a wrapped approval exception is
                        // also found.
                        ManagerApprovalRequiredException ex = getManagerApprovalRequiredException(t);
                        if (ex != null) {
                            Log log = LogManager.getDevLog(onlineCtx, true);
                            if (log.isWarnEnabled()) {
                                log.warn("책임자 승인 예외가 발생하였으나, 책임자 승인 추가 판단을 위해서 무시한다.", t);
                            }
                            
                            // Prefer the data set carried by the approval exception. Fall back to
                            // the original response when it has none.
                            return ex.getDataSet() != null ? ex.getDataSet() : responseData;
                        }
                    }

                    // Framework exceptions are rethrown as they are to keep their message id.
                    // Anything else is wrapped with the result message id and params.
                    if (t instanceof BaseRuntimeException) {
                        throw (BaseRuntimeException) t;
                    } else {
                        throw new BizRuntimeException(resultMessage.getMessageId(), resultMessage.getMessageParams(), t);
                    }
                }
            }
        }
        return responseData;
    }

    /**
     * 서비스 처리 중 책임자 승인 예외가 발생하였는지 확인.
     *
     * @param resultMessage resultMessage
     * @return boolean
     */
    public static final boolean isManagerApprovalRequiredException(IResultMessage resultMessage) {
        if (resultMessage == null) {
            return false;
        }
        return isManagerApprovalRequiredException(resultMessage.getThrowable());
    }

    /**
     * 서비스 처리 중 책임자 승인 예외가 발생하였는지 확인.
     *
     * @param t t
     * @return boolean
     */
    public static final boolean isManagerApprovalRequiredException(Throwable t) {
        return getManagerApprovalRequiredException(t) != null;
    }

    /**
     * 서비스 처리 중 책임자 승인 예외를 얻는다.
     *
     * @param t t
     * @return ManagerApprovalRequiredException
     */
    public static final ManagerApprovalRequiredException getManagerApprovalRequiredException(Throwable t) {
        // Walks getCause() until null and returns the first approval exception found. A null input
        // returns null.
        if (t != null) {
            do {
                if (t instanceof ManagerApprovalRequiredException) {
                    return (ManagerApprovalRequiredException) t;
                }
                t = t.getCause();
            } while (t != null);
        }
        
        return null;
    }

    /**
     * 책임자 승인 예외를 발생시킨다.
     *
     * @param dataSet dataSet
     */
    public static final void throwManagerApprovalRequiredException(IDataSet dataSet) {
        throw new ManagerApprovalRequiredException(dataSet);
    }
}
