package brariza.framework.core.file;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 엑셀 파일을 읽은 POI 워크북
 */
public interface IExcelFileHandler {

    /**
     * @return 파일에서 읽은 워크북
     */
    Workbook getWorkbook();
}
