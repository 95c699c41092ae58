package brariza.framework.core.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import brariza.framework.core.data.IOnlineContext;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 엑셀 파일(xlsx, xls)의 핸들러(읽기)와 빌더(쓰기)를 만든다.
 */
public final class ExcelFileFactory {

    /** 엑셀 파일 형식 */
    public enum VERSION {
        XLSX, XLS
    }

    private ExcelFileFactory() {
    }

    /**
     * @param version 형식
     * @param uploadedFile 읽을 파일
     * @param onlineCtx 온라인 컨텍스트
     * @return 핸들러
     */
    public static IExcelFileHandler getHandler(VERSION version, UploadedFile uploadedFile, IOnlineContext onlineCtx) {
        try {
            return getHandler(version, uploadedFile.getFile(), onlineCtx);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param version 형식
     * @param file 읽을 파일
     * @param onlineCtx 온라인 컨텍스트
     * @return 핸들러
     * @throws FileNotFoundException 파일이 없을 때
     */
    public static IExcelFileHandler getHandler(VERSION version, File file, IOnlineContext onlineCtx) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.toString());
        }
        try (InputStream in = new FileInputStream(file)) {
            Workbook workbook = version == VERSION.XLS ? new HSSFWorkbook(in) : new XSSFWorkbook(in);
            return () -> workbook;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param version 형식
     * @param uploadedFile 쓸 파일
     * @param onlineCtx 온라인 컨텍스트
     * @return 빌더
     * @throws FileNotFoundException 파일을 둘 디렉토리가 없을 때
     */
    public static IExcelFileBuilder getBuilder(VERSION version, UploadedFile uploadedFile, IOnlineContext onlineCtx) throws FileNotFoundException {
        return getBuilder(version, uploadedFile.getFile(), onlineCtx);
    }

    /**
     * @param version 형식
     * @param file 쓸 파일
     * @param onlineCtx 온라인 컨텍스트
     * @return 빌더
     * @throws FileNotFoundException 파일을 둘 디렉토리가 없을 때
     */
    public static IExcelFileBuilder getBuilder(VERSION version, final File file, IOnlineContext onlineCtx) throws FileNotFoundException {
        if (!file.getAbsoluteFile().getParentFile().isDirectory()) {
            throw new FileNotFoundException(file.toString());
        }
        final Workbook workbook = version == VERSION.XLS ? new HSSFWorkbook() : new XSSFWorkbook();
        return new IExcelFileBuilder() {
            public Workbook getWorkbook() {
                return workbook;
            }

            public void write() throws IOException {
                try (OutputStream out = new FileOutputStream(file)) {
                    workbook.write(out);
                }
            }
        };
    }
}
