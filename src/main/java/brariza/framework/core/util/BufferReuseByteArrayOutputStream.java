package brariza.framework.core.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * 주어진 버퍼에 쓰는 출력 스트림. 버퍼가 모자라면 더 큰 복사본으로 바꾸어 쓴다(주어진 버퍼는 그대로 둔다).
 */
public class BufferReuseByteArrayOutputStream extends OutputStream {

    private byte[] buffer;

    private int count;

    /**
     * @param buffer 재사용할 버퍼
     */
    public BufferReuseByteArrayOutputStream(byte[] buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) {
        ensureCapacity(count + 1);
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    /**
     * @return 지금까지 쓴 바이트 수
     */
    public int size() {
        return count;
    }

    /**
     * @return 현재 버퍼. 앞의 size() 바이트가 쓴 내용이다.
     */
    public byte[] getByteArray() {
        return buffer;
    }

    private void ensureCapacity(int needed) {
        if (needed > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
        }
    }
}
