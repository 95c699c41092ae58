/*
 * Default asynchronous invoker. Each invoke copies the caller's online context for the target
 * transaction with link type ASYNC, and wraps that copy with the request DataSet in a
 * DefaultAsyncServiceContext. It puts the wrapper on the XA or non-XA queue through the async
 * queue manager and returns the manager's result. The queue manager and both queue names are
 * filled lazily by prepare, from the component registry and configuration, unless they were set
 * beforehand. The queued object has the shape that DefaultAsyncServiceQueueListener reads.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.LinkServiceType;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.service.asyncqueue.IAsyncQueueManager;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.coreext.pojo.biz.base.BizServiceLocator;
import brariza.framework.coreext.pojo.resolver.IAsyncServiceResolver;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

public class DefaultAsyncServiceResolver implements IAsyncServiceResolver {

	private IAsyncQueueManager asyncQueueManager;
	private String xaQueueName;
	private String nonXaQueueName;
	
	/**
	 * Returns an unconfigured instance; prepare supplies the queue manager and queue names on
	 * first use.
	 */
	public static DefaultAsyncServiceResolver createDefault() {
		return new DefaultAsyncServiceResolver();
	}

	public void setAsyncQueueManager(IAsyncQueueManager asyncQueueManager) {
		this.asyncQueueManager = asyncQueueManager;
	}

	public void setXaQueueName(String xaQueueName) {
		this.xaQueueName = xaQueueName;
	}

	public void setNonXaQueueName(String nonXaQueueName) {
		this.nonXaQueueName = nonXaQueueName;
	}
	
	public void init() {
	}
	
	public String invokeNonXA(String txId, IDataSet requestData, IOnlineContext onlineCtx) {
		
		prepare();
		
		try {
			// The clone goes into the queued message, while the original context is passed to the
			// queue manager as the caller's context.
			IOnlineContext newOnlineCtx = ServiceResolverFactory.getInstance().getOnlineContextResolver().clone(onlineCtx, txId, LinkServiceType.ASYNC);
			
			DefaultAsyncServiceContext context = new DefaultAsyncServiceContext();
			context.setOnlineContext(newOnlineCtx);
			context.setDataSet(requestData);
			
			return asyncQueueManager.putNonXA(nonXaQueueName, context, onlineCtx);
		} catch(Exception e) {
			// Unwraps errors: a BaseRuntimeException, thrown directly or as the immediate cause,
			// is rethrown unchanged. Anything else is wrapped in a SystemRuntimeException with
			// message id SKFS1005.
			if(e instanceof BaseRuntimeException) throw (BaseRuntimeException)e;
			Throwable cause = e.getCause();
			if(cause != null && cause instanceof BaseRuntimeException) throw (BaseRuntimeException)cause;
			throw new SystemRuntimeException("SKFS1005", null, e);
		}
	}

	public String invokeXA(String txId, IDataSet requestData, IOnlineContext onlineCtx) {
		
		prepare();
		
		try {
			// Checked first, so nothing is cloned or queued when this check throws; its exception
			// then passes through the same unwrapping below.
			BizServiceLocator.checkRollbackOnly(onlineCtx);
			
			IOnlineContext newOnlineCtx = ServiceResolverFactory.getInstance().getOnlineContextResolver().clone(onlineCtx, txId, LinkServiceType.ASYNC);
			
			DefaultAsyncServiceContext context = new DefaultAsyncServiceContext();
			context.setOnlineContext(newOnlineCtx);
			context.setDataSet(requestData);
			
			return asyncQueueManager.putXA(xaQueueName, context, onlineCtx);
		} catch(Exception e) {
			if(e instanceof BaseRuntimeException) throw (BaseRuntimeException)e;
			Throwable cause = e.getCause();
			if(cause != null && cause instanceof BaseRuntimeException) throw (BaseRuntimeException)cause;
			throw new SystemRuntimeException("SKFS1005", null, e);
		}
	}

	public IDataSet getResponseData(String asyncKey) {
		prepare();
		// The cast expects the stored response to be an IDataSet, which is what the queue listener
		// returns.
		return (IDataSet)asyncQueueManager.getQueueResponse(asyncKey);
	}
	
	/**
	 * Each null field is filled on its own, so values given through setters take precedence. With
	 * no setter calls, the queue names come from the two online.internal.async configuration keys.
	 * Every public method calls this first, so the first call performs the lookups.
	 */
	protected void prepare() {
		if(asyncQueueManager == null) asyncQueueManager = (IAsyncQueueManager)ComponentRegistry.lookup("nc.core.AsyncQueueManager");
		if(xaQueueName == null) xaQueueName = BaseUtils.getConfiguration("online.internal.async.queuename.xa");
		if(nonXaQueueName == null) nonXaQueueName = BaseUtils.getConfiguration("online.internal.async.queuename.nonxa");
	}
}
