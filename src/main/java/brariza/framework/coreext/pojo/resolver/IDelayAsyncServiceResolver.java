/*
 * Declares registering a transaction request to run after a delay in seconds, removing it by its
 * delay id, and fetching its response.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

public interface IDelayAsyncServiceResolver {

	public String register(String txId, IDataSet requestData, IOnlineContext onlineCtx, int delaySec);
	
	public boolean remove(String delayId);
	
	public IDataSet getResponseData(String delayId);
}
