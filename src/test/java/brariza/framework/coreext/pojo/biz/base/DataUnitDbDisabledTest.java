package brariza.framework.coreext.pojo.biz.base;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Assume;
import org.junit.Test;

import brariza.framework.core.util.BaseUtils;

/**
 * Procedure and batch refused by configuration. The configuration is read once per JVM, so this runs
 * (and is skipped otherwise) in its own JVM with -Dbrariza.config=brariza-dbdisabled.properties.
 */
public class DataUnitDbDisabledTest {

    @Test
    public void procedureAndBatchRefusedWhenDisabled() {
        // Skipped rather than failed when this JVM was not started with the disabling
        // configuration.
        Assume.assumeTrue("true".equals(BaseUtils.getConfiguration("dataUnit.batchModeExecuteDisable")));
        assertEquals("SKFS4061", DataUnitDbTest.refusal((u, in, ctx) -> {
            u.dbExecuteProcedure("total", new HashMap<String, Object>(), ctx);
            return null;
        }));
        assertEquals("SKFS4062", DataUnitDbTest.refusal((u, in, ctx) -> {
            // An empty executor is refused too, so the refusal depends on configuration and not on
            // what the batch does.
            u.dbExecuteBatch(u.new DbBatchModeExecutor() {
                protected void execute() {
                }
            }, ctx);
            return null;
        }));
    }
}
