package brariza.framework.core.cache.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 캐시 내용을 출력하는 뷰어의 상위 클래스.
 * <p>
 * 한 행의 값들을 탭으로 구분하여 한 줄(UTF-8)로 쓴다.
 */
public abstract class DefaultCacheDataViewer {

    /** 값 구분자 */
    protected static final char DELIMITER = '\t';

    /**
     * 값들을 한 줄로 쓴다. null은 빈 값으로 쓴다.
     * 
     * @param out 출력 스트림
     * @param buff 줄을 만들 때 재사용하는 버퍼 (비우고 쓴다)
     * @param values 한 행의 값
     * @throws IOException 출력 실패
     */
    protected void write(OutputStream out, StringBuilder buff, Object[] values) throws IOException {
        buff.setLength(0);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buff.append(DELIMITER);
            }
            if (values[i] != null) {
                buff.append(values[i]);
            }
        }
        buff.append('\n');
        out.write(buff.toString().getBytes(StandardCharsets.UTF_8));
    }
}
