package brariza.framework.bat.stub;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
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
 * for the client).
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

    private int port;

    private Registry registry;

    private JMXConnectorServer connectorServer;

    /**
     * Starts the scheduler on a free loopback port: an RMI registry there, and a JMX connector
     * server bound in it as "jmxrmi" serving this scheduler's MBean under objectName. Called once per JVM.
     *
     * @return the JMX service URL (setting brariza.ondemand.batch.scheduler.&lt;fwkId&gt; of the JMX resolver)
     */
    public static synchronized String start(String objectName) throws Exception {
        BatchSchedulerStub scheduler = new BatchSchedulerStub();
        scheduler.open(objectName);
        running = scheduler;
        return scheduler.getServiceUrl();
    }

    /**
     * @return "127.0.0.1:&lt;port&gt;" of the running scheduler (setting brariza.ondemand.batch.scheduler.&lt;fwkId&gt;
     *         of DefaultBatchResolver)
     */
    public static synchronized String getAddress() {
        return "127.0.0.1:" + running.port;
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
        if (!address.isLoopbackAddress() || running.port != port)
            throw new IllegalStateException("No batch scheduler at " + ip + ":" + port);
        return running;
    }

    private void open(String objectName) throws Exception {
        LoopbackClientSocketFactory csf = new LoopbackClientSocketFactory();
        LoopbackServerSocketFactory ssf = new LoopbackServerSocketFactory();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        registry = LocateRegistry.createRegistry(port, csf, ssf);

        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        mbeanServer.registerMBean(this, new ObjectName(objectName));
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(getServiceUrl()), env, mbeanServer);
        connectorServer.start();
    }

    private String getServiceUrl() {
        return "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
    }

    // ------------------------------------------------------------ job table

    public String callBatchJob(String jobId, Map<String, String> jobParameters, IOnlineContext onlineCtx) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (jobParameters != null) {
            params.putAll(jobParameters);
        }
        int returnCode = intParam(params, "returnCode", 0);
        long duration = intParam(params, "durationMillis", (int) DEFAULT_DURATION_MILLIS);

        String key = jobId + "-" + sequence.incrementAndGet();
        Job job = new Job(jobId, key, params);
        job.requestTxId = onlineCtx.getTransaction().getTxId();
        job.contextAttributeCount = onlineCtx.getAttributesAll().size();
        jobs.put(key, job);
        executor.schedule(() -> job.end(returnCode), duration, TimeUnit.MILLISECONDS);
        return key;
    }

    public void waitJobEnd(String jobExecutionId, long timeout) throws InterruptedException, TimeoutException {
        Job job = jobs.get(jobExecutionId);
        if (timeout <= 0) {
            job.ended.await();
        } else if (!job.ended.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Job " + jobExecutionId + " has not ended within " + timeout + " ms");
        }
    }

    public Integer getJobReturnCode(String jobExecutionId) {
        return jobs.get(jobExecutionId).returnCode;
    }

    public Properties getJobReturnValues(String jobExecutionId) {
        return jobs.get(jobExecutionId).returnValues;
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        String value = params.get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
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
