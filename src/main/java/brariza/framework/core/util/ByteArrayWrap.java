package brariza.framework.core.util;

/**
 * 바이트 배열과 그 유효 구간(offset, length)을 함께 전달하는 래퍼. 유효 구간은 배열 전체다.
 */
public class ByteArrayWrap {

    private final byte[] byteArray;

    /**
     * @param byteArray 바이트 배열
     */
    public ByteArrayWrap(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public int getOffset() {
        return 0;
    }

    public int getLength() {
        return byteArray.length;
    }
}
