/*
 * Surrounds the rest of the service filter chain with up to three calls to shared business
 * components: a prev call before the chain, a post call after it, and an error-post call when
 * anything in between throws. init enables each call only when both its component id and method id
 * are set, and checkAvailable gates all of them on the transaction kind. All three receive the
 * same per-request DataSet, which gains requestDataSet, then responseDataSet, then throwable. The
 * error-post call goes through callBizComponentByRequiresNew with the context's interrupt-marked
 * and transaction-timeout checks switched off, and the original failure is rethrown afterwards.
 */
package brariza.framework.coreext.pojo.filter;

import java.util.HashMap;
import java.util.Map;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseException;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.filter.AbsServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.service.filter.ServiceFilterException;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.core.util.StringUtils;
import brariza.framework.coreext.pojo.biz.SharedBizComponent;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;

import org.apache.commons.logging.Log;

public class DynamicBizDelegationServiceFilter extends AbsServiceFilter {

    /**
     * All three flags default to false, so no prev, post or error-post call runs until at least
     * one transaction kind is enabled.
     */
    private boolean mainTransactionEnabled;
    private boolean linkTransactionEnabled;
    private boolean deferredTransactionEnabled;

    private String prevComponentFqId;
    private String prevMethodId;
    private String postComponentFqId;
    private String postMethodId;
    private String errorPostComponentFqId;
    private String errorPostMethodId;
    /**
     * When true, a failure inside the error-post call is logged and dropped, and the original
     * failure is rethrown instead.
     */
    private boolean errorPostFailIgnore;

    private Log logger;

    /**
     * Computed once in init, so changing the ids through the setters afterwards does not turn a
     * call on or off.
     */
    private boolean _hasPrev;
    private boolean _hasPost;
    private boolean _hasErrorPost;


    public DynamicBizDelegationServiceFilter() {}


    public boolean isMainTransactionEnabled() {
        return mainTransactionEnabled;
    }

    public void setMainTransactionEnabled(boolean mainTransactionEnabled) {
        this.mainTransactionEnabled = mainTransactionEnabled;
    }

    public boolean isLinkTransactionEnabled() {
        return linkTransactionEnabled;
    }

    public void setLinkTransactionEnabled(boolean linkTransactionEnabled) {
        this.linkTransactionEnabled = linkTransactionEnabled;
    }

    public boolean isDeferredTransactionEnabled() {
        return deferredTransactionEnabled;
    }

    public void setDeferredTransactionEnabled(boolean deferredTransactionEnabled) {
        this.deferredTransactionEnabled = deferredTransactionEnabled;
    }


    public String getPrevComponentFqId() {
        return prevComponentFqId;
    }

    public void setPrevComponentFqId(String prevComponentFqId) {
        this.prevComponentFqId = prevComponentFqId;
    }

    public String getPrevMethodId() {
        return prevMethodId;
    }

    public void setPrevMethodId(String prevMethodId) {
        this.prevMethodId = prevMethodId;
    }

    public String getPostComponentFqId() {
        return postComponentFqId;
    }

    public void setPostComponentFqId(String postComponentFqId) {
        this.postComponentFqId = postComponentFqId;
    }

    public String getPostMethodId() {
        return postMethodId;
    }

    public void setPostMethodId(String postMethodId) {
        this.postMethodId = postMethodId;
    }

    public String getErrorPostComponentFqId() {
        return errorPostComponentFqId;
    }

    public void setErrorPostComponentFqId(String errorPostComponentFqId) {
        this.errorPostComponentFqId = errorPostComponentFqId;
    }

    public String getErrorPostMethodId() {
        return errorPostMethodId;
    }

    public void setErrorPostMethodId(String errorPostMethodId) {
        this.errorPostMethodId = errorPostMethodId;
    }

    public boolean isErrorPostFailIgnore() {
        return errorPostFailIgnore;
    }

    public void setErrorPostFailIgnore(boolean errorPostFailIgnore) {
        this.errorPostFailIgnore = errorPostFailIgnore;
    }


