package brariza.framework.core.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import brariza.framework.core.data.IOnlineContext;

/**
 * 업로드 파일과 임시 파일을 만들고 파일 아이디로 찾는다.
 * <p>
 * 디렉토리: java.io.tmpdir 아래 brariza/upload, brariza/temp.
 * 파일 아이디: "U/" 또는 "T/" + keyPath + "/" + 고유 이름 (디렉토리 아래의 상대 경로).
 * 요청과 함께 올라온 파일의 참조 목록은 온라인 컨텍스트 속성 {@link #ATTR_UPLOADED_FILE_REFERENCES}에 둔다.
 */
public final class UploadedFileUtils {

    /** 요청의 업로드 파일 참조 목록(List&lt;UploadedFileReference&gt;)을 담는 온라인 컨텍스트 속성 */
    public static final String ATTR_UPLOADED_FILE_REFERENCES = "__UPLOADED_FILE_REFERENCES__";

    private static final String KIND_UPLOAD = "U";

    private static final String KIND_TEMP = "T";

    private UploadedFileUtils() {
    }

    /**
     * @param onlineCtx 온라인 컨텍스트
     * @return 요청의 업로드 파일 참조 목록 (없으면 빈 목록)
     */
    @SuppressWarnings("unchecked")
    public static List<UploadedFileReference> getUploadedFileReferences(IOnlineContext onlineCtx) {
        List<UploadedFileReference> list = (List<UploadedFileReference>) onlineCtx.getAttribute(ATTR_UPLOADED_FILE_REFERENCES);
        return list == null ? new ArrayList<UploadedFileReference>() : list;
    }

    /**
     * 요청의 업로드 파일 참조를 더한다 (프론트가 요청을 받을 때 쓴다).
     *
     * @param onlineCtx 온라인 컨텍스트
     * @param reference 파일 참조
     */
    @SuppressWarnings("unchecked")
    public static void addUploadedFileReference(IOnlineContext onlineCtx, UploadedFileReference reference) {
        List<UploadedFileReference> list = (List<UploadedFileReference>) onlineCtx.getAttribute(ATTR_UPLOADED_FILE_REFERENCES);
        if (list == null) {
            list = new ArrayList<UploadedFileReference>();
            onlineCtx.setAttribute(ATTR_UPLOADED_FILE_REFERENCES, list);
        }
        list.add(reference);
    }

    /**
     * @param fileId 파일 아이디
     * @param onlineCtx 온라인 컨텍스트
     * @return 파일, 아이디가 잘못되었거나 파일이 없으면 null
     */
    public static UploadedFile getFile(String fileId, IOnlineContext onlineCtx) {
        File file = toFile(fileId);
        return file != null && file.isFile() ? new UploadedFile(fileId, file) : null;
    }

    /**
     * 파일을 지우고 요청의 참조 목록에서도 뺀다.
     *
     * @param fileId 파일 아이디
     * @param onlineCtx 온라인 컨텍스트
     * @return 파일을 지웠으면 true
     */
    public static boolean deleteFile(String fileId, IOnlineContext onlineCtx) {
        File file = toFile(fileId);
        boolean removed = file != null && file.isFile() && file.delete();
        if (removed) {
            for (Iterator<UploadedFileReference> it = getUploadedFileReferences(onlineCtx).iterator(); it.hasNext();) {
                if (fileId.equals(it.next().getFileId())) {
                    it.remove();
                }
            }
        }
        return removed;
    }

    /**
     * @param keyPath 업로드 디렉토리 아래의 하위 경로 (null이면 바로 아래)
     * @return 새로 만든 빈 업로드 파일
     */
    public static UploadedFile createUploadFile(String keyPath) {
        return create(KIND_UPLOAD, keyPath);
    }

    /**
     * @param keyPath 임시 디렉토리 아래의 하위 경로 (null이면 바로 아래)
     * @return 새로 만든 빈 임시 파일
     */
    public static UploadedFile createTempFile(String keyPath) {
        return create(KIND_TEMP, keyPath);
    }

    private static UploadedFile create(String kind, String keyPath) {
        String path = keyPath == null ? "" : keyPath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String relative = (path.length() == 0 ? "" : path + "/") + UUID.randomUUID().toString().replace("-", "");
        String fileId = kind + "/" + relative;

        File file = toFile(fileId);
        if (file == null) {
            throw new IllegalArgumentException("Invalid keyPath: " + keyPath);
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new UploadedFile(fileId, file);
    }

    /** 파일 아이디를 디렉토리 안의 파일로 바꾼다. 디렉토리를 벗어나거나 형식이 틀리면 null. */
    private static File toFile(String fileId) {
        if (fileId == null) {
            return null;
        }
        int slash = fileId.indexOf('/');
        if (slash < 0) {
            return null;
        }
        String kind = fileId.substring(0, slash);
        String dir;
        if (KIND_UPLOAD.equals(kind)) {
            dir = "upload";
        } else if (KIND_TEMP.equals(kind)) {
            dir = "temp";
        } else {
            return null;
        }
        Path base = Paths.get(System.getProperty("java.io.tmpdir"), "brariza", dir).toAbsolutePath().normalize();
        Path path = base.resolve(fileId.substring(slash + 1)).normalize();
        if (!path.startsWith(base) || path.equals(base)) {
            return null;
        }
        return path.toFile();
    }
}
