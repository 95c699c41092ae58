/*
 * Calls TFLT_* services through the facade and checks the order of fixture calls in FltUnit.CALLS
 * and the fields each hook received through FltUnit.IN. Each test covers one filter kind:
 * pre/post, attribute-based, notification, transaction control, delegation, and the long-running
 * listener. The last test covers the filter-mapping managers, one configured by regex and one read
 * from the TX_FILTER_MAPPING table through a cache. Tests that change the shared component
 * metadata or the table put them back in finally, so test order does not matter.
 */
package brariza.framework.coreext.pojo.filter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

import brariza.framework.core.cache.ICacheManager;
import brariza.framework.core.component.internal.ComponentMetaData;
import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.OnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.data.Transaction;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.notification.INotificationConfig;
import brariza.framework.core.notification.INotificationConfigManager;
import brariza.framework.core.service.filter.IServiceFilterManager;
import brariza.framework.core.service.filter.ServiceFilterException;
import brariza.framework.core.service.txprofile.ITxProfile;
import brariza.framework.coreext.pojo.biz.TestApp;
import brariza.framework.coreext.pojo.filter.internal.DynamicMappingServiceFilterMetadataCacheDataViewer;

/**
 * The filters and the long-running listener of test-filters.xml, through TFLT_* service calls on the facade;
 * the filter-mapping managers.
 */
public class ServiceFilterTest {

    /**
     * The same list object as FltUnit.CALLS, so clearing it empties what the fixture writes.
     */
    static final List<String> CALLS = FltUnit.CALLS;

    /**
     * Runs before each test and is also called within a test to keep each scenario's calls apart.
     */
    @Before
    public void clear() {
        CALLS.clear();
        FltUnit.IN.clear();
    }

    static IDataSet req(String field, Object value) {
        IDataSet in = new DataSet();
        in.putField(field, value);
        return in;
    }

    /** A field of what the fixture method received. */
    static Object got(String method, String field) {
        // Throws NullPointerException when the method was never called, since IN.get then returns
        // null.
        return FltUnit.IN.get(method).getField(field);
    }

    /** A non-main (link) or deferred context. */
    static IOnlineContext sub(String txId, boolean deferred) {
        // A normal context is built only to copy its user, runtime, channel and terminal; the new
        // Transaction carries the deferred flag.
        IOnlineContext m = TestApp.newContext(txId);
        return new OnlineContext(new Transaction("R0", txId, deferred, new Date(), false, false), m.getUserInfo(), m.getRuntimeContext(),
            m.getChannel(), m.getTerminal());
    }

    @Test
    public void prePostProcessor() {
        IDataSet in = req("k", "v");
        IDataSet out = TestApp.call("TFLT_PP", in);
        assertEquals(asList("pre", "svc", "post"), CALLS);
        assertSame(in, FltUnit.IN.get("pre"));
        // post gets the very response object the service returned, not a copy.
        assertSame(out, FltUnit.IN.get("post"));

        clear(); // deferred switch on
        TestApp.call("TFLT_PP", req("k", "v"), sub("TFLT_PP", true));
        assertEquals(asList("pre", "svc", "post"), CALLS);
        clear(); // link switch off
        TestApp.call("TFLT_PP", req("k", "v"), sub("TFLT_PP", false));
        assertEquals(asList("svc"), CALLS);
        clear(); // no post-processing of a status-0 response
        // With "st0" the service returns STATUS_FAIL, and post is then not called.
        assertEquals(ResultMessage.STATUS_FAIL, TestApp.call("TFLT_PP", req("st0", "y")).getResultMessage().getStatus());
        assertEquals(asList("pre", "svc"), CALLS);
    }