    @Override
    public void init() {
        super.init();

        this.logger = LogManager.getFwkLog();

        // The component id and the method id must both be non-empty for a call to be made; either
        // one alone is ignored.
        this._hasPrev =
                (!StringUtils.isEmpty(getPrevComponentFqId()) && !StringUtils
                        .isEmpty(getPrevMethodId()));
        this._hasPost =
                (!StringUtils.isEmpty(getPostComponentFqId()) && !StringUtils
                        .isEmpty(getPostMethodId()));
        this._hasErrorPost =
                (!StringUtils.isEmpty(getErrorPostComponentFqId()) && !StringUtils
                        .isEmpty(getErrorPostMethodId()));

        final StringBuilder buff = new StringBuilder();
        buff.append("mainTransactionEnabled=").append(this.mainTransactionEnabled);
        buff.append(", linkTransactionEnabled=").append(this.linkTransactionEnabled);
        buff.append(", deferredTransactionEnabled=").append(this.deferredTransactionEnabled);
        buff.append(", prevComponentFqId=").append(this.prevComponentFqId);
        buff.append(", prevMethodId=").append(this.prevMethodId);
        buff.append(", postComponentFqId=").append(this.postComponentFqId);
        buff.append(", postMethodId=").append(this.postMethodId);
        buff.append(", errorPostComponentFqId=").append(this.errorPostComponentFqId);
        buff.append(", errorPostMethodId=").append(this.errorPostMethodId);
        buff.append(", errorPostFailIgnore=").append(this.errorPostFailIgnore);

        this.logger.info("[" + this.desc + "] : " + buff.toString());
    }


