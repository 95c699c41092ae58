/*
 * Tests calls between business units: a process unit calling the shared component test.ProbeShared
 * in four transaction modes, the refusals for such calls, unit lookups, rules set on a
 * DefaultBizComponentResolver, dummy returns, and the beans the resolver factory holds. Requests
 * carry a "probe" lambda for the called unit to run. ECHO answers "n@component;", so a
 * concatenated result shows which component answered each call and in what order. failure turns a
 * thrown exception into its message id or message, so checks can run after the probe returns.
 * withResolver swaps the factory's component resolver only for the length of one body.
 */
package brariza.framework.coreext.pojo.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.coreext.pojo.biz.base.BaseBizUnit;
import brariza.framework.coreext.pojo.biz.base.BizServiceHelper;
import brariza.framework.coreext.pojo.resolver.IBizComponentResolver;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;
import brariza.framework.coreext.pojo.resolver.impl.DefaultBizComponentResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultOnlineContextResolver;

public class ComponentCallTest {

    static final String SHARED = "test.ProbeShared";

    /** Answers "n@component;" for the request's field n. */
    static final Probe<BaseBizUnit> ECHO = (unit, in, ctx) -> {
        DataSet out = new DataSet();
        // The trailing ";" separates answers when several are concatenated.
        out.putField("v", in.getField("n") + "@" + unit.getComponentFqId() + ";");
        return out;
    };

    /**
     * Builds a request whose probe the called unit runs, with n as the value ECHO reports; n may
     * be null when the probe ignores it.
     */
    public static <U> DataSet req(Probe<U> probe, String n) {
        DataSet in = new DataSet();
        in.putField("probe", probe);
        in.putField("n", n);
        return in;
    }

    /** The message id (or message) of what the call throws, "none" if it returns. */
    public static String failure(Callable<?> call) {
        // A BaseRuntimeException gives its message id, e.g. "EBIZ01"; any other exception gives
        // its message, and a normal return gives "none".
        try {
            call.call();
            return "none";
        } catch (BaseRuntimeException e) {
            return e.getMessageId();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    static IDataSet ok(IDataSet out) {
        out.setOkResultMessage("OK0001", null);
        return out;
    }

    static void withResolver(IBizComponentResolver resolver, Runnable body) {
        // The factory instance is shared across tests, so the saved resolver is restored in
        // finally even when the body throws.
        ServiceResolverFactory factory = ServiceResolverFactory.getInstance();
        IBizComponentResolver saved = factory.getBizComponentResolver();
        factory.setBizComponentResolver(resolver);
        try {
            body.run();
        } finally {
            factory.setBizComponentResolver(saved);
        }
    }

    @Test
    public void processUnitCallsSharedComponentFourWays() {
        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            // The leading "" makes the chain a string concatenation; each mode's call is expected
            // to reach test.ProbeShared, giving D, N, R and S in call order.
            String v = "" + u.callSharedBizComponentByDirect(SHARED, "data", req(ECHO, "D"), ctx).getField("v")
                + u.callSharedBizComponentByRequiresNew(SHARED, "data", req(ECHO, "N"), ctx).getField("v")
                + u.callSharedBizComponentByRequired(SHARED, "function", req(ECHO, "R"), ctx).getField("v")
                + u.callSharedBizComponentByNotSupported(SHARED, "data", req(ECHO, "S"), ctx).getField("v");
            DataSet r = new DataSet();
            r.putField("v", v);
            // A BizRuntimeException thrown by the callee under RequiresNew reaches the caller with
            // its message id.
            r.putField("error", failure(() -> u.callSharedBizComponentByRequiresNew(SHARED, "data",
                req((BaseBizUnit d, IDataSet i, IOnlineContext c) -> { throw new BizRuntimeException("EBIZ01"); }, null), ctx)));
            return ok(r);
        });
        assertEquals("D@test.ProbeShared;N@test.ProbeShared;R@test.ProbeShared;S@test.ProbeShared;", out.getField("v"));
        assertEquals("EBIZ01", out.getField("error"));
    }

