/*
 * Tests the static helpers of BizServiceHelper on a fresh context. It checks the two dummy-return
 * flags, read either from the context or from its attribute map. It also checks parseResponseData,
 * which returns an OK response as it is and rethrows the exception of a failed one. When asked,
 * parseResponseData returns the DataSet of a manager approval instead of throwing.
 */
package brariza.framework.coreext.pojo.biz.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.coreext.pojo.biz.TestApp;
import brariza.framework.coreext.pojo.biz.exception.ManagerApprovalRequiredException;

public class BizServiceHelperTest {

    private final IOnlineContext ctx = TestApp.newContext("THELP");

    /**
     * Builds a failed response whose result message holds message id MSG001, one parameter and t
     * as its exception.
     */
    private static DataSet failed(Throwable t) {
        DataSet ds = new DataSet();
        ds.setResultMessage(new ResultMessage(ResultMessage.STATUS_FAIL, "MSG001", new String[] { "p" }, t));
        return ds;
    }

    /** Dummy-return flags, read from the context and from a header map. */
    @Test
    public void dummyReturnFlags() {
        // Both flags read false on a context where they were never set.
        assertFalse(BizServiceHelper.isDummyReturn(ctx));
        assertFalse(BizServiceHelper.isDummyReturnReleaseOnFail(ctx));
        BizServiceHelper.setDummyReturn(ctx, true);
        BizServiceHelper.setDummyReturnReleaseOnFail(ctx, true);
        assertTrue(BizServiceHelper.isDummyReturn(ctx));
        // A flag set through the context is also seen through the map from getAttributesAll.
        assertTrue(BizServiceHelper.isDummyReturn(ctx.getAttributesAll()));
        assertTrue(BizServiceHelper.isDummyReturnReleaseOnFail(ctx.getAttributesAll()));
        BizServiceHelper.setDummyReturn(ctx, false);
        BizServiceHelper.setDummyReturnReleaseOnFail(ctx, false);
        assertFalse(BizServiceHelper.isDummyReturn(ctx.getAttributesAll()));
        assertFalse(BizServiceHelper.isDummyReturnReleaseOnFail(ctx));
    }

    /** OK passes, status 0 rethrown (framework exception as is, other wrapped), manager approval passed back. */
    @Test
    public void parseResponseData() {
        DataSet ok = new DataSet();
        ok.setOkResultMessage("OK0001", null);
        // An OK response comes back as the same object, and null comes back as null.
        assertSame(ok, BizServiceHelper.parseResponseData(ok, false, ctx));
        assertNull(BizServiceHelper.parseResponseData(null, false, ctx));

        SystemRuntimeException sys = new SystemRuntimeException("SKFS0001");
        try {
            // A SystemRuntimeException in the response is rethrown as the same object.
            BizServiceHelper.parseResponseData(failed(sys), true, ctx);
            fail();
        } catch (SystemRuntimeException e) {
            assertSame(sys, e);
        }
        IllegalStateException other = new IllegalStateException();
        try {
            // Any other throwable is wrapped in a BizRuntimeException carrying the response's
            // message id, with the throwable as cause.
            BizServiceHelper.parseResponseData(failed(other), true, ctx);
            fail();
        } catch (BizRuntimeException e) {
            assertEquals("MSG001", e.getMessageId());
            assertSame(other, e.getCause());
        }

        DataSet approval = new DataSet();
        // The approval exception is found even when it is only the cause of another exception.
        RuntimeException wrapped = new RuntimeException(new ManagerApprovalRequiredException(approval));
        DataSet res = failed(wrapped);
        assertTrue(BizServiceHelper.isManagerApprovalRequiredException(res.getResultMessage()));
        assertFalse(BizServiceHelper.isManagerApprovalRequiredException(failed(other).getResultMessage()));
        // With true, the approval's DataSet replaces the response.
        assertSame(approval, BizServiceHelper.parseResponseData(res, true, ctx));
        DataSet noData = failed(new ManagerApprovalRequiredException(null));
        // An approval without a DataSet leaves the response itself as the result.
        assertSame(noData, BizServiceHelper.parseResponseData(noData, true, ctx));
        try {
            // With false, the approval is treated like any other failure and wrapped, with the
            // outer exception as cause.
            BizServiceHelper.parseResponseData(res, false, ctx);
            fail();
        } catch (BizRuntimeException e) {
            assertSame(wrapped, e.getCause());
        }
        try {
            BizServiceHelper.throwManagerApprovalRequiredException(approval);
            fail();
        } catch (ManagerApprovalRequiredException e) {
            assertSame(approval, e.getDataSet());
        }
    }
}
