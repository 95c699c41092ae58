/*
 * Runs one queued asynchronous request. handleQueue unpacks the DefaultAsyncServiceContext and
 * calls the business service, through BizServiceSyncCaller, for the transaction id held in that
 * context. It then returns the response DataSet. An exception thrown by that call is logged and
 * turned into a new DataSet carrying a failure result message, so the queue receives a DataSet and
 * not the exception.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IResultMessage;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.BaseException;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.asyncqueue.IAsyncQueueContext;
import brariza.framework.core.service.asyncqueue.IAsyncQueueListener;
import brariza.framework.coreext.pojo.biz.base.BizServiceSyncCaller;

import org.apache.commons.logging.Log;

public class DefaultAsyncServiceQueueListener implements IAsyncQueueListener {

	public Object handleQueue(IAsyncQueueContext queueContext) {
		Log logger = LogManager.getFwkLog();
		
		// Requires the queue message to be a DefaultAsyncServiceContext; any other type fails this
		// cast, before the try block.
		DefaultAsyncServiceContext context = (DefaultAsyncServiceContext)queueContext.getQueueMessage();
		
		// The queue id serves as the async key and is used here only for debug logging.
		String asyncKey = queueContext.getQueueId();
		IDataSet requestData = context.getDataSet();
		IOnlineContext onlineCtx = context.getOnlineContext();
		
		if(logger.isDebugEnabled()) {
			logger.debug("Async Key          : " + asyncKey);
			logger.debug("Request DataSet    : \n" + requestData);
			logger.debug("IOnline Context    : \n" + onlineCtx);
		}
		
		IDataSet responseData = null;
		
		try {
			// Reads the transaction id from the queued context's own transaction, not from a
			// separate field.
			responseData = doFacade(onlineCtx.getTransaction().getTxId(), requestData, onlineCtx);
		} catch(Exception ex) {
			logger.error("Exception occurred while invoke Biz Component.", ex);
			responseData = fail(requestData, onlineCtx, ex);
		}
		
		return responseData;
	}
	
	private IDataSet doFacade(String txId, IDataSet requestData, IOnlineContext onlineCtx) throws Exception {
		return BizServiceSyncCaller.callServiceByRequiresNew(txId, requestData, onlineCtx, false, false);
	}
	
	private IDataSet fail(IDataSet requestData, IOnlineContext onlineCtx, Exception ex) {
		// 예외 정보로 결과 메시지를 담은 응답 DataSet을 만든다.
		IDataSet responseData = new DataSet();
		
		IResultMessage messageObj = null;
		
		// A BaseException keeps its message id, parameters and throwable in the failure message.
		if(ex instanceof BaseException) {
			BaseException baseEx = (BaseException)ex;
			messageObj = new ResultMessage(ResultMessage.STATUS_FAIL, baseEx.getMessageId(), baseEx.getMessageParams(), baseEx.getThrowable());
		}
		else if(ex instanceof BaseRuntimeException) {
			BaseRuntimeException baseRTEx = (BaseRuntimeException)ex;
			messageObj = new ResultMessage(ResultMessage.STATUS_FAIL, baseRTEx.getMessageId(), baseRTEx.getMessageParams(), baseRTEx.getThrowable());
			messageObj.setAdditionalMessageId(baseRTEx.getAdditionalMessageId());
			messageObj.setAdditionalMessageParams(baseRTEx.getAdditionalMessageParams());
		}
		else {
			// Any other exception gets the fixed message id SKFS1048. Its params are the
			// exception's localized message and this class's name, and the exception itself is the
			// cause.
			messageObj = new ResultMessage(ResultMessage.STATUS_FAIL, "SKFS1048", new String[] { ex.getLocalizedMessage(), this.getClass().getName() }, ex);
		}
		
		responseData.setResultMessage(messageObj);
		
		return responseData;
	}
}
