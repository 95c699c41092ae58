/*
 * Tracks, per thread, a stack of the services it is running. registerThread pushes an entry and
 * unregisterThread pops the latest, so nested registrations on one thread unwind in order. A
 * background check scans all entries and passes each one past the threshold to every listener
 * once. init reads checkInterval once to schedule that check, and destroy stops the scheduler that
 * init started.
 */
package brariza.framework.core.monitor.internal;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.monitor.IThreadManager;
import brariza.framework.core.monitor.IThreadManagerListener;

import org.apache.commons.logging.Log;

/**
 * 스레드 매니저 기본 구현.
 * <p>
 * init()에서 데몬 스레드 하나로 checkInterval(ms)마다 실행 중인 서비스를 검사하여,
 * longRunningThreshold(ms)를 넘긴 서비스를 리스너에게 한 번씩 알린다. destroy()에서 검사를 멈춘다.
 */
public class DefaultThreadManager implements IThreadManager {

    private final Log log = LogManager.getFwkLog();

    /**
     * Each thread only touches its own deque, while the monitor thread iterates all of them. The
     * concurrent collections let that iteration run during updates without
     * ConcurrentModificationException.
     */
    private final Map<Thread, Deque<ThreadInfo>> running = new ConcurrentHashMap<Thread, Deque<ThreadInfo>>();

    private final List<IThreadManagerListener> listeners = new CopyOnWriteArrayList<IThreadManagerListener>();

    private long checkInterval = 10000L;

    private long longRunningThreshold = 60000L;

    private ScheduledExecutorService scheduler;

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setLongRunningThreshold(long longRunningThreshold) {
        this.longRunningThreshold = longRunningThreshold;
    }

    public void init() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "brariza-thread-monitor");
            t.setDaemon(true);
            return t;
        });
        // The first check runs after one interval, and each later check starts checkInterval after
        // the previous one ends. With the defaults, a service is flagged at the first check after
        // it has run 60 s, so roughly 60 to 70 s after it started.
        scheduler.scheduleWithFixedDelay(this::checkLongRunning, checkInterval, checkInterval, TimeUnit.MILLISECONDS);
        log.info("ThreadManager checkInterval=" + checkInterval + "ms, longRunningThreshold=" + longRunningThreshold + "ms");
    }

    public void destroy() {
        scheduler.shutdownNow();
    }

    public void addLongRunningListener(IThreadManagerListener listener) {
        listeners.add(listener);
    }

    public void registerThread(IOnlineContext onlineCtx) {
        Thread current = Thread.currentThread();
        // The deque is created on this thread's first registration. push adds at the head, where
        // poll in unregisterThread removes it.
        running.computeIfAbsent(current, t -> new ConcurrentLinkedDeque<ThreadInfo>()).push(new ThreadInfo(current, onlineCtx));
    }

    public void unregisterThread() {
        Thread current = Thread.currentThread();
        Deque<ThreadInfo> stack = running.get(current);
        stack.poll();
        // Dropping the emptied deque keeps threads with no running service out of the map and out
        // of every scan.
        if (stack.isEmpty()) {
            running.remove(current);
        }
    }

    /**
     * 임계 시간을 넘긴 서비스 중 아직 알리지 않은 것을 리스너에게 알린다.
     */
    protected void checkLongRunning() {
        long now = System.currentTimeMillis();
        List<ThreadInfo> found = new ArrayList<ThreadInfo>();
        for (Deque<ThreadInfo> stack : running.values()) {
            for (ThreadInfo info : stack) {
                if (!info.reported && now - info.startTimeMillis >= longRunningThreshold) {
                    // Marking before notifying means a slow service reaches listeners once, not at
                    // every later check.
                    info.reported = true;
                    found.add(info);
                }
            }
        }
        if (found.isEmpty()) {
            return;
        }
        IThreadManager.IThreadInfo[] infos = found.toArray(new IThreadManager.IThreadInfo[found.size()]);
        if (log.isWarnEnabled()) {
            for (ThreadInfo info : found) {
                log.warn("Long running service : " + info);
            }
        }
        for (IThreadManagerListener listener : listeners) {
            // Each listener is guarded, so one that throws neither skips the rest nor escapes the
            // task. An exception escaping a fixed-delay task would cancel all later checks.
            try {
                listener.performed(infos);
            } catch (Throwable t) {
                log.error("Long running listener failed : " + listener, t);
            }
        }
    }

    /**
     * 실행 중인 서비스 정보.
     */
    static class ThreadInfo implements IThreadManager.IThreadInfo {

        private final String threadName;

        private final IOnlineContext onlineCtx;

        private final String txId;

        private final long startTimeMillis = System.currentTimeMillis();

        private volatile boolean reported;

        ThreadInfo(Thread thread, IOnlineContext onlineCtx) {
            this.threadName = thread.getName();
            this.onlineCtx = onlineCtx;
            // The txId is read at registration, so the context passed to registerThread must
            // already have its transaction set.
            this.txId = onlineCtx.getTransaction().getTxId();
        }

        public String getTxId() {
            return txId;
        }

        public IOnlineContext getOnlineContext() {
            return onlineCtx;
        }

        @Override
        public String toString() {
            return "txId=" + txId + ", thread=" + threadName + ", elapsed=" + (System.currentTimeMillis() - startTimeMillis) + "ms";
        }
    }
}
