/*
 * Immutable pair of a queue ID and a message object, both fixed at construction and returned
 * unchanged by the getters.
 */
package brariza.framework.core.service.asyncqueue.internal;

import brariza.framework.core.service.asyncqueue.IAsyncQueueContext;

/**
 * 큐 메시지와 비동기 키.
 */
public class AsyncQueueContext implements IAsyncQueueContext {

    private final String queueId;

    private final Object queueMessage;

    public AsyncQueueContext(String queueId, Object queueMessage) {
        this.queueId = queueId;
        this.queueMessage = queueMessage;
    }

    public String getQueueId() {
        return queueId;
    }

    public Object getQueueMessage() {
        return queueMessage;
    }
}
