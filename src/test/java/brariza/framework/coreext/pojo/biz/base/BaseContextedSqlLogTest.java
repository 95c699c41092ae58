/*
 * Tests the SQL log, which reads its logger, statement id and online context from a context map
 * set around each statement. A Log proxy captures the output. The test turns on the enabled and
 * single-line flags step by step, checking parameter substitution, skip patterns and the line
 * format.
 */
package brariza.framework.coreext.pojo.biz.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.junit.Test;

import brariza.framework.coreext.pojo.biz.TestApp;

public class BaseContextedSqlLogTest {

    private final List<String> lines = new ArrayList<String>();

    /**
     * Each is... method answers true, so every level counts as enabled, and each debug message is
     * kept in lines.
     */
    private final Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class }, (p, m, a) -> {
        if (m.getName().equals("debug"))
            lines.add(a[0].toString());
        return m.getName().startsWith("is") ? Boolean.TRUE : null;
    });

    /** The context the DB resolver sets around one statement (prepareSqlLog, then releaseSqlLog). */
    private void run(BaseContextedSqlLog sqlLog, String statement) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put(BaseContextedSqlLog.CONTEXT_KEY_LOGGER, log);
        context.put(BaseContextedSqlLog.CONTEXT_KEY_STATEMENT, statement);
        context.put(BaseContextedSqlLog.CONTEXT_KEY_ONLINECTX, TestApp.newContext("TSQL"));
        // Set before logSql and cleared after it, as around one statement.
        sqlLog.setContext(context);
        Map<Integer, Object> params = new HashMap<Integer, Object>();
        params.put(1, "x'y");
        params.put(2, 5);
        // The quoted '?' is not a placeholder, so parameter 2 fills the third ?, and the quote in
        // x'y is doubled.
        sqlLog.logSql("select *\n  from T\n where a = ? and b = '?' and c = ?", params);
        sqlLog.setContext(null);
    }

    /** Parameters filled in, single line or as written, skip patterns of this fwkId only, off unless enabled. */
    @Test
    public void logSql() {
        BaseContextedSqlLog sqlLog = new BaseContextedSqlLog();
        Map<String, List<String>> skip = new HashMap<String, List<String>>();
        skip.put("test01", Arrays.asList("skip\\..*"));
        skip.put("other", Arrays.asList("ns\\..*"));
        sqlLog.setSkipStatementsMap(skip);
        run(sqlLog, "ns.select");
        // Logging is off until setEnabled(true), so nothing is captured.
        assertTrue(lines.isEmpty());

        sqlLog.setEnabled(true);
        sqlLog.setSingleLine(true);
        run(sqlLog, "ns.select");
        sqlLog.setContext(Map.of(BaseContextedSqlLog.CONTEXT_KEY_LOGGER, log, BaseContextedSqlLog.CONTEXT_KEY_STATEMENT, "ns.select"));
        // run replaces the context set just above, so the statement is skip.select. It matches the
        // pattern under test01 and is skipped, while the ns pattern belongs to other and did not
        // stop ns.select.
        run(sqlLog, "skip.select"); // not logged under the statement set before it
        assertEquals(1, lines.size());
        // The prefix holds the level, transaction id, request id and statement id; newlines and
        // indentation collapse to single spaces.
        assertTrue(lines.get(0), lines.get(0).matches("\\[D\\]\\[TSQL\\]\\[REQ\\d+\\]\\[SQL-ns.select\\] "
            + "select \\* from T where a = 'x''y' and b = '\\?' and c = 5"));

        sqlLog.setSingleLine(false);
        run(sqlLog, "ns.select");
        // With single line off, the statement keeps its line breaks and indentation.
        assertTrue(lines.get(1).endsWith("select *\n  from T\n where a = 'x''y' and b = '?' and c = 5"));
    }
}
