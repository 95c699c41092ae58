/*
 * Tests BizServiceLocator against three WAS instances that replace the manager's list for this
 * class and are restored afterwards. was02 takes services matching TREM.*, and was03 has a naming
 * service that fails a set number of times. test01 matches TOWN.* but gives no target. The tests
 * check routing by application name, a call sent to was02's facade and the single retry of a
 * facade lookup. They also check JMS factory lookups with their type checks, and the rollback-only
 * check inside a service.
 */
package brariza.framework.coreext.pojo.biz.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.RollbackException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.osjava.sj.MemoryContextFactory;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.parameter.WasInstance;
import brariza.framework.core.parameter.internal.DefaultWasInstanceManager;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.coreext.pojo.biz.ProbeNormalUnit;
import brariza.framework.coreext.pojo.biz.TestApp;

public class BizServiceLocatorTest {

    /**
     * Global state: its list is swapped before these tests and put back after them.
     */
    private static final DefaultWasInstanceManager WAS_MANAGER = (DefaultWasInstanceManager) ComponentRegistry.lookup("nc.core.IWasInstanceManager");
    /**
     * The configured JNDI name of the facade, used both for the local lookup and for lookups
     * through another WAS.
     */
    private static final String REMOTE_NAME = BaseUtils.getConfiguration("online.ejb.facade.remote");
    private static final WasInstance REMOTE = was("was02", "TREM.*", MemoryContextFactory.class);
    private static final WasInstance FLAKY = was("was03", "TFLAKY", FlakyContextFactory.class);
    private static List<WasInstance> saved;

    /** The naming service of WAS was03: fails while failures remain, else the in-memory JNDI. */
    public static class FlakyContextFactory implements InitialContextFactory {
        /**
         * Static, and set by each test before use; every getInitialContext call decrements
         * failures.
         */
        static int failures;
        static int calls;

