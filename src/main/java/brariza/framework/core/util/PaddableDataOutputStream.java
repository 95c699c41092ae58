package brariza.framework.core.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * 문자열을 고정 바이트 길이로 (공백 패딩 또는 절단하여) 쓰는 DataOutputStream
 */
public class PaddableDataOutputStream extends DataOutputStream {

    private final Charset charset;

    private final byte[] space;

    /**
     * @param out 출력 스트림
     * @param encoding 문자열 인코딩
     * @throws UnsupportedEncodingException 지원하지 않는 인코딩
     */
    public PaddableDataOutputStream(OutputStream out, String encoding) throws UnsupportedEncodingException {
        super(out);
        try {
            this.charset = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
        this.space = " ".getBytes(charset);
    }

    /**
     * 값을 인코딩하여 정확히 length 바이트로 쓴다. 짧으면 공백으로 채우고, 길면 문자 경계에서 자른 뒤 채운다.
     *
     * @param value 값
     * @param length 바이트 길이
     * @throws IOException 쓰기 실패
     */
    public void writePadded(String value, int length) throws IOException {
        byte[] bytes = value.getBytes(charset);
        int written;
        if (bytes.length <= length) {
            write(bytes, 0, bytes.length);
            written = bytes.length;
        } else {
            // 인코더는 출력 버퍼가 차면 완전한 문자까지만 쓰고 멈추므로 멀티바이트 문자가 잘리지 않는다.
            CharsetEncoder encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
            ByteBuffer bb = ByteBuffer.allocate(length);
            encoder.encode(CharBuffer.wrap(value), bb, true);
            written = bb.position();
            write(bb.array(), 0, written);
        }
        while (written + space.length <= length) {
            write(space, 0, space.length);
            written += space.length;
        }
        while (written < length) {
            write(' ');
            written++;
        }
    }
}
