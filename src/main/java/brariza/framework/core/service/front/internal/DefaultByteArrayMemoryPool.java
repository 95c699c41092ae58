package brariza.framework.core.service.front.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

import brariza.framework.core.service.front.IByteArrayMemoryPool;

/**
 * 돌려받은 배열을 보관했다가 충분히 큰 것을 다시 빌려주는 풀. 보관 개수는 동시에 빌려간 배열 수를 넘지 않는다.
 */
public class DefaultByteArrayMemoryPool implements IByteArrayMemoryPool {

    private final ConcurrentLinkedQueue<byte[]> pool = new ConcurrentLinkedQueue<byte[]>();

    public byte[] getByteArray(int size) {
        for (byte[] array : pool) {
            if (array.length >= size && pool.remove(array)) {
                return array;
            }
        }
        return new byte[size];
    }

    public void returnByteArray(byte[] byteArray) {
        if (byteArray != null) {
            pool.offer(byteArray);
        }
    }
}
