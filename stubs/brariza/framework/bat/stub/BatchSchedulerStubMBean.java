package brariza.framework.bat.stub;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import brariza.framework.core.data.IOnlineContext;

/**
 * Stand-in for the batch scheduler's management interface (the MBean that
 * DefaultJmxBasedBatchResolver calls; the real scheduler server cannot run here).
 * The JMX signatures are {"java.lang.String","java.util.Map","brariza.framework.core.data.IOnlineContext"},
 * {"java.lang.String","long"} and {"java.lang.String"}.
 */
public interface BatchSchedulerStubMBean {

    /**
     * Records the job and starts it; it ends asynchronously.
     *
     * @return the job execution key
     */
    String callBatchJob(String jobId, Map<String, String> jobParameters, IOnlineContext onlineCtx);

    /**
     * Waits until the job has ended, at most timeout ms (timeout &lt;= 0: without limit).
     *
     * @throws TimeoutException the job has not ended within the timeout
     */
    void waitJobEnd(String jobExecutionId, long timeout) throws InterruptedException, TimeoutException;

    /**
     * @return the return code of an ended job (null while it runs)
     */
    Integer getJobReturnCode(String jobExecutionId);

    /**
     * @return the return values of an ended job (null while it runs)
     */
    Properties getJobReturnValues(String jobExecutionId);
}
