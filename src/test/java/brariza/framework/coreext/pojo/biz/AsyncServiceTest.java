/*
 * Tests asynchronous service calls made from a process unit: XA and non-XA calls, and delayed
 * calls with their removal. Each test runs its body through TestApp.probe for TPROBE_P. Each
 * request sent to TPROBE_N carries a "probe" lambda that the called service is expected to run, so
 * the test decides what the callee answers. Responses arrive later and are polled with await. A
 * response is expected to be readable only once, after which a read returns null.
 */
package brariza.framework.coreext.pojo.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.transaction.RollbackException;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.coreext.pojo.resolver.impl.DefaultAsyncServiceResolver;

public class AsyncServiceTest {

    /** Request for TPROBE_N: the called service answers v with its txId and time, or fails when v is null. */
    private static DataSet req(String v, AtomicBoolean ran) {
        DataSet r = new DataSet();
        // The ran flag records that the callee ran; for a delayed request removed before its delay
        // ends it must stay false.
        r.putField("probe", (Probe<ProbeNormalUnit>) (u, in, ctx) -> {
            ran.set(true);
            if (v == null) {
                throw new IllegalStateException("fails");
            }
            DataSet d = new DataSet();
            // Appending the callee's transaction id lets the assertions check which service
            // answered, e.g. "xa@TPROBE_N".
            d.putField("v", v + "@" + ctx.getTransaction().getTxId());
            // Time at which the callee ran, compared with the caller's start time in the
            // delayed-call test.
            d.putField("at", System.nanoTime());
            return d;
        });
        return r;
    }

    private static IDataSet await(Supplier<IDataSet> response) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, so a response has about five seconds to appear
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            IDataSet d = response.get();
            if (d != null) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no response");
    }

    private static IDataSet ok() {
        DataSet d = new DataSet();
        d.setOkResultMessage("OK0001", null);
        return d;
    }

    @Test
    public void asyncXaAndNonXaResponsesAreReadLater() {
        TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            assertNull(DefaultAsyncServiceResolver.createDefault().getResponseData("NOKEY")); // nothing sent yet
            AtomicBoolean ran = new AtomicBoolean();
            String xa = u.callServiceByAsyncXA("TPROBE_N", req("xa", ran), ctx);
            String nonXa = u.callServiceByAsyncNonXA("TPROBE_N", req("nonxa", ran), ctx);
            // A null value makes the probe throw; the failure is expected to come back as a
            // response with FAIL status rather than be thrown to the caller.
            String failing = u.callServiceByAsyncNonXA("TPROBE_N", req(null, ran), ctx);
            assertEquals("xa@TPROBE_N", await(() -> u.getAsyncResponseData(xa)).getField("v"));
            assertNull(u.getAsyncResponseData(xa)); // a response is read once
            assertEquals("nonxa@TPROBE_N", await(() -> u.getAsyncResponseData(nonXa)).getField("v"));
            assertEquals(ResultMessage.STATUS_FAIL, await(() -> u.getAsyncResponseData(failing)).getResultMessage().getStatus());
            return ok();
        });
    }

    @Test
    public void xaRefusedWhileRollbackOnly() {
        TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            AtomicBoolean ran = new AtomicBoolean();
            // With the transaction marked rollback-only, the XA call is expected to be refused
            // with a SystemRuntimeException caused by a RollbackException.
            TestApp.EJB_CONTEXT.setRollbackOnly();
            try {
                u.callServiceByAsyncXA("TPROBE_N", req("xa", ran), ctx);
                fail("XA call accepted in a rollback-only transaction");
            } catch (SystemRuntimeException e) {
                assertTrue(e.getCause() instanceof RollbackException);
            }
            // non-XA messages do not join the transaction
            assertNotNull(u.callServiceByAsyncNonXA("TPROBE_N", req("nonxa", ran), ctx));
            return ok();
        });
    }

    @Test
    public void delayedCallRunsAfterItsDelayUnlessRemoved() {
        TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            AtomicBoolean removedRan = new AtomicBoolean();
            AtomicBoolean keptRan = new AtomicBoolean();
            long t0 = System.nanoTime();
            // Both calls are given a delay of 1, and the check on "at" expects at least
            // 1,000,000,000 ns after t0, so the delay is read here as seconds.
            String removed = u.callServiceByDelayAsync("TPROBE_N", req("removed", removedRan), ctx, 1);
            String kept = u.callServiceByDelayAsync("TPROBE_N", req("kept", keptRan), ctx, 1);
            // Removing a pending call succeeds once; the second attempt finds nothing and returns
            // false.
            assertTrue(u.removeServiceByDelayAsync(removed));
            assertFalse(u.removeServiceByDelayAsync(removed));
            // This read comes before the delay has passed, so no response exists yet.
            assertNull(u.getDelayAsyncResponseData(kept));

            IDataSet out = await(() -> u.getDelayAsyncResponseData(kept));
            assertEquals("kept@TPROBE_N", out.getField("v"));
            assertNull(u.getDelayAsyncResponseData(kept)); // a response is read once
            assertTrue((Long) out.getField("at") - t0 >= 1_000_000_000L);
            assertFalse(removedRan.get());
            // A removed call neither ran nor left a response.
            assertNull(u.getDelayAsyncResponseData(removed));

            // running is counted down when the callee starts, and release holds the callee there,
            // so the removal below is tried while the call is running.
            CountDownLatch running = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            DataSet slow = new DataSet();
            slow.putField("probe", (Probe<ProbeNormalUnit>) (n, i, c) -> {
                running.countDown();
                release.await();
                return new DataSet();
            });
            // A delay of 0 lets the call start at once.
            String busy = u.callServiceByDelayAsync("TPROBE_N", slow, ctx, 0);
            running.await();
            assertFalse(u.removeServiceByDelayAsync(busy)); // a running call is not removed
            release.countDown();
            assertNotNull(await(() -> u.getDelayAsyncResponseData(busy)));
            return ok();
        });
    }
}
