package brariza.framework.core.file;

import java.io.Serializable;

/**
 * 요청과 함께 올라온 파일 하나의 참조: 파일 아이디와 사용자가 올린 원래 파일 이름
 */
public class UploadedFileReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fileId;

    private final String fileName;

    public UploadedFileReference(String fileId, String fileName) {
        this.fileId = fileId;
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "UploadedFileReference[" + fileId + ", " + fileName + "]";
    }
}