    @Test
    public void attributeBasedPrePostProcessor() throws Exception {
        TestApp.call("TFLT_AT", req("k", "v"));
        assertEquals(asList("pre2", "pre", "svc", "post"), CALLS); // PREV_FILTER_2 before prev_filter_17

        clear();
        TestApp.call("TFLT_AT", req("st0", "y"));
        assertEquals(asList("pre2", "pre", "svc"), CALLS);

        clear();
        try { // an unknown service matched by the mapping fails before any filter
            TestApp.call("TFLT_ATNOPE", req("k", "v"));
            fail();
        } catch (BaseRuntimeException e) {
            // The lookup fails before pre2 runs, so no fixture method is recorded.
            assertEquals("SKFS4057", e.getMessageId());
            assertEquals(asList(), CALLS);
        }

        ComponentMetaData meta = (ComponentMetaData) ComponentRegistry.lookup("test.Flt");
        // attrs is the component's live Properties, so removing a key changes the metadata in
        // place.
        Properties attrs = meta.getAttributeAll();
        try {
            attrs.remove("prev_filter_17");
            clear(); // attributes are read again only when the metadata is newer
            TestApp.call("TFLT_AT", req("k", "v"));
            assertEquals(asList("pre2", "pre", "svc", "post"), CALLS);
            // A newer loaded time makes the filter read the attributes again; without
            // prev_filter_17, pre no longer runs.
            meta.setLoadedTimeMillis(meta.getLoadedTimeMillis() + 1);
            clear();
            TestApp.call("TFLT_AT", req("k", "v"));
            assertEquals(asList("pre2", "svc", "post"), CALLS);

            clear(); // a reload while another call is inside the service keeps that call's post-processing
            Thread slow = new Thread(() -> TestApp.call("TFLT_AT", req("sleep", 500)));
            slow.start();
            // Waits until the slow call is inside the service, so the reload falls in the middle
            // of that call.
            while (!CALLS.contains("svc")) {
                Thread.sleep(5);
            }
            meta.setLoadedTimeMillis(meta.getLoadedTimeMillis() + 1);
            TestApp.call("TFLT_AT", req("k", "v"));
            slow.join();
            // Two posts: one from the slow call, whose post-processing outlived the reload, and
            // one from the new call.
            assertEquals(2, Collections.frequency(CALLS, "post"));
        } finally {
            // Puts the attribute back and bumps the time so that later tests read the full mapping
            // again.
            attrs.setProperty("prev_filter_17", "pre");
            meta.setLoadedTimeMillis(meta.getLoadedTimeMillis() + 1);
        }
    }

    @Test
    public void notificationProcessor() throws Exception {
        TestApp.call("TFLT_NT", req("k", "v"));
        assertEquals(asList("svc", "alert"), CALLS);
        // A successful call notifies "ops"; a failing call notifies "dev", as checked below.
        assertEquals(asList("ops"), ((INotificationConfig) got("alert", "notificationConfig")).getReceivers());
        assertNull(got("alert", "throwable"));

        clear();
        try {
            TestApp.call("TFLT_NT", req("fail", "svc"));
            fail();
        } catch (BaseRuntimeException e) {
            assertEquals(asList("svc", "alert"), CALLS);
            assertEquals(asList("dev"), ((INotificationConfig) got("alert", "notificationConfig")).getReceivers());
            // The alert receives the service's own exception, which is the cause of the one thrown
            // to the caller.
            assertSame(e.getCause(), got("alert", "throwable"));
        }

        DefaultNotificatonProcessor undeployed = new DefaultNotificatonProcessor(); // its notification component is not deployed
        undeployed.setNotificationConfigManager((INotificationConfigManager) ComponentRegistry.lookup("nc.core.NotificationConfigManager"));
        undeployed.setComponentFqId("test.Nope");
        undeployed.setMethodName("alert");
        // init with a component that is not deployed still gives a filter whose doFilter can be
        // called.
        undeployed.init();
        IDataSet out = new DataSet(); // a failing notification keeps the response, or the service's exception
        // The lambda plays the rest of the chain; its response comes back unchanged.
        assertSame(out, undeployed.doFilter(req("k", "v"), TestApp.newContext("TFLT_NT"), (r, c) -> out));
        IllegalStateException svc = new IllegalStateException("svc");
        try {
            undeployed.doFilter(req("k", "v"), TestApp.newContext("TFLT_NT"), (r, c) -> {
                throw svc;
            });
            fail();
        } catch (IllegalStateException e) {
            assertSame(svc, e);
        }
    }

    @Test
    public void transactionControlProcessor() {
        IDataSet in = req("k", "v");
        TestApp.call("TFLT_TC", in);
        assertEquals(asList("tc", "svc"), CALLS);
        // tc receives the transaction profile, the request and the passing flag as fields of its
        // input.
        assertEquals("10", ((ITxProfile) got("tc", "__txprofile__")).getProperties().getProperty("limit"));
        assertSame(in, got("tc", "__requestData__"));
        assertEquals("true", got("tc", "__passingIfNotFound__"));

        clear();
        TestApp.call("TFLT_TC2", in);
        assertEquals(asList("tc", "svc"), CALLS);
        // TFLT_TC2 has no profile, so the field is null, but tc still runs before the service.
        assertNull(got("tc", "__txprofile__"));
    }

    @Test
    public void delegationFilter() {
        IDataSet in = req("k", "v");
        IDataSet out = TestApp.call("TFLT_DL", in);
        assertEquals(asList("pre", "svc", "post"), CALLS);
        // The delegation filter wraps the request under requestDataSet and the response under
        // responseDataSet.
        assertSame(in, got("pre", "requestDataSet"));
        assertSame(out, got("post", "responseDataSet"));

        clear();
        try {
            TestApp.call("TFLT_DL", req("fail", "svc"));
            fail();
        } catch (BaseRuntimeException e) {
            assertEquals(asList("pre", "svc", "err"), CALLS);
            // The service's IllegalStateException reaches the caller wrapped as SKFS1048, and its
            // cause is what err received.
            assertEquals("SKFS1048", e.getMessageId());
            assertSame(e.getCause(), got("err", "throwable"));
        }

        try { // a failing error-post, not ignored, replaces the service's exception
            // Both svc and err fail; CALLS is not cleared here because it is not checked.
            TestApp.call("TFLT_DL", req("fail", "svc,err"));
            fail();
        } catch (ServiceFilterException e) {
            assertEquals("SKFS4043", e.getMessageId());
            // getOriginalThrowable still holds the service's exception under the filter's own one.
            assertEquals("svc", e.getOriginalThrowable().getMessage());
        }
    }

