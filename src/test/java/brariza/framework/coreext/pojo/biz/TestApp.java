/*
 * Deploys the container once, when the class is first used, and sends each request through
 * BizServiceSyncCaller in a new context with a unique request id. Every call ends the container
 * transaction afterwards. probe puts a lambda into the request so that it runs inside the target
 * service's unit.
 */
package brariza.framework.coreext.pojo.biz;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

import brariza.framework.core.data.Channel;
import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.OnlineContext;
import brariza.framework.core.data.RuntimeContext;
import brariza.framework.core.data.Terminal;
import brariza.framework.core.data.Transaction;
import brariza.framework.core.data.user.UserInfo;
import brariza.framework.coreext.pojo.biz.base.BizServiceSyncCaller;
import brariza.stub.container.ApplicationServer;
import brariza.stub.container.ContainerEJBContext;

/**
 * The tests' front end: deploys the facade into JNDI and sends service requests
 * in a main-transaction online context, as a channel server would.
 */
public final class TestApp {

    /**
     * Numbers the request ids REQ1, REQ2 and so on across all contexts made in this JVM.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    public static final ContainerEJBContext EJB_CONTEXT;

    static {
        try {
            // A failing deploy fails class initialization, so every test that uses TestApp fails.
            EJB_CONTEXT = ApplicationServer.deploy();
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestApp() {
    }

    public static IOnlineContext newContext(String txId) {
        Transaction tx = new Transaction("REQ" + SEQ.incrementAndGet(), txId, false, new Date(), true, false);
        return new OnlineContext(tx, new UserInfo(), new RuntimeContext(null, null, null), new Channel("CH", "TEST", "TCP", "REQ"),
            new Terminal("T001", "B001", "A"));
    }

    public static IDataSet call(String txId, IDataSet in) {
        return call(txId, in, newContext(txId));
    }

    public static IDataSet call(String txId, IDataSet in, IOnlineContext ctx) {
        try {
            return BizServiceSyncCaller.callService(txId, in, ctx, false, false);
        } finally {
            // Ends the transaction even when the call throws, so the next call starts with none
            // open.
            EJB_CONTEXT.endTransaction();
        }
    }

    /** Runs the probe inside the service txId (e.g. "TPROBE_P" for a ProcessUnit, "TPROBE_N" for a NormalUnit). */
    public static <U> IDataSet probe(String txId, Probe<U> probe) {
        DataSet in = new DataSet();
        // Probe.runIn reads the probe back from this field.
        in.putField("probe", probe);
        return call(txId, in);
    }
}
