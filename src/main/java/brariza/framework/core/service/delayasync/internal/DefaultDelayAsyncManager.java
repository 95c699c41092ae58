/*
 * Schedules a service call after a delay. add stores a Job under a new key and schedules run. run
 * and cancel race on the Job's started flag, so only one of them proceeds. run invokes the handler
 * and stores the response or a failure DataSet in the Job, and readResponseData removes the Job
 * once a response is there. init must run before add.
 */
package brariza.framework.core.service.delayasync.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.delayasync.IDelayAsyncHandler;
import brariza.framework.core.service.delayasync.IDelayAsyncManager;

import org.apache.commons.logging.Log;

/**
 * 스케줄 실행기 위의 지연 비동기 매니저.
 * <p>
 * 지연 시간 뒤에 작업 스레드(poolSize개)에서 핸들러로 대상 온라인 컨텍스트를 만들고
 * (대상 거래의 시작 시각이 실행 시점이 되어 대기 시간이 타임아웃에 들지 않도록) 서비스를 호출하여 응답을 키로 보관한다.
 * 핸들러가 예외를 던지면 상태 0의 결과 메시지를 담은 DataSet을 응답으로 보관한다. 응답은 한 번 읽으면 지운다.
 * 지연 비동기 키는 "DELAY_호출 거래의 요청ID_일련번호" 형식이다.
 */
public class DefaultDelayAsyncManager implements IDelayAsyncManager {

    private final Log log = LogManager.getFwkLog();

    /**
     * For example, the third add from request R1 yields DELAY_R1_3.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * A Job stays here until it is cancelled or its response is read.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

    private IDelayAsyncHandler handler;

    private int poolSize = 2;

    private ScheduledThreadPoolExecutor scheduler;

    public void setHandler(IDelayAsyncHandler handler) {
        this.handler = handler;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public void init() {
        final AtomicInteger threadNo = new AtomicInteger();
        scheduler = new ScheduledThreadPoolExecutor(poolSize, r -> {
            Thread t = new Thread(r, "brariza-delay-async-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // Cancelled tasks leave the scheduler queue at once instead of when their delay expires.
        scheduler.setRemoveOnCancelPolicy(true);
        log.info("DelayAsyncManager handler=" + handler + ", poolSize=" + poolSize);
    }

    public void destroy() {
        // Unstarted jobs are dropped and running ones are interrupted.
        scheduler.shutdownNow();
    }

    public String add(int delaySeconds, final String txId, final IDataSet requestData, final IOnlineContext onlineCtx) {
        final String key = "DELAY_" + onlineCtx.getTransaction().getRequestId() + "_" + sequence.incrementAndGet();
        final Job job = new Job();
        jobs.put(key, job);
        job.future = scheduler.schedule(() -> run(key, job, txId, requestData, onlineCtx), delaySeconds, TimeUnit.SECONDS);
        return key;
    }

    public boolean cancel(String delayAsyncKey) {
        Job job = delayAsyncKey == null ? null : jobs.get(delayAsyncKey);
        // Claiming started here makes a later run return at once, even if future.cancel is too
        // late to stop the task. If run claimed it first, cancel fails.
        if (job == null || !job.started.compareAndSet(false, true)) {
            return false;
        }
        // The call passes false so the task is never interrupted; the flag already ensures run has
        // not begun.
        job.future.cancel(false);
        jobs.remove(delayAsyncKey);
        return true;
    }

    public IDataSet readResponseData(String delayAsyncKey) {
        Job job = delayAsyncKey == null ? null : jobs.get(delayAsyncKey);
        IDataSet response = job == null ? null : job.response;
        // A pending Job stays in the map, so a later read or cancel still finds it.
        if (response != null) {
            jobs.remove(delayAsyncKey);
        }
        return response;
    }

    private void run(String key, Job job, String txId, IDataSet requestData, IOnlineContext onlineCtx) {
        if (!job.started.compareAndSet(false, true)) {
            return;
        }
        try {
            // Both handler calls sit inside the try, so a failure while building the target
            // context is also stored as a failure response.
            job.response = handler.invoke(txId, requestData, handler.createTargetOnlineContext(onlineCtx, txId));
        } catch (Throwable t) {
            log.error("Delay async service failed. key=" + key + ", txId=" + txId, t);
            IDataSet responseData = new DataSet();
            responseData.setResultMessage(ResultMessage.failOf(t, getClass().getName()));
            job.response = responseData;
        }
    }

    /**
     * 등록된 지연 호출 하나.
     */
    private static class Job {
        /**
         * This field is written after schedule returns and read by cancel from other threads.
         */
        volatile ScheduledFuture<?> future;

        /**
         * Set by a worker thread and read by readResponseData callers.
         */
        volatile IDataSet response;

        /**
         * Claimed once, by whichever of run and cancel gets there first.
         */
        final AtomicBoolean started = new AtomicBoolean();
    }
}
