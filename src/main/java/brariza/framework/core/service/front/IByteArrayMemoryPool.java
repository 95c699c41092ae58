package brariza.framework.core.service.front;

/**
 * 변환 버퍼로 쓰는 바이트 배열을 빌려주고 돌려받는 풀
 */
public interface IByteArrayMemoryPool {

    /**
     * @param size 필요한 최소 크기
     * @return size 이상의 바이트 배열
     */
    byte[] getByteArray(int size);

    /**
     * 빌린 배열을 돌려준다. null이면 무시한다.
     *
     * @param byteArray 돌려줄 배열
     */
    void returnByteArray(byte[] byteArray);
}
