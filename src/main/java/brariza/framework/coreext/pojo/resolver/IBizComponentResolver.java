/*
 * Declares hooks around a business component method call: one before it, one after it with the
 * response, one on an exception, and a finally hook that receives both the response and the
 * exception. Two checks decide whether a data unit may be called from inside its own component, or
 * as a shared unit from another component.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.biz.IBizUnit;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

/**
 * Biz Component AOP 수행과 관련된 기능을 제공하는 Interface
 * <pre>
 * 1. 개요        : Biz Component AOP 수행과 관련된 기능을 제공하는 Interface
 * </pre>
 */
public interface IBizComponentResolver {

	public void beforeInvoke(String methodName, IBizUnit bizUnit, IDataSet requestData, IOnlineContext onlineCtx);
	
	public void afterInvoke(String methodName, IBizUnit bizUnit, IDataSet requestData, IDataSet responseData, IOnlineContext onlineCtx);
	
	public void handleException(String methodName, IBizUnit bizUnit, IDataSet requestData, IOnlineContext onlineCtx, Exception ex);
	
	public void handleFinally(String methodName, IBizUnit bizUnit, IDataSet requestData, IDataSet responseData, IOnlineContext onlineCtx, Exception ex);
	
	public boolean isCallableDataUnitFromInternalComponent(IBizUnit callerBizUnit);
	
	public boolean isCallableSharedDataUnitFromOtherComponent(IBizUnit calleeBizUnit);

}
