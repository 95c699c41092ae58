/*
 * Declares starting a named batch job with string parameters, waiting on it with a timeout, and
 * reading its return code and return values by an execution id.
 */
package brariza.framework.coreext.pojo.resolver;

import java.util.Map;
import java.util.Properties;

import brariza.framework.core.data.IOnlineContext;

public interface IBatchResolver {

	public String callBatchJob(String jobName, Map<String, String> params, IOnlineContext onlineCtx);
	
	public void waitJobEnd(String jobExecutionId, long timeout);
	
	public int getJobReturnCode(String jobExecutionId);
	
	public Properties getJobReturnValues(String jobExecutionId);
}
