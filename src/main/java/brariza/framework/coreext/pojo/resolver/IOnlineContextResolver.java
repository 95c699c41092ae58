/*
 * Declares copying an online context for a called transaction and link type, and a recovery step
 * that takes both the caller and callee contexts.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.LinkServiceType;

public interface IOnlineContextResolver {

	public IOnlineContext clone(IOnlineContext onlineCtx, String txId, LinkServiceType linkServiceType);
	
	public void recovery(IOnlineContext callerOnlineCtx, IOnlineContext calleeOnlineCtx, LinkServiceType linkServiceType);
}
