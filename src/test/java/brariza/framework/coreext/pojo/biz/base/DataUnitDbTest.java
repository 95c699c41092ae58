/*
 * Runs lambdas inside a "TDB" service call against H2 and collects each database call's result
 * into a DataSet, which the test then checks. The helpers work as a set: db runs one probe,
 * refusal turns an escaping BaseRuntimeException into its message id, item builds the insert
 * parameters, and name reads NAME from a record set. The tests cover plain, paged, resolved and
 * second-database selects, CSV export and a procedure, then inserts, updates and deletes,
 * batch-mode flushing, and the calls the unit refuses. Write tests remove the rows they add so the
 * three starting rows stay as they are.
 */
package brariza.framework.coreext.pojo.biz.base;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IRecord;
import brariza.framework.core.data.IRecordSet;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.file.UploadedFile;
import brariza.framework.core.file.UploadedFileUtils;
import brariza.framework.coreext.pojo.biz.Probe;
import brariza.framework.coreext.pojo.biz.ProbeDataUnit;
import brariza.framework.coreext.pojo.biz.TestApp;

/** DataUnit database access on H2: ITEM rows (1 apple 5, 2 pear 7, 3 plum 9) in the default DB, (1 sub 0) in test.Db's "SUB" DB. */
public class DataUnitDbTest {

    /**
     * All database calls in one lambda run inside the same "TDB" service call and share its
     * context ctx.
     */
    static IDataSet db(Probe<ProbeDataUnit> probe) {
        return TestApp.probe("TDB", probe);
    }

    /**
     * Returns null when the probe ends normally and the message id when a BaseRuntimeException
     * escapes; any other exception goes up to the test. DataUnitDbDisabledTest uses it too.
     */
    static String refusal(Probe<ProbeDataUnit> probe) {
        try {
            db(probe);
            return null;
        } catch (BaseRuntimeException e) {
            return e.getMessageId();
        }
    }

