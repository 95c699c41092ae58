/*
 * Listener that, when the thread manager reports long-running work, calls a configured business
 * method once per reported thread so that notifications can be sent. init registers it only when
 * both the component id and the method name are non-blank and a thread manager is set. For each
 * thread, the long-running notification config for its transaction id is fetched. If that config
 * has a receiver, it is passed in a data set to the method, which runs in a new transaction on a
 * cloned online context.
 */
package brariza.framework.coreext.pojo.filter;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.LinkServiceType;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.monitor.IThreadManager;
import brariza.framework.core.monitor.IThreadManagerListener;
import brariza.framework.core.notification.INotificationConfig;
import brariza.framework.core.notification.INotificationConfigManager;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.coreext.pojo.biz.SharedBizComponent;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

import org.apache.commons.logging.Log;

/**
 * 임계치 이상 수행되는 작업이 발생시키는 알림.
 */
public class DefaultLongRunningNotificationProcessor implements IThreadManagerListener {
	
	private IThreadManager threadManager;
	
	private INotificationConfigManager notificationConfigManager;
	
	private String componentFqId;
	
	private String methodName;
	
	private Log _log;
	
	/**
	 * Set to true by init only when componentFqId and methodName are both non-blank; it is the
	 * only condition under which the listener registers itself.
	 */
	private boolean _available;
	
	public void setThreadManager(IThreadManager threadManager) {
		this.threadManager = threadManager;
	}
	
	public void setNotificationConfigManager(INotificationConfigManager notificationConfigManager) {
		this.notificationConfigManager = notificationConfigManager;
	}
	
	public void setComponentFqId(String componentFqId) {
		this.componentFqId = componentFqId;
	}
	
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	public void init() {
		if (componentFqId != null && componentFqId.trim().length() > 0) {
			_available = (methodName != null && methodName.trim().length() > 0);
		}
		_log = LogManager.getFwkLog();
		_log.info("componentFqId=" + componentFqId + ", methodName=" + methodName);
		
		if (_available && threadManager != null) {
			threadManager.addLongRunningListener(this);
		}
	}
	
	public void destroy() {
		
	}
	
	/**
	 * Each thread is handled on its own: a RuntimeException for one thread is logged with its
	 * transaction id, and the loop moves on to the next thread.
	 */
	public void performed(IThreadManager.IThreadInfo[] infos) {
		for (IThreadManager.IThreadInfo ti : infos) {
			try {
				performNotificationProcess(ti);
			} catch (RuntimeException e) {
				if (_log != null) {
					_log.error("Long running notification failed. txId=" + ti.getTxId(), e);
				}
			}
		}
	}
	
	protected void performNotificationProcess(IThreadManager.IThreadInfo ti) {
		INotificationConfig notificationConfig = notificationConfigManager.getLongRunning(ti.getTxId());
		// With no receiver there is nothing to send, so neither the component lookup nor the call
		// takes place.
		if (notificationConfig.hasReceiver() == false) {
			return;
		}
		try {
			IDataSet dataSet = new DataSet();
			dataSet.putField("notificationConfig", notificationConfig);
			
			SharedBizComponent component = BizComponentCaller.lookupSharedBizComponent(null, componentFqId);
			if (component == null) {
				if (_log != null) {
					_log.error("Can't find Component[" + componentFqId + "]. Please check deployment.");
				}
				throw new RuntimeException("Can't find Component[" + componentFqId + "]. Please check deployment.");
			}
			
			// The call runs on a clone with no link service type, so the interrupt-ignore and
			// timeout-ignore flags set next change only the clone, not the context of the
			// long-running thread.
			IOnlineContext cloned = ServiceResolverFactory.getInstance().getOnlineContextResolver().clone(ti.getOnlineContext(), ti.getTxId(), LinkServiceType.NONE);
			cloned.getRuntimeContext().setMethodCallDepth(-1000);
			OnlineContextHelper.setInterruptMarkedIgnore(cloned, true);
			OnlineContextHelper.setTransactionTimeoutIgnore(cloned, true);
			BizComponentCaller.callBizComponentByRequiresNew(null, component, methodName, dataSet, cloned);
		} catch (Throwable e) {
			throw e;
		}
	}
	
}
