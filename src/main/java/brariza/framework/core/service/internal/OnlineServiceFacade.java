/*
 * Runs either a whole service by txId or a single component method, after storing the current
 * EJBContext in the online context. The txId path registers the thread with the thread manager and
 * rejects IDs without method metadata. It then runs the filter chain from the filter manager, or a
 * bare chain when none exists, and turns any Exception into a failed result. The finally block
 * always unregisters the thread. The component path calls bizClassLoadManager directly, with no
 * thread registration and no exception handling.
 */
package brariza.framework.core.service.internal;

import javax.ejb.EJBContext;

import brariza.framework.core.component.IBizClassLoadManager;
import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.FwkRuntimeException;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.monitor.IThreadManager;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.service.filter.IServiceFilterManager;
import brariza.framework.core.service.filter.internal.DefaultServiceFilterChain;
import brariza.framework.core.util.BrariZaServiceUtil;

/**
 * 온라인 서비스 facade. 애플리케이션 서버가 EJB로 배치하고, BizServiceLocator가 찾아 reflection으로 호출한다.
 * <p>
 * 트랜잭션 속성(Required, RequiresNew, NotSupported)은 컨테이너가 처리하므로 각 변형의 동작은 같다.
 */
public class OnlineServiceFacade {

    private IBizClassLoadManager bizClassLoadManager;

    private IServiceFilterManager serviceFilterManager;

    private IThreadManager threadManager;

    /**
     * Wrapped anew on every invocation. All four collaborators must be injected before any invoke
     * method runs.
     */
    private EJBContext ejbContext;

    public void setBizClassLoadManager(IBizClassLoadManager bizClassLoadManager) {
        this.bizClassLoadManager = bizClassLoadManager;
    }

    public void setServiceFilterManager(IServiceFilterManager serviceFilterManager) {
        this.serviceFilterManager = serviceFilterManager;
    }

    public void setThreadManager(IThreadManager threadManager) {
        this.threadManager = threadManager;
    }

    public void setEJBContext(EJBContext ejbContext) {
        this.ejbContext = ejbContext;
    }

    public IDataSet invokeByRequired(String txId, IValueObject requestData, IOnlineContext onlineCtx) {
        return invokeService(txId, requestData, onlineCtx);
    }

    public IDataSet invokeByRequiresNew(String txId, IValueObject requestData, IOnlineContext onlineCtx) {
        return invokeService(txId, requestData, onlineCtx);
    }

    public IDataSet invokeByRequired(Object component, String methodName, IValueObject requestData, IOnlineContext onlineCtx) {
        return invokeComponent(component, methodName, requestData, onlineCtx);
    }

    public IDataSet invokeByRequiresNew(Object component, String methodName, IValueObject requestData, IOnlineContext onlineCtx) {
        return invokeComponent(component, methodName, requestData, onlineCtx);
    }

    public IDataSet invokeByNotSupported(Object component, String methodName, IValueObject requestData, IOnlineContext onlineCtx) {
        return invokeComponent(component, methodName, requestData, onlineCtx);
    }

    /**
     * 서비스를 실행한다: 등록되지 않은 txId이면 필터 없이 SKFS4057, 아니면 txId의 필터 체인(없으면 바로 컴포넌트 메서드). 실패는 status 0 결과 메시지가 되고,
     * 결과 메시지에는 callee 온라인 컨텍스트가 연결된다 (업무에서 결과 메시지를 세팅하지 않았으면 "__NA__").
     */
    private IDataSet invokeService(String txId, IValueObject requestData, IOnlineContext onlineCtx) {
        // Runs before registration, so the wrapper is already in place even if the lookup below
        // fails.
        prepare(onlineCtx);
        IDataSet responseData = null;
        threadManager.registerThread(onlineCtx);
        try {
            // Thrown inside the try, so an unknown txId becomes a failure result instead of
            // escaping, and no filter runs.
            if (BrariZaServiceUtil.getMethodMetaData(txId) == null) {
                throw new FwkRuntimeException("SKFS4057", new String[] { txId });
            }
            IServiceFilterChain chain = serviceFilterManager.getFilterChain(txId);
            if (chain == null) {
                // A new chain with no filters set has an empty filter array, so it calls the
                // component method directly.
                DefaultServiceFilterChain direct = new DefaultServiceFilterChain();
                direct.setBizClassLoadManager(bizClassLoadManager);
                chain = direct;
            }
            responseData = (IDataSet) chain.doFilter(requestData, onlineCtx);
            // A component that returns null still yields a DataSet, so the result-message steps
            // below always have an object.
            if (responseData == null) {
                responseData = new DataSet();
            }
        } catch (Exception e) {
            LogManager.getFwkLog().error("Exception occurred while invoke service[" + txId + "].", e);
            // Only Exception is caught; an Error propagates, although the finally block still
            // unregisters the thread.
            responseData = new DataSet();
            responseData.setResultMessage(ResultMessage.failOf(e, getClass().getName()));
        } finally {
            threadManager.unregisterThread();
        }

        // A success whose business code set no message gets an OK message marked __NA__. A failure
        // already carries its fail message, so that message is kept.
        if (responseData.getResultMessage() == null) {
            responseData.setResultMessage(new ResultMessage(ResultMessage.STATUS_OK, "__NA__", null, null));
        }
        // Runs on success and on failure alike, linking the callee context to the result.
        responseData.getResultMessage().setLinkedOnlineContext(onlineCtx);
        return responseData;
    }

    /**
     * 컴포넌트 메서드를 실행한다. 예외는 그대로 던진다.
     */
    private IDataSet invokeComponent(Object component, String methodName, IValueObject requestData, IOnlineContext onlineCtx) {
        prepare(onlineCtx);
        // The cast requires requestData to be an IDataSet; any other type fails with
        // ClassCastException.
        return bizClassLoadManager.invokeComponentMethod(component, methodName, (IDataSet) requestData, onlineCtx);
    }

    private void prepare(IOnlineContext onlineCtx) {
        OnlineContextHelper.setEJBContextWrapper(onlineCtx, new EJBContextWrapper(ejbContext));
    }
}
