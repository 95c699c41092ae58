/*
 * Tests batch job calls from a process unit through the batch resolvers: the JMX-based one the
 * context configures, a DefaultBatchResolver pointed at a scheduler stub, a JMX connect to a port
 * that never answers, and resolvers with no scheduler address. runJob passes a return code of 3
 * and a duration of 300 ms as job parameters. It then checks the wait timeout, the return code and
 * the result values, which report the job id, the requesting transaction id and how many context
 * attributes the job saw.
 */
package brariza.framework.coreext.pojo.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import brariza.framework.bat.stub.BatchSchedulerStub;
import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.resolver.IBatchResolver;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;
import brariza.framework.coreext.pojo.resolver.impl.DefaultBatchResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultJmxBasedBatchResolver;

public class BatchJobTest {

    /** A batch job from a ProcessUnit: start, timeout, wait, return code and values; context attributes back after the call. */
    private static void runJob(boolean attributesKept) {
        TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            // At least one attribute now exists, so before.size() is not 0 and the two cases of
            // attributesKept can be told apart.
            ctx.setAttribute("keep", "v");
            Map<String, Object> attrs = ctx.getAttributesAll();
            Map<String, Object> before = new HashMap<String, Object>(attrs);
            Map<String, String> p = new HashMap<String, String>();
            p.put("returnCode", "3");
            p.put("durationMillis", "300");
            String id = u.callBatchJob("JOB1", p, ctx);
            // The call must leave the context holding the same attribute map instance, with its
            // contents unchanged.
            assertSame(attrs, ctx.getAttributesAll());
            assertEquals(before, attrs);
            try {
                // A 1 ms wait is shorter than the 300 ms job, so it is expected to fail with a
                // TimeoutException as cause; the 5000 ms wait after it is long enough.
                u.waitBatchJobEnd(id, 1);
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof TimeoutException);
            }
            u.waitBatchJobEnd(id, 5000);
            assertEquals(3, u.getJobReturnCode(id));
            Properties v = u.getBatchJobResultValue(id);
            assertEquals("JOB1", v.get("jobId"));
            assertEquals("TPROBE_P", v.get("requestTxId"));
            // When attributes are kept the job reports before.size(); otherwise it reports 0.
            assertEquals(String.valueOf(attributesKept ? before.size() : 0), v.get("onlineContextAttributeCount"));
            DataSet r = new DataSet();
            r.setOkResultMessage("OK0001", null);
            return r;
        });
    }

    @Test
    public void jmxResolverOfTheContext() {
        // With the JMX resolver the context configures, the job sees no context attributes.
        assertTrue(ServiceResolverFactory.getInstance().getBatchResolver() instanceof DefaultJmxBasedBatchResolver);
        runJob(false);
    }

    @Test(timeout = 30000)
    public void jmxConnectGivesUpAfterItsTimeout() throws Exception {
        // Port 0 picks a free loopback port, and the test never reads or writes on it, so the JMX
        // connect gets no reply and must give up with an IOException cause within the 30 s test
        // timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // accepts, never answers
            DefaultJmxBasedBatchResolver r = new DefaultJmxBasedBatchResolver();
            r.setSchedulerAddress("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + silent.getLocalPort() + "/jmxrmi");
            r.init();
            try {
                r.getJobReturnCode("JOB1");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof IOException);
            }
        }
    }

    @Test
    public void defaultResolverWithBatchCaller() {
        ServiceResolverFactory f = ServiceResolverFactory.getInstance();
        // The factory's resolver is shared by all tests, so it is put back in finally.
        IBatchResolver saved = f.getBatchResolver();
        DefaultBatchResolver r = new DefaultBatchResolver();
        r.setSchedulerAddress(BatchSchedulerStub.getAddress());
        r.init();
        f.setBatchResolver(r);
        try {
            runJob(true); // the default filter hook keeps the context's attributes
        } finally {
            f.setBatchResolver(saved);
        }
    }

    @Test
    public void withoutSchedulerAddressEachResolverRefuses() {
        IOnlineContext ctx = TestApp.newContext("TBATCH");
        try {
            // createDefault gives resolvers with no scheduler address; each one refuses with its
            // own message, and the JMX message still names its default MBean.
            DefaultBatchResolver.createDefault().callBatchJob("JOB1", null, ctx);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Can not support BatchCall. BatchCaller not found.", e.getMessage());
        }
        try {
            DefaultJmxBasedBatchResolver.createDefault().callBatchJob("JOB1", null, ctx);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Scheduler information is invalid. schedulerAddress=null, schedulerMbeanName=brariza.stub:type=BatchScheduler",
                e.getMessage());
        }
    }
}
