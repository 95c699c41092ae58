/*
 * Checks the id layouts made by DefaultIdentityResolver(2, 1). Global ids carry a five-digit
 * sequence that runs 1, 2 and then wraps to 0. Async keys carry a two-digit sequence that wraps
 * after 01, and the file path derived from a key is also checked.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.biz.TestApp;

public class DefaultIdentityResolverTest {

    /** Id layouts, sequences wrapping to 0 past their maximum, file path of an async key. */
    @Test
    public void identities() {
        DefaultIdentityResolver r = new DefaultIdentityResolver(2, 1);
        IOnlineContext ctx = TestApp.newContext("TIDENT");
        String req = ctx.getTransaction().getRequestId();
        String[] seq = { "00001", "00002", "00000" };
        for (String s : seq) {
            String id = r.newGlobalId(ctx);
            // Only the five-digit sequence part changes from call to call; the rest must keep the
            // fixed layout of the pattern.
            assertTrue(id, id.matches("\\d{8}Ftest01X\\d{9}" + s + "000"));
        }
        String key = r.newAsyncKey(ctx, "TTARGET");
        assertTrue(key, key.matches("\\d{17}01_test01_TIDENT_TTARGET_" + req));
        // The second async key's sequence has wrapped to 00 at offset 17.
        assertTrue(r.newAsyncKey(ctx, "T").startsWith("00_", 17));
        // The path is the key's first 8 characters split 4/2/2 into directories, followed by the
        // whole key.
        assertEquals(key.substring(0, 4) + "/" + key.substring(4, 6) + "/" + key.substring(6, 8) + "/" + key,
            r.getFilePathByAsyncKey(key));
    }
}
