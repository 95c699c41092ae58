/*
 * Declares how a transaction request is handed off for asynchronous execution, by an XA or a
 * non-XA path, and how a response is later fetched by key.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

public interface IAsyncServiceResolver {

	public String invokeNonXA(String txId, IDataSet requestData, IOnlineContext onlineCtx);
	
	public String invokeXA(String txId, IDataSet requestData, IOnlineContext onlineCtx);
	
	public IDataSet getResponseData(String asyncKey);
}
