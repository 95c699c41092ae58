/*
 * Service filter that notifies a configured business method about how each service call ended.
 * After the rest of the chain returns it sends a normal notification, and after the chain throws
 * it sends an error notification that carries the throwable. Notifications run only when both the
 * component id and the method name are non-blank and the flag for the current transaction kind is
 * on. A failed notification is logged and never replaces the service result or its original
 * exception.
 */
package brariza.framework.coreext.pojo.filter;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.notification.INotificationConfig;
import brariza.framework.core.notification.INotificationConfigManager;
import brariza.framework.core.service.filter.AbsServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.coreext.pojo.biz.SharedBizComponent;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;

import org.apache.commons.logging.Log;

/**
 * 장애 발생 알림 및 정상 처리 알림 필터.
 */
public class DefaultNotificatonProcessor extends AbsServiceFilter {
	
	private INotificationConfigManager notificationConfigManager;
	
	private String componentFqId;
	
	private String methodName;
	
	private boolean mainTransactionEnabled = true;
	
	private boolean linkTransactionEnabled = false;
	
	private boolean deferredTransactionEnabled = false;
	
	private Log _log;
	
	/**
	 * Set by init to true only when componentFqId and methodName are both non-blank; while it is
	 * false, every notification is skipped.
	 */
	private boolean _available;
	
	public void setNotificationConfigManager(INotificationConfigManager notificationConfigManager) {
		this.notificationConfigManager = notificationConfigManager;
	}
	
	public void setComponentFqId(String componentFqId) {
		this.componentFqId = componentFqId;
	}
	
	public void setMethodName(String methodName) {
		this.methodName = methodName;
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
		if (componentFqId != null && componentFqId.trim().length() > 0) {
			_available = (methodName != null && methodName.trim().length() > 0);
		}
		_log = LogManager.getFwkLog();
		_log.info("[" + desc + "] : componentFqId=" + componentFqId + ", methodName=" + methodName + ", mainTransactionEnabled=" + mainTransactionEnabled + ", linkTransactionEnabled="
		        + linkTransactionEnabled + ", deferredTransactionEnabled=" + deferredTransactionEnabled);
	}
	
	/**
	 * Catches every Throwable from the chain, Errors included. After the error notification,
	 * runtime exceptions are rethrown as they are and anything else is wrapped in a
	 * SystemRuntimeException with id SKFS1005. An Error thrown by the normal notification escapes
	 * the inner catch, so it also reaches the outer catch and triggers an error notification.
	 */
	public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx, IServiceFilterChain chain) throws BaseException {
		try {
			IDataSet responseData = (IDataSet) chain.doFilter(requestData, onlineCtx);
			try {
				performNotificationProcess(onlineCtx, null);
			} catch (RuntimeException e) {
				_log.error("Normal notification failed.", e);
			}
			return responseData;
		} catch (Throwable t) {
			try {
				performNotificationProcess(onlineCtx, t);
			} catch (RuntimeException e) {
				_log.error("Error notification failed.", e);
			}
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new SystemRuntimeException("SKFS1005", t);
			}
		}
	}
	
	/**
	 * A null throwable selects the normal config and any other value selects the error config for
	 * the transaction id. The data set holds both the config and the throwable, which is null for
	 * a normal notification.
	 */
	protected void performNotificationProcess(IOnlineContext onlineCtx, Throwable throwable) {
		
		// 알림 컴포넌트가 설정되어 있고, 해당 트랜잭션 유형이 활성화된 경우에만 실행한다.
		if (_available && checkAvailable(onlineCtx)) {
			
			INotificationConfig notificationConfig = null;
			if (throwable == null) {
				notificationConfig = notificationConfigManager.getNormal(onlineCtx.getTransaction().getTxId());
			} else {
				notificationConfig = notificationConfigManager.getError(onlineCtx.getTransaction().getTxId());
			}
			if (notificationConfig.hasReceiver() == false) {
				return;
			}
			try {
				IDataSet dataSet = new DataSet();
				dataSet.putField("notificationConfig", notificationConfig);
				dataSet.putField("throwable", throwable);
				
				SharedBizComponent component = BizComponentCaller.lookupSharedBizComponent(null, componentFqId);
				
				if (component == null) {
					if (_log != null) {
						_log.error("Can't find Component[" + componentFqId + "]. Please check deployment.");
					}
					throw new RuntimeException("Can't find Component[" + componentFqId + "]. Please check deployment.");
				}
				
				// The timeout-ignore flag is set on the caller's own context for the
				// new-transaction call and cleared in the finally block, even when the component
				// lookup fails. It stays untouched when there is no receiver, because that return
				// happens before the try.
				OnlineContextHelper.setTransactionTimeoutIgnore(onlineCtx, true);
				BizComponentCaller.callBizComponentByRequiresNew(null, component, methodName, dataSet, onlineCtx);
			} finally {
				OnlineContextHelper.setTransactionTimeoutIgnore(onlineCtx, false);
			}
		}
	}
	
	protected boolean checkAvailable(IOnlineContext onlineCtx) {
		// Deferred is tested before main, so a deferred main transaction follows
		// deferredTransactionEnabled; everything else counts as a link transaction.
		if (onlineCtx.getTransaction().isDefferedProcess()) {
			return deferredTransactionEnabled;
		} else if (onlineCtx.getTransaction().isMainTransaction()) {
			return mainTransactionEnabled;
		} else {
			return linkTransactionEnabled;
		}
	}
	
}