    @Test
    public void longRunningNotificationProcessor() throws Exception {
        TestApp.call("TFLT_LR", req("sleep", 800)); // threshold 400 ms, checked every 50 ms
        // Polls for up to 2 s, because the alert comes from the listener's own checks.
        for (long end = System.currentTimeMillis() + 2000; !CALLS.contains("alert") && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        // At 800 ms the call stays past the 400 ms threshold over several checks, yet only one
        // alert is recorded.
        assertEquals(asList("svc", "alert"), CALLS); // reported once
        assertEquals(asList("oncall"), ((INotificationConfig) got("alert", "notificationConfig")).getReceivers());
    }

    @Test
    public void filterMappingManagers() throws Exception {
        IServiceFilterManager list = (IServiceFilterManager) ComponentRegistry.lookup("nc.coreext.ServiceFilterManager");
        assertNotNull(list.getFilterChain("TFLT_TC2"));
        // TFLT_TC3 gets no chain, although its name starts with TFLT_TC2.
        assertNull(list.getFilterChain("TFLT_TC3")); // the regex matches the whole txId

        IServiceFilterManager db = (IServiceFilterManager) ComponentRegistry.lookup("flt.dbFilterManager");
        ICacheManager caches = (ICacheManager) ComponentRegistry.lookup("nc.core.CacheManager");
        try (Connection c = ((DataSource) ComponentRegistry.lookup("nc.db.DataSource")).getConnection(); Statement st = c.createStatement()) {
            try {
                // F1 adds the filter bean "flt.tc" by id alone.
                st.executeUpdate("INSERT INTO TX_FILTER_MAPPING (FILTER_ID, APP_REGEX, FILTER_BEAN_ID) VALUES ('F1', 'TFLT_DL', 'flt.tc')");
                // F2 adds pre and an error-post err whose failure is ignored ('Y').
                st.executeUpdate("INSERT INTO TX_FILTER_MAPPING (FILTER_ID, FILTER_DESC, APP_REGEX, PREV_COMPONENT_ID, PREV_METHOD_ID,"
                    + " ERR_POST_COMPONENT_ID, ERR_POST_METHOD_ID, ERR_POST_FAIL_IG_YN) VALUES ('F2', 'dl', 'TFLT_DL', 'test.Flt', 'pre', 'test.Flt', 'err', 'Y')");
                st.executeUpdate("INSERT INTO TX_FILTER_MAPPING (FILTER_ID, APP_REGEX, MAIN_YN, PREV_COMPONENT_ID, PREV_METHOD_ID)"
                    + " VALUES ('F3', 'TFLT_DL', 'N', 'test.Flt', 'pre')"); // no switch on: not added
                // Rows inserted after the cache was filled are not seen until the cache is
                // cleared.
                assertNull(db.getFilterChain("TFLT_DL")); // read again when the cache is cleared
                caches.clearCache("txFilterMapping");
                try {
                    // The chain runs straight from the manager and ends in the service, as the
                    // recorded "svc" shows.
                    db.getFilterChain("TFLT_DL").doFilter(req("fail", "svc,err"), TestApp.newContext("TFLT_DL"));
                    fail();
                } catch (IllegalStateException e) { // the failing error-post is ignored
                    assertEquals("svc", e.getMessage());
                }
                // F1's tc runs first, then F2's pre and err; F3 adds nothing.
                assertEquals(asList("tc", "pre", "svc", "err"), CALLS);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new DynamicMappingServiceFilterMetadataCacheDataViewer().writeData(caches.getCache("txFilterMapping"), out);
                String[] lines = out.toString("UTF-8").split("\n");
                // Three lines for two mappings; the third is F2, with fields separated by tabs,
                // empty for unset columns, and 'Y' written as true.
                assertEquals(3, lines.length);
                assertEquals("F2\tdl\tTFLT_DL\t\ttrue\tfalse\tfalse\ttest.Flt\tpre\t\t\ttest.Flt\terr\ttrue", lines[2]);
            } finally {
                // Deletes every row and clears the cache so that later lookups find no mapping.
                st.executeUpdate("DELETE FROM TX_FILTER_MAPPING");
                caches.clearCache("txFilterMapping");
            }
        }
        // With the table empty and the cache cleared, TFLT_DL again gets no chain.
        assertNull(db.getFilterChain("TFLT_DL"));
    }
}
