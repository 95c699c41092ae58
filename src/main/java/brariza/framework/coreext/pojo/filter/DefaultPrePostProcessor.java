/*
 * Runs a configured shared business component method before and after the rest of the service
 * filter chain, giving it the request on the way in and the response on the way out. init decides
 * from the component id and the two method names which of the two calls exist. doFilter then asks
 * checkAvailable whether the current transaction kind allows them. The component is looked up
 * again on every request, and a failure in either call stops the request with an exception, while
 * a failed response skips the post call.
 */
package brariza.framework.coreext.pojo.filter;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.filter.AbsServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.coreext.pojo.biz.SharedBizComponent;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;

import org.apache.commons.logging.Log;

public class DefaultPrePostProcessor extends AbsServiceFilter {

    private Log log;

    private String componentFqId;
    private String preMethodName;
    private String postMethodName;

    /**
     * Only main transactions get the pre and post calls unless the link or deferred flags are
     * turned on; checkAvailable picks one of the three flags by transaction kind.
     */
    private boolean mainTransactionEnabled = true;

    private boolean linkTransactionEnabled = false;

    private boolean deferredTransactionEnabled = false;

    /**
     * preAvailable and postAvailable are set only by init, each true when the component id and the
     * matching method name are both non-blank after trimming; a blank component id leaves both at
     * false.
     */
    private boolean preAvailable;

    private boolean postAvailable;

    public void setComponentFqId(String componentFqId) {
        this.componentFqId = componentFqId;
    }

    public void setPreMethodName(String preMethodName) {
        this.preMethodName = preMethodName;
    }

    public void setPostMethodName(String postMethodName) {
        this.postMethodName = postMethodName;
    }

    public void setMainTransactionEnabled(boolean mainTransactionEnabled) {
        this.mainTransactionEnabled = mainTransactionEnabled;
    }

    public void setLinkTransactionEnabled(boolean linkTransactionEnabled) {
        this.linkTransactionEnabled = linkTransactionEnabled;
    }

    public void setDeferredTransactionEnabled(boolean deferredTransactionEnabled) {
        this.deferredTransactionEnabled = deferredTransactionEnabled;
    }

    @Override
    public void init() {

        if ((componentFqId != null) && (componentFqId.trim().length() > 0)) {
            preAvailable = (preMethodName != null) && (preMethodName.trim().length() > 0) ? true : false;
            postAvailable = (postMethodName != null) && (postMethodName.trim().length() > 0) ? true : false;
        }

        log = LogManager.getFwkLog();
        log.info("[" + desc + "] : componentFqId=" + componentFqId + ", preMethodName="
                + preMethodName + ", postMethodName=" + postMethodName);
    }

    public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx,
            IServiceFilterChain chain) {

        IValueObject responseData = null;

        try {
            // Decided once per request so the pre and post calls follow the same decision; an
            // exception from the pre call leaves the chain and the post call unrun.
            boolean isAvailable = checkAvailable(onlineCtx);

            if (isAvailable) {
                performPreProcess(onlineCtx, requestData);
            }

            responseData = chain.doFilter(requestData, onlineCtx);

            if (isAvailable) {
                perfomPostProcess(onlineCtx, responseData);
            }

            return responseData;

        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged; only checked ones are wrapped under
            // code SKFS1005.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new SystemRuntimeException("SKFS1005", e);
        }
    }

    /**
     * Deferred is tested before main, so a transaction reporting both is governed by
     * deferredTransactionEnabled, and one that is neither deferred nor main counts as link. With
     * no pre or post method configured it returns false without reading the transaction.
     */
    private boolean checkAvailable(IOnlineContext onlineCtx) {
        if (!preAvailable && !postAvailable) {
            return false;
        }

        if (onlineCtx.getTransaction().isDefferedProcess()) {
            return deferredTransactionEnabled;
        } else if (onlineCtx.getTransaction().isMainTransaction()) {
            return mainTransactionEnabled;
        } else {
            return linkTransactionEnabled;
        }
    }

    private void performPreProcess(IOnlineContext onlineCtx, IValueObject requestData) {

        if (preAvailable) {
            try {
                // A null lookup result ends the request with a RuntimeException before any method
                // is called.
                SharedBizComponent processor =
                        BizComponentCaller.lookupSharedBizComponent(null,
                                componentFqId);
                if (processor == null) {
                    if (log != null) {
                        log.error("Can't find Component[" + componentFqId
                                + "]. Please check deployment.");
                    }
                    throw new RuntimeException("Can't find Component[" + componentFqId
                            + "]. Please check deployment.");
                }

                // The request must be an IDataSet or this cast throws ClassCastException, which
                // the catch below logs and rethrows unchanged.
                BizComponentCaller.callBizComponentByDirect(null, processor, preMethodName,
                        (IDataSet) requestData, onlineCtx);
            } catch (Exception e) {
                // The not-found RuntimeException thrown above also lands here, so it is logged a
                // second time and then rethrown as is.
                if (log != null) {
                    log.error("Exception while PreProcess '" + getDescription() + "'", e);
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException("Exception while PreProcess '" + getDescription() + "'",
                        e);
            }
        }
    }

    private void perfomPostProcess(IOnlineContext onlineCtx, IValueObject responseData) {

        // A response whose result message has STATUS_FAIL gets no post call; a response with no
        // result message is treated as successful and does get one.
        if ((responseData.getResultMessage() != null)
                && (responseData.getResultMessage().getStatus() == ResultMessage.STATUS_FAIL)) {
            return;
        }

        if (postAvailable) {
            try {
                SharedBizComponent processor =
                        BizComponentCaller.lookupSharedBizComponent(null,
                                componentFqId);
                if (processor == null) {
                    if (log != null) {
                        log.error("Can't find Component[" + componentFqId
                                + "]. Please check deployment.");
                    }
                    throw new RuntimeException("Can't find Component[" + componentFqId
                            + "]. Please check deployment.");
                }
                BizComponentCaller.callBizComponentByDirect(null, processor, postMethodName,
                        (IDataSet) responseData, onlineCtx);
            } catch (Exception e) {
                if (log != null) {
                    log.error("Exception while PostProcess '" + getDescription() + "'", e);
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(
                        "Exception while PostProcess '" + getDescription() + "'", e);
            }
        }
    }
}
