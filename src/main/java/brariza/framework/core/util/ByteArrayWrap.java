package brariza.framework.core.util;

/**
 * 바이트 배열과 그 유효 구간(offset, length)을 함께 전달하는 래퍼
 */
public class ByteArrayWrap {

    private final byte[] byteArray;

    private final int offset;

    private final int length;

    /**
     * 배열 전체를 유효 구간으로 감싼다.
     *
     * @param byteArray 바이트 배열
     */
    public ByteArrayWrap(byte[] byteArray) {
        this.byteArray = byteArray;
        this.offset = 0;
        this.length = byteArray == null ? 0 : byteArray.length;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