        public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
            calls++;
            // With failures at 1, the first call throws and leaves 0, and the second call returns
            // a context.
            if (failures-- > 0) {
                throw new NamingException("naming service down");
            }
            return new MemoryContextFactory().getInitialContext(env);
        }
    }

    /** The facade of the 'remote' WAS was02. */
    public static class RemoteFacade {
        /**
         * Answers any service with "was02:" plus the txId, so the result shows which facade ran.
         */
        public IDataSet invokeByRequired(String txId, IValueObject in, IOnlineContext ctx) {
            DataSet out = new DataSet();
            out.putField("was", "was02:" + txId);
            return out;
        }
    }

    /**
     * Builds an instance whose naming URL is in-memory and built from the id, with fixed login
     * values.
     */
    static WasInstance was(String id, String applicationNames, Class<?> factory) {
        WasInstance w = new WasInstance();
        w.setWasInstanceId(id);
        w.setApplicationNames(applicationNames);
        w.setNamingContextFactoryClass(factory.getName());
        w.setNamingContextUrl("memory://" + id);
        w.setNamingContextPrincipal("app");
        w.setNamingContextCredential("secret");
        return w;
    }

    @BeforeClass
    public static void setWasInstances() {
        TestApp.EJB_CONTEXT.endTransaction(); // the facade is deployed
        // Kept so that restoreWasInstances can put the manager's own list back.
        saved = WAS_MANAGER.getAllWasInstances();
        WAS_MANAGER.setWasInstances(Arrays.asList(REMOTE, FLAKY, was("test01", "TOWN.*", MemoryContextFactory.class)));
    }

    @AfterClass
    public static void restoreWasInstances() {
        WAS_MANAGER.setWasInstances(saved);
    }

    @Test
    public void serviceRoutedToWasByApplicationName() throws Exception {
        assertSame(REMOTE, BizServiceLocator.getTargetWasInstance("TREM1"));
        // TOWN1 matches test01 yet gives null, as does TPROBE_P, which matches no pattern.
        assertNull(BizServiceLocator.getTargetWasInstance("TOWN1"));
        assertNull(BizServiceLocator.getTargetWasInstance("TPROBE_P"));
        InitialContext ic = new InitialContext();
        Object facade = ic.lookup(REMOTE_NAME);
        // The facade is rebound for this call only and restored in finally, because later tests
        // use the same binding.
        ic.rebind(REMOTE_NAME, new RemoteFacade());
        try {
            // TREM1 routes to was02, whose naming context finds RemoteFacade under the facade
            // name.
            IDataSet out = BizServiceSyncCaller.callService("TREM1", new DataSet(), TestApp.newContext("TPROBE_P"), false, false);
            assertEquals("was02:TREM1", out.getField("was"));
        } finally {
            ic.rebind(REMOTE_NAME, facade);
        }
    }

    @Test
    public void facadeLookupRetriedOnce() throws Exception {
        FlakyContextFactory.failures = 1;
        FlakyContextFactory.calls = 0;
        // One failure and one retry: the facade is found on the second attempt, and the factory is
        // called twice.
        assertSame(new InitialContext().lookup(REMOTE_NAME), BizServiceLocator.createFacadeObject("TFLAKY"));
        assertEquals(2, FlakyContextFactory.calls);

        // Clears the context held for was03 so that both attempts below reach FlakyContextFactory.
        BizServiceLocator.clearInitialContext(FLAKY);
        FlakyContextFactory.failures = 2;
        FlakyContextFactory.calls = 0;
        // Two failures use up the single retry, and the error names the WAS id.
        RuntimeException e = assertThrows(RuntimeException.class, () -> BizServiceLocator.createFacadeObject("TFLAKY"));
        assertEquals("Can not lookup Facade of WAS[was03]", e.getMessage());
        assertEquals(2, FlakyContextFactory.calls);
    }

    /**
     * Any method call throws, so the proxy is only compared by identity.
     */
    static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            throw new UnsupportedOperationException(m.getName());
        });
    }

    /**
     * Returns the message id of the SystemRuntimeException the call must throw.
     */
    static String code(ThrowingRunnable call) {
        return assertThrows(SystemRuntimeException.class, call).getMessageId();
    }

    @Test
    public void connectionFactoriesFromJndi() throws Exception {
        InitialContext ic = new InitialContext();
        Object cf = proxy(ConnectionFactory.class);
        Object xa = proxy(XAConnectionFactory.class);
        ic.rebind("test/jms/cf", cf);
        ic.rebind("test/jms/xacf", xa);
        // With a null type name, the bound object is returned as it is.
        assertSame(cf, BizServiceLocator.getConnectionFactory(ic, "test/jms/cf", null));
        assertSame(xa, BizServiceLocator.getXAConnectionFactory(ic, "test/jms/xacf", XAConnectionFactory.class.getName()));
        // A name with no binding gives SKFS1032.
        assertEquals("SKFS1032", code(() -> BizServiceLocator.getConnectionFactory(ic, "test/jms/none", null)));
        // A type name that names no class gives SKFS1033.
        assertEquals("SKFS1033", code(() -> BizServiceLocator.getXAConnectionFactory(ic, "test/jms/xacf", "no.such.Factory")));
        // The bound object implements only XAConnectionFactory, so asking for a ConnectionFactory
        // gives SKFS1034 even with an empty type name.
        assertEquals("SKFS1034", code(() -> BizServiceLocator.getConnectionFactory(ic, "test/jms/xacf", "")));
        assertEquals("SKFS1034", code(() -> BizServiceLocator.getXAConnectionFactory(ic, "test/jms/cf", null)));
    }

    @Test
    public void checkRollbackOnlyInService() {
        IDataSet out = TestApp.probe("TPROBE_N", (ProbeNormalUnit u, IDataSet in, IOnlineContext ctx) -> {
            // Passes while the transaction is not marked.
            BizServiceLocator.checkRollbackOnly(ctx);
            // Marks the container transaction, so the next check throws RollbackException.
            TestApp.EJB_CONTEXT.setRollbackOnly();
            DataSet r = new DataSet();
            // The message goes back in the result because this assertion runs inside the service.
            r.putField("marked", assertThrows(RollbackException.class, () -> BizServiceLocator.checkRollbackOnly(ctx)).getMessage());
            return r;
        });
        assertEquals("This transaction is marked rollback only.", out.getField("marked"));
    }
}
