package brariza.framework.core.service.asyncqueue;

/**
 * 큐에서 꺼낸 메시지 하나.
 */
public interface IAsyncQueueContext {

    /**
     * @return 큐에 넣은 메시지
     */
    Object getQueueMessage();

    /**
     * @return 메시지를 넣을 때 발급된 비동기 키 (응답을 보관하는 키)
     */
    String getQueueId();
}
