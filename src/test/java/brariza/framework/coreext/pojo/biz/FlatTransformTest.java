/*
 * Checks fixed-length layout conversion between DataSet fields and byte records. Each probe runs
 * inside a service through TestApp.probe, so that service's component layouts apply. Values are
 * written in UTF-8, left-aligned and space-padded to their byte width, and trimmed when read back.
 * The options keep the padding or accept input that ends early, and a layout or transaction id
 * unknown to the running service is refused.
 */
package brariza.framework.coreext.pojo.biz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.util.ByteArrayWrap;
import brariza.framework.coreext.pojo.data.DataSetTransformOption;

/** Layouts of test-transform.xml: io layout REC (name 8, id 3), TTRANSFORM in (acct 5, amt 4) and out (rc 2, msg 7). */
public class FlatTransformTest {

    /**
     * The service whose transaction in and out layouts are tested, and inside which most probes
     * run.
     */
    private static final String TX = "TTRANSFORM";

    /**
     * Takes name, value pairs; an odd count throws when the missing value is read.
     */
    private static DataSet fields(String... nameValues) {
        DataSet d = new DataSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            d.putField(nameValues[i], nameValues[i + 1]);
        }
        return d;
    }

    private static ByteArrayWrap bytes(String s) {
        return new ByteArrayWrap(s.getBytes(UTF_8));
    }

    /**
     * Decodes only the wrap's window, from offset to offset plus length, not the whole backing
     * array.
     */
    private static String text(ByteArrayWrap w) {
        return new String(w.getByteArray(), w.getOffset(), w.getLength(), UTF_8);
    }

    /**
     * The result each probe here returns, so the service call ends with an OK message.
     */
    private static IDataSet ok() {
        DataSet d = new DataSet();
        d.setOkResultMessage("OK0001", null);
        return d;
    }

    @Test
    public void dataSetToBytesAndBackByIoLayoutTxInAndTxOut() {
        TestApp.probe(TX, (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            // "김" is 3 bytes in UTF-8: 5 bytes of padding
            ByteArrayWrap rec = u.transformByteArrayForIoLayout("REC", fields("name", "김", "id", "7"), ctx);
            // id "7" fills 1 of its 3 bytes and is followed by 2 spaces, so the record is 8 + 3 =
            // 11 bytes.
            assertEquals("김     7  ", text(rec));
            // Reading back drops the trailing padding of each field.
            IDataSet back = u.transformDataSetForIoLayout("REC", rec, ctx);
            assertEquals("김", back.getField("name"));
            assertEquals("7", back.getField("id"));

            ByteArrayWrap txIn = u.transformByteArrayForTxIn(TX, fields("acct", "A1", "amt", "100"), ctx);
            // acct "A1" gets 3 spaces to reach 5 bytes and amt "100" gets 1 space to reach 4,
            // giving 9 bytes in all.
            assertEquals("A1   100 ", text(txIn));
            assertEquals("100", u.transformDataSetForTxIn(TX, txIn, ctx).getField("amt"));

            // a value longer than its field is cut at a character boundary (12 bytes into 7)
            ByteArrayWrap txOut = u.transformByteArrayForTxOut(TX, fields("rc", "00", "msg", "정상처리"), ctx);
            // Two 3-byte characters take 6 of the 7 bytes and a third would need 9, so one space
            // fills the rest.
            assertEquals("00정상 ", text(txOut));
            assertEquals("정상", u.transformDataSetForTxOut(TX, txOut, ctx).getField("msg"));
            return ok();
        });
    }

    @Test
    public void transformOptions() {
        TestApp.probe(TX, (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            // DO_NOT_CONVERT returns each field's raw bytes, padding included.
            IDataSet raw = u.transformDataSetForIoLayout("REC", bytes("김     7  "), DataSetTransformOption.DO_NOT_CONVERT, ctx);
            assertEquals("김     ", raw.getField("name"));
            assertEquals("7  ", raw.getField("id"));

            // 6 bytes where the layout needs 9, so amt gets only "1" of its 4 bytes.
            ByteArrayWrap shortIn = bytes("A1   1");
            try {
                u.transformDataSetForTxIn(TX, shortIn, ctx);
                fail("short input accepted");
            } catch (RuntimeException e) {
                // Without IGNORE_EOF, the early end of input surfaces as a RuntimeException whose
                // cause is an EOFException.
                assertTrue(e.getCause() instanceof EOFException);
            }
            // IGNORE_EOF keeps what was read, so amt holds the partial "1".
            IDataSet part = u.transformDataSetForTxIn(TX, shortIn, DataSetTransformOption.IGNORE_EOF, ctx);
            assertEquals("A1", part.getField("acct"));
            assertEquals("1", part.getField("amt"));

            IDataSet rawPart = u.transformDataSetForTxOut(TX, bytes("0 "), DataSetTransformOption.DO_NOT_CONVERT_AND_IGNORE_EOF, ctx);
            assertEquals("0 ", rawPart.getField("rc"));
            // A field with no bytes left is absent and reads as null, not as an empty string.
            assertNull(rawPart.getField("msg"));
            return ok();
        });
    }

    @Test
    public void unknownLayoutOrTxIdIsRefused() {
        // REC belongs to test.Transform, not to the component of TPROBE_P
        TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, IOnlineContext ctx) -> {
            try {
                u.transformByteArrayForIoLayout("REC", fields("name", "x"), ctx);
                fail("io layout of another component used");
            } catch (RuntimeException e) {
                // The refusal names the layout id in the exception's own message.
                assertTrue(e.getMessage(), e.getMessage().contains("ioLayoutId=REC"));
            }
            try {
                u.transformDataSetForTxOut("TNONE", bytes("00"), ctx);
                fail("unknown txId accepted");
            } catch (RuntimeException e) {
                // For an unknown txId, the id appears on the cause's message instead.
                assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("txId=TNONE"));
            }
            return ok();
        });
    }
}
