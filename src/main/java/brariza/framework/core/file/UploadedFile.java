package brariza.framework.core.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 업로드 파일 또는 임시 파일. 파일 아이디로 다시 찾을 수 있다 ({@link UploadedFileUtils#getFile}).
 */
public class UploadedFile {

    private final String fileId;

    private final File file;

    public UploadedFile(String fileId, File file) {
        this.fileId = fileId;
        this.file = file;
    }

    public String getFileId() {
        return fileId;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return 파일을 처음부터 다시 쓰는 스트림 (호출자가 닫는다)
     * @throws FileNotFoundException 파일을 열 수 없을 때
     */
    public OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    @Override
    public String toString() {
        return "UploadedFile[" + fileId + ", " + file + "]";
    }
}
