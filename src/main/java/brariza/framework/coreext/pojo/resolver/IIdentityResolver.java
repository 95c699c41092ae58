/*
 * Declares creating new global ids and async keys from an online context, and mapping an async key
 * to a file path.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IOnlineContext;

public interface IIdentityResolver {

	public String newGlobalId(IOnlineContext onlineCtx);
	
	public String newAsyncKey(IOnlineContext onlineCtx, String asyncReceiverName);
	
	public String getFilePathByAsyncKey(String asyncKey);
}
