package brariza.framework.bat.controller.client;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import brariza.framework.bat.stub.BatchSchedulerStub;
import brariza.framework.core.data.IOnlineContext;

/**
 * Stand-in for the batch scheduler's client (the real scheduler server cannot run here).
 *
 * <p>Has the constructor and the four methods that DefaultBatchResolver looks up by reflection.
 * It does not speak the scheduler's wire protocol: each call goes, in process, to the job table of
 * the {@link BatchSchedulerStub} running at ip:port (loopback, the port the stand-in was started on,
 * see {@link BatchSchedulerStub#getAddress()}). Any other address is refused like a refused connection.
 */
public class BatchCallerOnlineContextAware {

    private final String ip;

    private final int port;

    public BatchCallerOnlineContextAware(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * @return the job execution key
     */
    public String callBatchJob(String jobId, Map<String, String> jobParameters, IOnlineContext onlineCtx) {
        return scheduler().callBatchJob(jobId, jobParameters, onlineCtx);
    }

    /**
     * Waits for the job's end, at most timeout ms (timeout &lt;= 0: without limit).
     *
     * @throws TimeoutException the job has not ended within the timeout
     */
    public void waitJobEnd(String jobExecutionId, long timeout) throws InterruptedException, TimeoutException {
        scheduler().waitJobEnd(jobExecutionId, timeout);
    }

    public Integer getJobReturnCode(String jobExecutionId) {
        return scheduler().getJobReturnCode(jobExecutionId);
    }

    public Properties getJobReturnValues(String jobExecutionId) {
        return scheduler().getJobReturnValues(jobExecutionId);
    }

    private BatchSchedulerStub scheduler() {
        return BatchSchedulerStub.at(ip, port);
    }
}
