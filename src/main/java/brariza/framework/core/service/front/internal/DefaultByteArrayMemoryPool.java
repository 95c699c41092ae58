package brariza.framework.core.service.front.internal;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import brariza.framework.core.service.front.IByteArrayMemoryPool;

/**
 * 돌려받은 배열을 보관했다가 충분히 큰 것을 다시 빌려주는 풀. 보관 개수는 maxPoolSize까지.
 */
public class DefaultByteArrayMemoryPool implements IByteArrayMemoryPool {

    private final ConcurrentLinkedQueue<byte[]> pool = new ConcurrentLinkedQueue<byte[]>();

    private final AtomicInteger pooled = new AtomicInteger();

    private int maxPoolSize = 64;

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public byte[] getByteArray(int size) {
        for (Iterator<byte[]> it = pool.iterator(); it.hasNext();) {
            byte[] array = it.next();
            if (array.length >= size && pool.remove(array)) {
                pooled.decrementAndGet();
                return array;
            }
        }
        return new byte[Math.max(size, 0)];
    }

    public void returnByteArray(byte[] byteArray) {
        if (byteArray == null) {
            return;
        }
        if (pooled.incrementAndGet() <= maxPoolSize) {
            pool.offer(byteArray);
        } else {
            pooled.decrementAndGet();
        }
    }
}
