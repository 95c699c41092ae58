package brariza.framework.bat.stub;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import brariza.framework.core.data.IOnlineContext;

/**
 * Stand-in for the batch scheduler server (the real scheduler cannot run here).
 *
 * <p>One in-memory job table, served two ways on loopback only:
 * <ul>
 * <li>as an MBean ({@link BatchSchedulerStubMBean}) on a JMX RMI connector
 * (service:jmx:rmi:///jndi/rmi://127.0.0.1:&lt;port&gt;/jmxrmi) for DefaultJmxBasedBatchResolver;</li>
 * <li>to the client stand-in BatchCallerOnlineContextAware(ip, port), which reaches the table in
 * process when ip:port is the address of the running scheduler (127.0.0.1:&lt;registry port&gt;).</li>
 * </ul>
 *
 * <p>A job is recorded with its parameters and ends after "durationMillis" ms (default 200) with
 * return code = parameter "returnCode" (default 0) and return values = the parameters echoed
 * plus jobId, jobExecutionId, parameterCount, requestTxId (the caller's txId) and
 * onlineContextAttributeCount (attributes the caller's context carried).
 *
 * <p>Tests: {@link #start(String)} (returns the JMX service URL), {@link #getAddress()} (ip:port
 * for the client), {@link #stop()}.
 */
public class BatchSchedulerStub implements BatchSchedulerStubMBean {

    public static final String DEFAULT_OBJECT_NAME = "brariza.stub:type=BatchScheduler";

    static final long DEFAULT_DURATION_MILLIS = 200;

    private static BatchSchedulerStub running;

    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