    @Test
    public void sharedCallRefusals() {
        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> ok(
            u.callSharedBizComponentByDirect(SHARED, "function", req((ProbeFunctionUnit f, IDataSet i, IOnlineContext c) -> {
                DataSet r = new DataSet();
                // Inside test.ProbeShared, a Direct call to the same component is refused, while
                // the Required call to it below is allowed.
                r.putField("same", failure(() -> f.callSharedBizComponentByDirect(SHARED, "data", req(ECHO, "D"), c)));
                r.putField("sameRequired", f.callSharedBizComponentByRequired(SHARED, "data", req(ECHO, "R"), c).getField("v"));
                // An unknown component fails with SKFS4056, and a component that is not shared is
                // refused with a message.
                r.putField("unknown", failure(() -> f.callSharedBizComponentByRequired("test.Nope", "data", req(ECHO, "U"), c)));
                r.putField("notShared", failure(() -> f.callSharedBizComponentByRequired("test.ProbeOnline", "normal", req(ECHO, "O"), c)));
                return r;
            }, null), ctx)));
        assertEquals("Unable to call the same Component[test.ProbeShared].", out.getField("same"));
        assertEquals("R@test.ProbeShared;", out.getField("sameRequired"));
        assertEquals("SKFS4056", out.getField("unknown"));
        assertEquals("You can only lookup SharedBizComponent.", out.getField("notShared"));
    }

    @Test
    public void lookupUnits() {
        DefaultBizComponentResolver forbid = new DefaultBizComponentResolver();
        // Forbids data unit lookups from process units; this only takes effect inside withResolver
        // below.
        forbid.setCallableDataUnitFromProcessUnit(false);
        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            FunctionUnit f = u.lookupFunctionUnit(ProbeFunctionUnit.class);
            DataSet r = new DataSet();
            // A second lookup must return the same instance; otherwise "not kept" is recorded.
            r.putField("function", f == u.lookupFunctionUnit(ProbeFunctionUnit.class) ? f.getComponentFqId() : "not kept");
            r.putField("data", u.lookupDataUnit(ProbeDataUnit.class).getComponentFqId());
            withResolver(forbid, () -> {
                // Under the forbidding resolver the process unit's lookup fails with SKFS4059, but
                // the function unit obtained earlier can still look up the data unit.
                r.putField("forbidden", failure(() -> u.lookupDataUnit(ProbeDataUnit.class)));
                r.putField("fromFunction", f.lookupDataUnit(ProbeDataUnit.class).getClass().getSimpleName());
            });
            return ok(r);
        });
        assertEquals("test.ProbeOnline", out.getField("function"));
        assertEquals("test.ProbeOnline", out.getField("data"));
        assertEquals("SKFS4059", out.getField("forbidden"));
        assertEquals("ProbeDataUnit", out.getField("fromFunction"));

        IDataSet n = TestApp.probe("TPROBE_N", (ProbeNormalUnit u, IDataSet in, IOnlineContext ctx) -> {
            DataSet r = new DataSet();
            // A normal unit may not look up its own unit class, but it may look up another unit.
            r.putField("own", failure(() -> u.lookupUnit(ProbeNormalUnit.class)));
            r.putField("other", u.lookupUnit(ProbeDataUnit.class).getClass().getSimpleName());
            return r;
        });
        assertEquals("You can only lookup unit other than current unit.", n.getField("own"));
        assertEquals("ProbeDataUnit", n.getField("other"));
    }

    @Test
    public void invocationRules() {
        DefaultBizComponentResolver rules = new DefaultBizComponentResolver();
        // Forbids shared data unit calls from another component and sets OK9999 as the default
        // success message id.
        rules.setCallableSharedDataUnitFromOtherComponent(false);
        rules.setDefaultOkResultMessageId("OK9999");
        withResolver(rules, () -> {
            IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
                DataSet r = new DataSet();
                r.putField("data", failure(() -> u.callSharedBizComponentByDirect(SHARED, "data", req(ECHO, "D"), ctx)));
                r.putField("function", u.callSharedBizComponentByDirect(SHARED, "function", req(ECHO, "F"), ctx).getField("v"));
                return r;
            });
            assertEquals("SKFS4060", out.getField("data"));
            assertEquals("F@test.ProbeShared;", out.getField("function"));
            // The probe returned no ResultMessage, so OK9999 is expected to be the message id
            // filled in from the rules.
            assertEquals("OK9999", out.getResultMessage().getMessageId());
        });

        // Outside withResolver, a response without a ResultMessage is rejected, and the reason is
        // carried as the cause's message.
        BizRuntimeException e = assertThrows(BizRuntimeException.class, () -> TestApp.probe("TPROBE_P", (u, in, ctx) -> new DataSet()));
        assertEquals("Response Data (IDataSet) must have a ResultMessage.", e.getCause().getMessage());

        IDataSet dummy = TestApp.probe("TPROBE_P", (u, in, ctx) -> {
            // A dummy return lets the empty response through with OK status and an empty message
            // id.
            BizServiceHelper.setDummyReturn(ctx, true);
            return new DataSet();
        });
        assertEquals(ResultMessage.STATUS_OK, dummy.getResultMessage().getStatus());
        assertEquals("", dummy.getResultMessage().getMessageId());

        // The context is created here so that its dummy flag can be checked after the failed call.
        IOnlineContext ctx = TestApp.newContext("TPROBE_P");
        assertThrows(BizRuntimeException.class, () -> TestApp.call("TPROBE_P", req((u, in, c) -> {
            BizServiceHelper.setDummyReturn(c, true);
            // With release-on-fail set, the failure is expected to clear the dummy flag, so
            // isDummyReturn is false afterwards.
            BizServiceHelper.setDummyReturnReleaseOnFail(c, true);
            throw new BizRuntimeException("EBIZ02");
        }, null), ctx));
        assertFalse(BizServiceHelper.isDummyReturn(ctx));
    }

    @Test
    public void resolverFactoryIsTheContextBean() {
        ServiceResolverFactory factory = ServiceResolverFactory.getInstance();
        // The singleton must be the registry's bean, and its batch resolver must be the bean
        // registered as test.batchResolver.
        assertSame(ComponentRegistry.lookup("nc.coreext.pojo.ServiceResolverFactory"), factory);
        assertSame(ComponentRegistry.lookup("test.batchResolver"), factory.getBatchResolver());
        assertTrue(factory.getOnlineContextResolver() instanceof DefaultOnlineContextResolver);
    }
}
