/*
 * Sends System.out into a buffer for one "TDBLOG" call that runs a select and a count, then checks
 * the captured log. The select is expected as one line with its parameter filled into the SQL. The
 * count is expected to log only its start marker.
 */
package brariza.framework.coreext.pojo.biz.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.biz.ProbeNormalUnit;
import brariza.framework.coreext.pojo.biz.TestApp;

/** SQL log through "nc.core.IContextedSqlLog" (test-db.xml: single line, skips ".*\.count" for fwkId test01); brariza.dev.TDBLOG is at DEBUG. */
public class SqlLogTest {

    @Test
    public void selectLogsSqlWithParametersButNotSkippedStatement() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The autoflushing PrintStream takes whatever the logger writes to the console while the
        // call runs.
        System.setOut(new PrintStream(buf, true));
        try {
            TestApp.probe("TDBLOG", (ProbeNormalUnit u, IDataSet in, IOnlineContext ctx) -> {
                u.dbSelect("ProbeDataUnit.selectById", 2, ctx);
                u.dbSelectObject("ProbeDataUnit.count", 2, ctx);
                return new DataSet();
            });
        } finally {
            // Restored in finally, so a failing call does not leave later tests writing into buf.
            System.setOut(stdout);
        }
        String log = buf.toString();
        // The parameter 2 appears in place of the placeholder, and the whole statement sits on one
        // line.
        assertTrue(log, log.contains("[SQL-ProbeDataUnit.selectById] SELECT NAME, QTY FROM ITEM WHERE ID = 2\n"));
        assertTrue(log, log.contains("SQL-START-ProbeDataUnit.count"));
        // The skipped statement still logs its start marker, but never its SQL text.
        assertFalse(log, log.contains("COUNT(*)"));
    }
}
