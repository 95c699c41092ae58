/*
 * Makes nested service calls and checks what crosses between caller and callee. The first test
 * covers context attributes, which are cloned into the callee and recovered into the caller, and
 * the call counts of the shared transaction. The second test covers how a callee's failure and a
 * manager approval reach the caller. The third covers how validation refuses a timed-out context
 * or an interrupted thread unless told to ignore it. Requests and results are built with the
 * helpers of ComponentCallTest.
 */
package brariza.framework.coreext.pojo.biz;

import static brariza.framework.coreext.pojo.biz.ComponentCallTest.ECHO;
import static brariza.framework.coreext.pojo.biz.ComponentCallTest.failure;
import static brariza.framework.coreext.pojo.biz.ComponentCallTest.ok;
import static brariza.framework.coreext.pojo.biz.ComponentCallTest.req;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Date;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IOnlineContextAttributeCloneable;
import brariza.framework.core.data.IOnlineContextAttributeRecoverable;
import brariza.framework.core.data.ITransaction;
import brariza.framework.core.data.OnlineContext;
import brariza.framework.core.data.RuntimeContext;
import brariza.framework.core.data.Transaction;
import brariza.framework.core.data.user.UserInfo;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.coreext.pojo.biz.exception.ManagerApprovalRequiredException;

public class ServiceCallTest {

    /** An online-context attribute cloned for the callee and recovered into the caller. */
    static class Counter implements IOnlineContextAttributeCloneable, IOnlineContextAttributeRecoverable {
        /**
         * The only state, copied into the clone and copied back on recovery.
         */
        int n;

        Counter(int n) {
            this.n = n;
        }

        /**
         * Returns a new object, so the callee never holds the caller's instance, as
         * sameCounter=false asserts.
         */
        public Object cloneAttribute() {
            return new Counter(n);
        }

        public void recoverAttribute(IOnlineContextAttributeRecoverable source) {
            // Writes the callee's count into the caller's own object, so the callee's increment
            // from 1 leaves counter.n at 2.
            n = ((Counter) source).n;
        }
    }

    @Test
    public void callServiceClonesAndRecoversContext() {
        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            Counter counter = new Counter(1);
            ctx.setAttribute("counter", counter);
            // This value is not cloneable, so the callee's context has no "plain" attribute and
            // reports plain=null.
            ctx.setAttribute("plain", "p");
            IDataSet r = u.callService("TPROBE_N", req((ProbeNormalUnit n, IDataSet i, IOnlineContext c) -> {
                Counter copy = (Counter) c.getAttribute("counter");
                copy.n++;
                // A nested call from the callee, counted in the caller's transaction total.
                n.callService("TPROBE_N", req(ECHO, "nested"), c);
                ITransaction tx = c.getTransaction();
                DataSet o = new DataSet();
                o.putField("callee", tx.getTxId() + " main=" + tx.isMainTransaction() + " index=" + tx.getCallIndex()
                    + " sameCounter=" + (copy == counter) + " plain=" + c.getAttribute("plain") + " v=" + i.getField("n"));
                return o;
            }, "x"), ctx);
            // The callee's DataSet carries no result message, so this records "null".
            r.putField("message", String.valueOf(r.getResultMessage()));
            r.putField("new", u.callServiceByRequiresNew("TPROBE_N", req(ECHO, "N"), ctx).getField("v"));
            // calls=3 counts the first call, the nested call inside it and the requires-new call.
            r.putField("caller", "counter=" + counter.n + " calls=" + ctx.getTransaction().getCallTotalCount());
            return ok(r);
        });
        assertEquals("TPROBE_N main=false index=1 sameCounter=false plain=null v=x", out.getField("callee"));
        assertEquals("null", out.getField("message"));
        assertEquals("N@test.ProbeOnline;", out.getField("new"));
        assertEquals("counter=2 calls=3", out.getField("caller"));
    }

    @Test
    public void failedServiceRethrownAndManagerApprovalPassedBack() {
        DataSet approval = new DataSet();
        approval.putField("approver", "M1");
        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            DataSet r = new DataSet();
            // A callee's BizRuntimeException reaches the caller as a failure with the same message
            // id.
            r.putField("failed", failure(() -> u.callService("TPROBE_N",
                req((ProbeNormalUnit n, IDataSet i, IOnlineContext c) -> { throw new BizRuntimeException("EBIZ03"); }, null), ctx)));
            // A manager approval raised in a callee is not thrown at the caller; its DataSet comes
            // back as the result.
            r.putField("approver", u.callService("TPROBE_N",
                req((ProbeNormalUnit n, IDataSet i, IOnlineContext c) -> { throw new ManagerApprovalRequiredException(approval); }, null), ctx)
                .getField("approver"));
            return ok(r);
        });
        assertEquals("EBIZ03", out.getField("failed"));
        assertEquals("M1", out.getField("approver"));
        // the front end calls without ignoring manager approval
        assertThrows(ManagerApprovalRequiredException.class,
            () -> TestApp.probe("TPROBE_N", (u, in, ctx) -> { throw new ManagerApprovalRequiredException(approval); }));
    }

    @Test
    public void transactionValidationStopsTimedOutOrInterruptedServiceUnlessIgnored() {
        // This transaction started at time 0, so validation refuses it with SKFS1007.
        IOnlineContext old = new OnlineContext(new Transaction("REQOLD", "TPROBE_N", false, new Date(0), true, false), new UserInfo(),
            new RuntimeContext(null, null, null), null, null);
        assertEquals("SKFS1007", failure(() -> TestApp.call("TPROBE_N", req(ECHO, "t"), old)));
        // With the timeout ignored, the same old context passes.
        OnlineContextHelper.setTransactionTimeoutIgnore(old, true);
        assertEquals("none", failure(() -> TestApp.call("TPROBE_N", req(ECHO, "t"), old)));

        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            DataSet r = new DataSet();
            // The interrupt flag makes the framework call below fail with SKFS1006.
            Thread.currentThread().interrupt();
            try {
                r.putField("marked", failure(() -> u.getUploadedFileReferences(ctx)));
                // Once ignoring is set on ctx, the same call succeeds.
                OnlineContextHelper.setInterruptMarkedIgnore(ctx, true);
                r.putField("ignored", failure(() -> u.getUploadedFileReferences(ctx)));
            } finally {
                // Clears the flag so it cannot affect later code on this thread.
                Thread.interrupted();
            }
            return ok(r);
        });
        assertEquals("SKFS1006", out.getField("marked"));
        assertEquals("none", out.getField("ignored"));
    }
}