    public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx, IServiceFilterChain chain)
            throws BaseException {

        // One DataSet is shared by all three calls of this request, so each later call sees what
        // the earlier steps put into it.
        IDataSet dataSet = new DataSet();
        dataSet.putField("requestDataSet", requestData);

        // Evaluated once before the prev call, so the same decision covers prev, post and
        // error-post.
        final boolean isAvailable = checkAvailable(onlineCtx);

        IDataSet responseData = null;
        // Lives only for this request: if prev and post name the same component id, the registry
        // is asked once, e.g. both set to one id gives one lookup and one cache hit.
        Map<String, SharedBizComponent> componentCache = new HashMap<String, SharedBizComponent>();
        try {
            if (this._hasPrev && isAvailable) {
                // Runs before the prev call; whatever it throws skips the chain and reaches the
                // outer catch like any other failure.
                OnlineContextHelper.checkTransactionValidation(onlineCtx);
                try {
                    SharedBizComponent component =
                            lookupSharedBizComponent(componentCache, getPrevComponentFqId());
                    BizComponentCaller.callBizComponentByDirect(null, component, getPrevMethodId(),
                            dataSet, onlineCtx);
                } catch (final BizRuntimeException e) {
                    // BizRuntimeException passes up unchanged; anything else, including the
                    // RuntimeException for a missing component, is wrapped under SKFS4041 with the
                    // filter description.
                    throw e;
                } catch (final Throwable ft) {
                    throw new ServiceFilterException("SKFS4041", new String[] {
                        getDescription() }, ft);
                }
            }

            // Reached only if prev succeeded or was skipped; a response that is not an IDataSet
            // makes this cast throw, which the outer catch handles.
            responseData = (IDataSet) chain.doFilter(requestData, onlineCtx);
            dataSet.putField("responseDataSet", responseData);

            if (this._hasPost && isAvailable) {
                OnlineContextHelper.checkTransactionValidation(onlineCtx);
                try {
                    SharedBizComponent component =
                            lookupSharedBizComponent(componentCache, getPostComponentFqId());
                    BizComponentCaller.callBizComponentByDirect(null, component, getPostMethodId(),
                            dataSet, onlineCtx);
                } catch (final BizRuntimeException e) {
                    throw e;
                } catch (final Throwable ft) {
                    // Same wrapping as for prev, under SKFS4042.
                    throw new ServiceFilterException("SKFS4042", new String[] {
                        getDescription() }, ft);
                }
            }

            return responseData;
        } catch (final Throwable t) {
            // Catches failures from the transaction checks, prev, the chain and post alike, so
            // error-post also runs when prev or post itself failed.
            if (this._hasErrorPost && isAvailable) {
                try {
                    dataSet.putField("throwable", t);

                    SharedBizComponent component =
                            lookupSharedBizComponent(componentCache, getErrorPostComponentFqId());

                    // Both ignore flags are set only around the error-post call and are cleared to
                    // false in the finally block whether it succeeds or throws; a lookup failure
                    // happens before they are set.
                    OnlineContextHelper.setInterruptMarkedIgnore(onlineCtx, true);
                    OnlineContextHelper.setTransactionTimeoutIgnore(onlineCtx, true);
                    BizComponentCaller.callBizComponentByRequiresNew(null, component,
                            getErrorPostMethodId(), dataSet, onlineCtx);
                } catch (final Throwable ft) {

                    // Unless failures are ignored, the error-post failure replaces the original: a
                    // BizRuntimeException is thrown as is, and anything else becomes SKFS4043
                    // carrying both the error-post failure and the original one.
                    if (!isErrorPostFailIgnore()) {
                        if (ft instanceof BizRuntimeException) {
                            throw (BizRuntimeException) ft;
                        }

                        throw new ServiceFilterException("SKFS4043", new String[] {
                            getDescription() }, ft, t);
                    }

                    // When ignored, the error-post failure is only logged with the request and
                    // transaction ids, and the original failure continues below.
                    final StringBuilder buff = new StringBuilder();
                    buff.append("REQUEST_ID=")
                            .append(onlineCtx.getTransaction().getRequestId());
                    buff.append(", TX_ID=").append(onlineCtx.getTransaction().getTxId());
                    buff.append(", errorPostComponentFqId=").append(getErrorPostComponentFqId());
                    buff.append(", errorPostMethodId=").append(getErrorPostMethodId());

                    this.logger.error("Ignore an occurred error while processing error post-filter logic.\n"
                                    + buff.toString(), ft);

                } finally {
                    OnlineContextHelper.setInterruptMarkedIgnore(onlineCtx, false);
                    OnlineContextHelper.setTransactionTimeoutIgnore(onlineCtx, false);
                }
            }

            // The original failure is rethrown unchanged if it is unchecked; checked exceptions
            // and Errors are wrapped under SKFS1005.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }

            throw new SystemRuntimeException("SKFS1005", t);
        }

    }

    private SharedBizComponent lookupSharedBizComponent(Map<String, SharedBizComponent> componentCache,
            String componentFqId) {
        // A cached component skips the registry; a null lookup result is never cached because the
        // method throws first.
        SharedBizComponent component = componentCache.get(componentFqId);
        if (component == null) {
            component =
                    BizComponentCaller.lookupSharedBizComponent(null,
                            componentFqId);
            if (component == null) {
                if (logger != null) {
                    logger.error("Can't find Component[" + componentFqId
                            + "]. Please check deployment.");
                }
                throw new RuntimeException("Can't find Component[" + componentFqId
                                + "]. Please check deployment.");
            }

            componentCache.put(componentFqId, component);
        }
        return component;
    }

    /**
     * Deferred is tested before main, so a transaction reporting both is governed by the deferred
     * flag; one that is neither deferred nor main counts as link.
     */
    private boolean checkAvailable(IOnlineContext onlineCtx) {
        if (onlineCtx.getTransaction().isDefferedProcess()) {
            return isDeferredTransactionEnabled();
        } else if (onlineCtx.getTransaction().isMainTransaction()) {
            return isMainTransactionEnabled();
        } else {
            return isLinkTransactionEnabled();
        }
    }

    @Override
    public String toString() {
        return ("IServiceFilter(" + getClass().getName() + ") - " + getFilterId() + " :: " + getDescription());
    }
}
