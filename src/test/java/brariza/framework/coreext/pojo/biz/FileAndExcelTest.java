/*
 * Exercises the uploaded-file and Excel API of a FunctionUnit by calling it directly on a fresh
 * context instead of through a service. The first test follows one file from creation and writing
 * through reference listing, lookup and deletion, then checks the download settings. The second
 * test builds a workbook in a temp file for each format and reads it back through both handler
 * overloads. It then checks the errors raised for paths that do not exist.
 */
package brariza.framework.coreext.pojo.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.file.IExcelFileBuilder;
import brariza.framework.core.file.UploadedFile;
import brariza.framework.core.file.UploadedFileReference;
import brariza.framework.core.file.UploadedFileUtils;

public class FileAndExcelTest {

    /**
     * Created directly rather than through a service, so these tests call its file methods without
     * a probe.
     */
    private final ProbeFunctionUnit u = new ProbeFunctionUnit();

    private final IOnlineContext ctx = TestApp.newContext("TFILE");

    @Test
    public void uploadedFiles() throws Exception {
        // A fresh context starts with no references, and the listing shows only what
        // addUploadedFileReference stores on ctx.
        assertEquals(0, u.getUploadedFileReferences(ctx).length);
        UploadedFile up = u.createUploadedFile("/req/a/", ctx);
        // The stream is closed before the file is read back below, so all three bytes are on disk.
        try (OutputStream out = up.getOutputStream()) {
            out.write("abc".getBytes());
        }
        UploadedFileUtils.addUploadedFileReference(ctx, new UploadedFileReference(up.getFileId(), "a.txt"));

        UploadedFileReference[] refs = u.getUploadedFileReferences(ctx);
        assertEquals(1, refs.length);
        assertEquals("a.txt", refs[0].getFileName());
        UploadedFile got = u.getUploadedFile(refs[0].getFileId(), ctx);
        assertEquals("abc", new String(Files.readAllBytes(got.getFile().toPath())));

        UploadedFile tmp = u.createTempFile("req", ctx);
        assertEquals(tmp.getFile(), u.getUploadedFile(tmp.getFileId(), ctx).getFile());
        // An id that reaches the existing temp file through '..' is refused with null instead of
        // being resolved.
        assertNull(u.getUploadedFile("U/../temp/" + tmp.getFileId().substring(2), ctx));

        // Deleting removes both the file on disk and its reference, and a second delete of the
        // same id returns false.
        assertTrue(u.deleteUploadedFile(up.getFileId(), ctx));
        assertFalse(up.getFile().exists());
        assertEquals(0, u.getUploadedFileReferences(ctx).length);
        assertNull(u.getUploadedFile(up.getFileId(), ctx));
        assertFalse(u.deleteUploadedFile(up.getFileId(), ctx));
        assertTrue(u.deleteUploadedFile(tmp.getFileId(), ctx));

        DataSet res = new DataSet();
        // The boolean is stored as the string "true", beside the id and the name.
        u.setFileDownloadSettings(res, "F1", "a.txt", true);
        assertEquals("F1", res.getField("nc_uploaded_file_id"));
        assertEquals("a.txt", res.getField("nc_uploaded_file_name"));
        assertEquals("true", res.getField("nc_uploaded_file_delete_on_download"));
    }

    /** Build then read back, each version, from an UploadedFile and from a File. */
    @Test
    public void excelBuilderAndHandler() throws Exception {
        for (boolean xlsx : new boolean[] { true, false }) {
            UploadedFile f = u.createTempFile("xl", ctx);
            IExcelFileBuilder b = u.getExcelFileBuilder(f, xlsx, ctx);
            b.getWorkbook().createSheet("S").createRow(0).createCell(0).setCellValue("v" + xlsx);
            // write() stores the workbook into the temp file, which the handlers below open.
            b.write();
            Class<?> type = xlsx ? XSSFWorkbook.class : HSSFWorkbook.class;
            assertEquals(type, b.getWorkbook().getClass());
            // Both overloads, by UploadedFile and by plain File, must see the same cell in the
            // same workbook class.
            for (Workbook w : new Workbook[] { u.getExcelFileHandler(f, xlsx, ctx).getWorkbook(),
                u.getExcelFileHandler(f.getFile(), xlsx, ctx).getWorkbook() }) {
                assertEquals(type, w.getClass());
                assertEquals("v" + xlsx, w.getSheet("S").getRow(0).getCell(0).getStringCellValue());
            }
            u.deleteUploadedFile(f.getFileId(), ctx);
        }
        UploadedFile f = u.createTempFile("xl", ctx);
        // Without the format flag, the builder creates an XLSX workbook.
        assertEquals(XSSFWorkbook.class, u.getExcelFileBuilder(f.getFile(), ctx).getWorkbook().getClass());
        u.deleteUploadedFile(f.getFileId(), ctx);
        try {
            // f was deleted above, so opening it fails.
            u.getExcelFileHandler(f.getFile(), ctx);
            fail();
        } catch (FileNotFoundException e) {
            // expected
        }
        try {
            // The parent of this path is the deleted file, so nothing can be created under it.
            u.getExcelFileBuilder(new File(f.getFile(), "x.xlsx"), false, ctx);
            fail();
        } catch (FileNotFoundException e) {
            // expected
        }
    }
}
