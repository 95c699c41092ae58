/*
 * Runs queued messages in a fixed worker pool: put builds a key, hands the message to a worker and
 * returns the key at once. The worker calls the queue's listener and stores any non-null result,
 * or a failure DataSet, in the shared response map, where getQueueResponse takes it out once. init
 * must run before put, because it creates the pool.
 */
package brariza.framework.core.service.asyncqueue.internal;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.asyncqueue.IAsyncQueueListener;
import brariza.framework.core.service.asyncqueue.IAsyncQueueManager;

import org.apache.commons.logging.Log;

/**
 * 프로세스 안의 비동기 큐 매니저.
 * <p>
 * 큐 이름마다 {@link IAsyncQueueListener}를 두고(listeners), 넣은 메시지를 작업 스레드(workerCount개)에서 리스너로 처리하여
 * 그 응답을 비동기 키로 보관한다. 리스너가 예외를 던지면 상태 0의 결과 메시지를 담은 DataSet을 응답으로 보관한다.
 * 응답은 한 번 읽으면 지운다.
 * 이 구현에서는 XA와 Non-XA의 차이가 없다(호출한 트랜잭션의 결과와 무관하게 바로 처리된다).
 * 비동기 키는 "넣는 거래의 요청ID_일련번호" 형식이다.
 */
public class DefaultAsyncQueueManager implements IAsyncQueueManager {

    private final Log log = LogManager.getFwkLog();

    /**
     * Shared by all queues, so keys stay distinct when one request puts several messages, e.g. two
     * puts from request R1 give R1_1 and R1_2.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * Concurrent because workers write while callers read and remove from other threads.
     */
    private final Map<String, Object> responses = new ConcurrentHashMap<String, Object>();

    /**
     * Looked up on every put, so it stays empty until setListeners is called.
     */
    private Map<String, IAsyncQueueListener> listeners = Collections.emptyMap();

    private int workerCount = 4;

    private ExecutorService executor;

    public void setListeners(Map<String, IAsyncQueueListener> listeners) {
        this.listeners = listeners;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public void init() {
        final AtomicInteger threadNo = new AtomicInteger();
        // Daemon threads, so pending work does not keep the JVM running.
        executor = Executors.newFixedThreadPool(workerCount, r -> {
            Thread t = new Thread(r, "brariza-async-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        log.info("AsyncQueueManager queues=" + listeners.keySet() + ", workerCount=" + workerCount);
    }

    public void destroy() {
        // Already submitted messages still finish, but the executor rejects later puts.
        executor.shutdown();
    }

    public String putXA(String queueName, Object message, IOnlineContext onlineCtx) {
        return put(queueName, message, onlineCtx);
    }

    public String putNonXA(String queueName, Object message, IOnlineContext onlineCtx) {
        return put(queueName, message, onlineCtx);
    }

    public Object getQueueResponse(String asyncKey) {
        // Removing on read makes a second call with the same key return null, the same as a
        // message not yet processed.
        return asyncKey == null ? null : responses.remove(asyncKey);
    }

    protected String put(String queueName, Object message, IOnlineContext onlineCtx) {
        final IAsyncQueueListener listener = listeners.get(queueName);
        final String asyncKey = onlineCtx.getTransaction().getRequestId() + "_" + sequence.incrementAndGet();
        final AsyncQueueContext queueContext = new AsyncQueueContext(asyncKey, message);
        executor.execute(() -> handle(listener, queueContext));
        return asyncKey;
    }

    private void handle(IAsyncQueueListener listener, AsyncQueueContext queueContext) {
        Object response;
        // Catching Throwable means a failing listener still leaves a response under its key
        // instead of only ending the task.
        try {
            response = listener.handleQueue(queueContext);
        } catch (Throwable t) {
            log.error("Async queue listener failed. asyncKey=" + queueContext.getQueueId(), t);
            IDataSet responseData = new DataSet();
            responseData.setResultMessage(ResultMessage.failOf(t, getClass().getName()));
            response = responseData;
        }
        // A null result is not stored, so the caller cannot tell it apart from a message still
        // waiting.
        if (response != null) {
            responses.put(queueContext.getQueueId(), response);
        }
    }
}
