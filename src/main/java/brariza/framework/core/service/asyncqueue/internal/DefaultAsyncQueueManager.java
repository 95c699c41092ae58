package brariza.framework.core.service.asyncqueue.internal;

import java.util.Collections;
import java.util.HashMap;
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
 * 이 구현에서는 XA와 Non-XA의 차이가 없다(호출한 트랜잭션의 결과와 무관하게 바로 처리된다).
 * 비동기 키는 "호출 거래의 요청ID_일련번호" 형식이다.
 */
public class DefaultAsyncQueueManager implements IAsyncQueueManager {

    private final Log log = LogManager.getFwkLog();

    private final AtomicLong sequence = new AtomicLong();

    private final Map<String, Object> responses = new ConcurrentHashMap<String, Object>();

    private Map<String, IAsyncQueueListener> listeners = Collections.emptyMap();

    private int workerCount = 4;

    private ExecutorService executor;

    public void setListeners(Map<String, IAsyncQueueListener> listeners) {
        this.listeners = listeners == null ? Collections.<String, IAsyncQueueListener>emptyMap()
            : new HashMap<String, IAsyncQueueListener>(listeners);
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public synchronized void init() {
        if (executor == null) {
            final AtomicInteger threadNo = new AtomicInteger();
            executor = Executors.newFixedThreadPool(Math.max(1, workerCount), r -> {
                Thread t = new Thread(r, "brariza-async-" + threadNo.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        log.info("AsyncQueueManager queues=" + listeners.keySet() + ", workerCount=" + workerCount);
    }

    public synchronized void destroy() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public String putXA(String queueName, Object message, IOnlineContext onlineCtx) {
        return put(queueName, message, onlineCtx);
    }

    public String putNonXA(String queueName, Object message, IOnlineContext onlineCtx) {
        return put(queueName, message, onlineCtx);
    }

    public Object getQueueResponse(String asyncKey) {
        return asyncKey == null ? null : responses.get(asyncKey);
    }

    protected String put(String queueName, Object message, IOnlineContext onlineCtx) {
        final IAsyncQueueListener listener = queueName == null ? null : listeners.get(queueName);
        if (listener == null) {
            throw new IllegalArgumentException("Unknown async queue [" + queueName + "]");
        }
        ExecutorService exec;
        synchronized (this) {
            if (executor == null) {
                throw new IllegalStateException("AsyncQueueManager is not initialized.");
            }
            exec = executor;
        }
        final String asyncKey = newAsyncKey(onlineCtx);
        final AsyncQueueContext queueContext = new AsyncQueueContext(asyncKey, message);
        exec.execute(() -> handle(listener, queueContext));
        return asyncKey;
    }

    protected String newAsyncKey(IOnlineContext onlineCtx) {
        String prefix = (onlineCtx == null || onlineCtx.getTransaction() == null) ? null : onlineCtx.getTransaction().getRequestId();
        return (prefix == null ? "ASYNC" : prefix) + "_" + sequence.incrementAndGet();
    }

    private void handle(IAsyncQueueListener listener, AsyncQueueContext queueContext) {
        Object response;
        try {
            response = listener.handleQueue(queueContext);
        } catch (Throwable t) {
            log.error("Async queue listener failed. asyncKey=" + queueContext.getQueueId(), t);
            response = fail(t);
        }
        if (response != null) {
            responses.put(queueContext.getQueueId(), response);
        }
    }

    private IDataSet fail(Throwable t) {
        IDataSet responseData = new DataSet();
        responseData.setResultMessage(ResultMessage.failOf(t, getClass().getName()));
        return responseData;
    }
}