    static Map<String, Object> item(int id, String name) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", id);
        m.put("name", name);
        // qty is always 1 here, so a later read of QTY 3 shows that updateQty changed the row.
        m.put("qty", 1);
        return m;
    }

    /**
     * The record keys are the upper-case column names, as all the assertions read them.
     */
    static Object name(Object recordSet, int row) {
        return ((IRecordSet) recordSet).getRecord(row).get("NAME");
    }

    @Test
    public void selectsAndProcedure() throws Exception {
        IDataSet out = db((u, in, ctx) -> {
            DataSet r = new DataSet();
            r.putField("all", u.dbSelect("selectAll", null, ctx));
            // With three rows, these paging arguments leave a single record, plum, the third row.
            r.putField("page2", u.dbSelect("selectAll", null, 2, 2, ctx));
            // The resolver rewrites each record as it is read, so the second row comes back as
            // "#pear".
            r.putField("resolved", u.dbSelect("selectAll", null, rec -> rec.put("NAME", "#" + rec.get("NAME")), ctx));
            // The extra "SUB" argument sends the same statement to the second database, which
            // returns its one row.
            r.putField("sub", u.dbSelect("selectAll", null, "SUB", ctx));
            r.putField("single", u.dbSelectSingle("selectById", 2, ctx));
            // dbSelectObject returns one scalar value and not a record; for parameter 2 the test
            // expects 2.
            r.putField("count", u.dbSelectObject("count", 2, ctx));
            // Returns a file id, not rows, which UploadedFileUtils.getFile resolves below; ';' is
            // the field delimiter.
            r.putField("csv", u.dbSelectToCSVFile("selectAll", null, ';', ctx));
            r.putField("csvResolved", u.dbSelectToCSVFile("selectAll", null, ';', null, rec -> rec.put("NAME", "#" + rec.get("NAME")), ctx));
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("add", 1);
            // The procedure's output is a Map; with add 1 the expected total 22 equals the qty sum
            // 5 + 7 + 9 = 21 plus 1.
            r.putField("proc", u.dbExecuteProcedure("total", p, ctx));
            return r;
        });
        assertEquals(3, ((IRecordSet) out.getField("all")).getRecordCount());
        assertEquals(1, ((IRecordSet) out.getField("page2")).getRecordCount());
        assertEquals("plum", name(out.getField("page2"), 0));
        assertEquals("#pear", name(out.getField("resolved"), 1));
        assertEquals(1, ((IRecordSet) out.getField("sub")).getRecordCount());
        assertEquals("sub", name(out.getField("sub"), 0));
        assertEquals(7, ((IRecord) out.getField("single")).get("QTY"));
        assertEquals(2, out.getField("count"));
        assertEquals(22, ((Map<?, ?>) out.getField("proc")).get("total"));

        UploadedFile csv = UploadedFileUtils.getFile((String) out.getField("csv"), null);
        // The header is the column names, and lines end in \n; the bytes are read back as UTF-8.
        assertEquals("ID;NAME;QTY\n1;apple;5\n2;pear;7\n3;plum;9\n", new String(Files.readAllBytes(csv.getFile().toPath()), "UTF-8"));
        // The export files are deleted so that test runs leave no files behind.
        csv.getFile().delete();
        csv = UploadedFileUtils.getFile((String) out.getField("csvResolved"), null);
        assertEquals("ID;NAME;QTY\n1;#apple;5\n2;#pear;7\n3;#plum;9\n", new String(Files.readAllBytes(csv.getFile().toPath()), "UTF-8"));
        csv.getFile().delete();
    }

    @Test
    public void writes() {
        IDataSet out = db((u, in, ctx) -> {
            DataSet r = new DataSet();
            // The returned key is used below to read the same row back with selectById.
            Object pk = u.dbInsertAndReturnPK("insertSeq", item(0, "kiwi"), ctx);
            r.putField("ins", u.dbInsert("insert", item(10, "fig"), ctx));
            Map<String, Object> upd = new HashMap<String, Object>();
            upd.put("qty", 3);
            upd.put("from", 10);
            // The test expects two updated rows: fig (id 10) and the kiwi row, whose QTY then
            // reads 3.
            r.putField("upd", u.dbUpdate("updateQty", upd, ctx));
            r.putField("kiwi", u.dbSelectSingle("selectById", pk, ctx));
            // Deleting the two rows added here returns 2 and restores the table for the other
            // tests.
            r.putField("del", u.dbDelete("deleteFrom", 10, ctx));
            return r;
        });
        assertEquals(1, out.getField("ins"));
        assertEquals(2, out.getField("upd"));
        assertEquals("kiwi", ((IRecord) out.getField("kiwi")).get("NAME"));
        assertEquals(3, ((IRecord) out.getField("kiwi")).get("QTY"));
        assertEquals(2, out.getField("del"));
    }

    @Test
    public void batchFlushesEverySplitAndCounts() {
        IDataSet out = db((u, in, ctx) -> {
            DataSet r = new DataSet();
            // Split 2 sends the queue after every second addBatch. Ids 20 and 21 go out together,
            // 22 and 23 go out together, and 24 is sent when execute returns, for 5 in total.
            r.putField("total", u.dbExecuteBatch(u.new DbBatchModeExecutor(2) {
                protected void execute() {
                    for (int id = 20; id < 25; id++) {
                        addBatch("insert", item(id, "b"));
                        if (id == 22) {
                            // At id 22 only 20 and 21 have been flushed, because 22 waits in the
                            // queue, so the count reads 2.
                            r.putField("flushed", u.dbSelectObject("count", 20, ctx));
                        }
                    }
                    // getAddCount counts queued statements per statement id, as a long (5L).
                    r.putField("added", getAddCount("insert"));
                }
            }, ctx));
            // Five deleted rows show that the last, partial batch (id 24) was also flushed.
            r.putField("rows", u.dbDelete("deleteFrom", 20, ctx));
            return r;
        });
        assertEquals(2, out.getField("flushed"));
        assertEquals(5L, out.getField("added"));
        assertEquals(5L, out.getField("total"));
        assertEquals(5, out.getField("rows"));
    }

    @Test
    public void refusals() {
        // The select returns three rows, so asking for a single record is refused.
        assertEquals("SKFS4031", refusal((u, in, ctx) -> {
            u.dbSelectSingle("selectAll", null, ctx);
            return null;
        }));
        // Inside a batch executor a direct dbInsert is refused; writes must be queued with
        // addBatch.
        assertEquals("SKFS4063", refusal((u, in, ctx) -> {
            u.dbExecuteBatch(u.new DbBatchModeExecutor() {
                protected void execute() {
                    u.dbInsert("insert", item(30, "x"), ctx);
                }
            }, ctx);
            return null;
        }));
        // Starting a batch inside another batch gives the same refusal id.
        assertEquals("SKFS4063", refusal((u, in, ctx) -> {
            u.dbExecuteBatch(u.new DbBatchModeExecutor() {
                protected void execute() {
                    u.dbExecuteBatch(u.new DbBatchModeExecutor() {
                        protected void execute() {
                        }
                    }, ctx);
                }
            }, ctx);
            return null;
        }));
    }
}
