/*
 * Calls one configured shared business component method before letting a request continue down the
 * filter chain. The call receives a fresh DataSet holding the transaction profile for the current
 * transaction id, the passing-if-not-found setting and the original request. It is made only when
 * init found both a component id and a method name. Its return value is ignored, so it can affect
 * the request only by throwing, which stops the chain. The profile manager can be injected or is
 * fetched lazily from the component registry.
 */
package brariza.framework.coreext.pojo.filter;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.filter.AbsServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.service.txprofile.ITxProfile;
import brariza.framework.core.service.txprofile.ITxProfileManager;
import brariza.framework.coreext.pojo.biz.SharedBizComponent;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;

import org.apache.commons.logging.Log;

public class DefaultTransactionControlProcessor extends AbsServiceFilter {

    private ITxProfileManager txProfileManager;

    /**
     * Sent to the component as the string "true" or "false" under __passingIfNotFound__; this
     * filter does not act on it itself.
     */
    private boolean passingIfNotFound;

    private String componentFqId;
    private String methodName;

    private Log log;
    /**
     * Set by init only when componentFqId and methodName are both non-blank after trimming; while
     * false, doFilter just forwards the request.
     */
    private boolean available;


    public DefaultTransactionControlProcessor() {}

    public void setTxProfileManager(ITxProfileManager txProfileManager) {
        this.txProfileManager = txProfileManager;
    }

    public void setComponentFqId(String componentFqId) {
        this.componentFqId = componentFqId;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setPassingIfNotFound(boolean passingIfNotFound) {
        this.passingIfNotFound = passingIfNotFound;
    }

    @Override
    public void init() {
        if ((componentFqId != null) && (componentFqId.trim().length() > 0)) {
            available = (methodName != null) && (methodName.trim().length() > 0) ? true : false;
        }

        log = LogManager.getFwkLog();
        log.info("[" + desc + "] : componentFqId=" + componentFqId + ", methodName=" + methodName
                + ", txProfileManager=" + txProfileManager);
    }

    public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx,
            IServiceFilterChain chain) {
        try {
            if (available) {
                // Must run before the profile lookup below, since it fills txProfileManager when
                // none was injected.
                prepare();

                ITxProfile txprofile = txProfileManager.get(onlineCtx.getTransaction().getTxId());

                // The component receives this wrapper rather than the request itself, and finds
                // the request under __requestData__.
                IDataSet dataSet = new DataSet();
                dataSet.putField("__txprofile__", txprofile);
                dataSet.putField("__passingIfNotFound__", passingIfNotFound ? "true" : "false");
                dataSet.putField("__requestData__", requestData);

                SharedBizComponent component =
                        BizComponentCaller.lookupSharedBizComponent(null,
                                componentFqId);

                if (component == null) {
                    if (log != null) {
                        log.error("Can't find Component[" + componentFqId
                                + "]. Please check deployment.");
                    }
                    throw new RuntimeException("Can't find Component[" + componentFqId
                            + "]. Please check deployment.");
                }

                BizComponentCaller.callBizComponentByDirect(null, component, methodName, dataSet,
                        onlineCtx);
            }

            return chain.doFilter(requestData, onlineCtx);
        } catch (Exception e) {
            // Unchecked exceptions, including the not-found error above, propagate unchanged;
            // checked ones are wrapped under code SKFS1005.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new SystemRuntimeException("SKFS1005", e);
        }
    }

    // Falls back to the registered tx profile manager when none was injected.
    private void prepare() {
        // The registry is consulted only when it reports the id, and an injected manager is never
        // replaced; once found, the manager is kept for later requests.
        if ((txProfileManager == null)
                && (ComponentRegistry.hasComponent("nc.core.TxProfileManager"))) {
            txProfileManager =
                    (ITxProfileManager) ComponentRegistry.lookup("nc.core.TxProfileManager");
        }
    }
}
