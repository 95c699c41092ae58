/*
 * Checks CSVWriteRowHandler on two records: a header line from the first row's keys, a resolver
 * applied before each write, quoting of a value that holds the delimiter and quotes, a null
 * written as an empty field, and the header, record and result counts.
 */
package brariza.framework.integration.ibatis;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import brariza.framework.core.data.Record;

public class CSVWriteRowHandlerTest {

    private static Record row(Object id, Object name) {
        Record r = new Record();
        r.put("ID", id);
        r.put("NAME", name);
        return r;
    }

    /** Header line from the first row, then one delimited line per row (quoted when needed), resolver applied, counts. */
    @Test
    public void writesHeaderAndRows() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVWriteRowHandler h = new CSVWriteRowHandler(out);
        // No header is counted before the first row.
        assertEquals(0, h.getHeaderCount());
        h.setDataDelimiter('|');
        h.setRecordResolver(r -> r.put("NAME", r.get("NAME") == null ? null : r.get("NAME") + "!"));
        h.handleRow(row(1, "a|\"b\""));
        h.handleRow(row(2, null));
        // The resolver's "!" is added before quoting, so a|"b"! becomes "a|""b""!", and the null
        // NAME stays empty.
        assertEquals("ID|NAME\n1|\"a|\"\"b\"\"!\"\n2|\n", out.toString("UTF-8"));
        assertEquals(2, h.getHeaderCount());
        assertEquals(2, h.getRecordCount());
        // getResult equals the record count, 2.
        assertEquals(2, h.getResult());
    }
}