    private final AtomicLong sequence = new AtomicLong();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "batch-scheduler-stub");
        t.setDaemon(true);
        return t;
    });

    private String objectName;

    private int port;

    private Registry registry;

    private JMXConnectorServer connectorServer;

    /**
     * Starts the scheduler on a free loopback port: an RMI registry there, and a JMX connector
     * server bound in it as "jmxrmi" serving this scheduler's MBean under objectName.
     * Calling it again with the same objectName while running returns the same URL.
     *
     * @return the JMX service URL (setting brariza.ondemand.batch.scheduler.&lt;fwkId&gt; of the JMX resolver)
     */
    public static synchronized String start(String objectName) throws IOException {
        if (running != null) {
            if (running.objectName.equals(objectName))
                return running.getServiceUrl();
            throw new IllegalStateException("Batch scheduler stub already running with MBean " + running.objectName);
        }
        BatchSchedulerStub scheduler = new BatchSchedulerStub();
        try {
            scheduler.open(objectName);
        } catch (IOException | RuntimeException e) {
            scheduler.close();
            throw e;
        }
        running = scheduler;
        return scheduler.getServiceUrl();
    }

    /**
     * @return "127.0.0.1:&lt;port&gt;" of the running scheduler (setting brariza.ondemand.batch.scheduler.&lt;fwkId&gt;
     *         of DefaultBatchResolver)
     */
    public static synchronized String getAddress() {
        return requireRunning().address();
    }

    /**
     * Stops the running scheduler (connector, registry, jobs); no-op when none runs.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /**
     * The scheduler reached by a client at ip:port.
     *
     * @throws IllegalStateException no scheduler runs at that address (like a refused connection)
     */
    public static synchronized BatchSchedulerStub at(String ip, int port) {
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Batch scheduler host unknown: " + ip, e);
        }
        if (running == null || !address.isLoopbackAddress() || running.port != port)
            throw new IllegalStateException("No batch scheduler at " + ip + ":" + port);
        return running;
    }

    private static BatchSchedulerStub requireRunning() {
        if (running == null)
            throw new IllegalStateException("Batch scheduler stub not started");
        return running;
    }

    private void open(String objectName) throws IOException {
        ObjectName name;
        try {
            name = new ObjectName(objectName);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid MBean name: " + objectName, e);
        }
        this.objectName = objectName;

        LoopbackClientSocketFactory csf = new LoopbackClientSocketFactory();
        LoopbackServerSocketFactory ssf = new LoopbackServerSocketFactory();
        for (int attempt = 0; registry == null; attempt++) {
            int candidate;
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                candidate = probe.getLocalPort();
            }
            try {
                registry = LocateRegistry.createRegistry(candidate, csf, ssf);
                port = candidate;
            } catch (ExportException e) {
                if (attempt >= 5)
                    throw e;
            }
        }

        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        try {
            mbeanServer.registerMBean(this, name);
        } catch (Exception e) {
            throw new IllegalStateException("MBean registration failed: " + objectName, e);
        }
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(getServiceUrl()), env, mbeanServer);
        connectorServer.start();
    }

    private void close() {
        if (connectorServer != null) {
            try {
                connectorServer.stop();
            } catch (IOException e) {
                // the registry goes away below anyway
            }
        }
        if (registry != null) {
            try {
                UnicastRemoteObject.unexportObject(registry, true);
            } catch (NoSuchObjectException e) {
                // already gone
            }
        }
        executor.shutdownNow();
        jobs.clear();
    }

    private String getServiceUrl() {
        return "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
    }

    private String address() {
        return "127.0.0.1:" + port;
    }

    // ------------------------------------------------------------ job table

    public String callBatchJob(String jobId, Map<String, String> jobParameters, IOnlineContext onlineCtx) {
        if (jobId == null || jobId.trim().length() == 0)
            throw new IllegalArgumentException("jobId is blank");

        Map<String, String> params = new LinkedHashMap<String, String>();
        if (jobParameters != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) jobParameters).entrySet()) {
                if (!(e.getKey() instanceof String) || !(e.getValue() instanceof String))
                    throw new IllegalArgumentException("Job parameter is not a String pair: " + e.getKey() + "=" + e.getValue());
                params.put((String) e.getKey(), (String) e.getValue());
            }
        }
        int returnCode = intParam(params, "returnCode", 0);
        long duration = intParam(params, "durationMillis", (int) DEFAULT_DURATION_MILLIS);

        String key = jobId + "-" + sequence.incrementAndGet();
        Job job = new Job(jobId, key, params);
        if (onlineCtx != null) {
            if (onlineCtx.getTransaction() != null)
                job.requestTxId = onlineCtx.getTransaction().getTxId();
            Map<String, Object> attributes = onlineCtx.getAttributesAll();
            job.contextAttributeCount = attributes == null ? 0 : attributes.size();
        }
        jobs.put(key, job);
        executor.schedule(() -> job.end(returnCode), duration, TimeUnit.MILLISECONDS);
        return key;
    }

    public void waitJobEnd(String jobExecutionId, long timeout) throws InterruptedException, TimeoutException {
        Job job = job(jobExecutionId);
        if (timeout <= 0) {
            job.ended.await();
        } else if (!job.ended.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Job " + jobExecutionId + " has not ended within " + timeout + " ms");
        }
    }

    public Integer getJobReturnCode(String jobExecutionId) {
        return endedJob(jobExecutionId).returnCode;
    }

    public Properties getJobReturnValues(String jobExecutionId) {
        Properties copy = new Properties();
        copy.putAll(endedJob(jobExecutionId).returnValues);
        return copy;
    }

    private Job job(String jobExecutionId) {
        Job job = jobExecutionId == null ? null : jobs.get(jobExecutionId);
        if (job == null)
            throw new IllegalArgumentException("Unknown job execution: " + jobExecutionId);
        return job;
    }

    private Job endedJob(String jobExecutionId) {
        Job job = job(jobExecutionId);
        if (job.ended.getCount() > 0)
            throw new IllegalStateException("Job " + jobExecutionId + " is still running");
        return job;
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        String value = params.get(name);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Job parameter " + name + " is not a number: " + value);
        }
    }

    /** One recorded job execution. */
    private static final class Job {
        final String jobId;
        final String key;
        final Map<String, String> params;
        String requestTxId;
        int contextAttributeCount;
        final CountDownLatch ended = new CountDownLatch(1);
        volatile Integer returnCode;
        volatile Properties returnValues;

        Job(String jobId, String key, Map<String, String> params) {
            this.jobId = jobId;
            this.key = key;
            this.params = params;
        }

        void end(int code) {
            Properties values = new Properties();
            values.putAll(params);
            values.setProperty("jobId", jobId);
            values.setProperty("jobExecutionId", key);
            values.setProperty("parameterCount", String.valueOf(params.size()));
            if (requestTxId != null)
                values.setProperty("requestTxId", requestTxId);
            values.setProperty("onlineContextAttributeCount", String.valueOf(contextAttributeCount));
            returnValues = values;
            returnCode = code;
            ended.countDown();
        }
    }

    // ------------------------------------------------------------ loopback sockets

    /** Listens on the loopback interface only. */
    private static final class LoopbackServerSocketFactory implements RMIServerSocketFactory {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        public boolean equals(Object o) {
            return o instanceof LoopbackServerSocketFactory;
        }

        public int hashCode() {
            return LoopbackServerSocketFactory.class.hashCode();
        }
    }

    /** Travels in the RMI stubs: connects to the loopback interface whatever host name the stub holds. */
    private static final class LoopbackClientSocketFactory implements RMIClientSocketFactory, Serializable {
        private static final long serialVersionUID = 1L;

        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(InetAddress.getLoopbackAddress(), port);
        }

        public boolean equals(Object o) {
            return o instanceof LoopbackClientSocketFactory;
        }

        public int hashCode() {
            return LoopbackClientSocketFactory.class.hashCode();
        }
    }
}
