package brariza.framework.core.file;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 새 POI 워크북과 그것을 대상 파일에 쓰는 호출
 */
public interface IExcelFileBuilder {

    /**
     * @return 채울 새 워크북
     */
    Workbook getWorkbook();

    /**
     * 워크북을 대상 파일에 쓴다 (덮어쓴다).
     *
     * @throws IOException 쓰기 실패
     */
    void write() throws IOException;
}
