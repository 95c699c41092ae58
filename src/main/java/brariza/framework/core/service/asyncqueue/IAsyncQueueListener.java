package brariza.framework.core.service.asyncqueue;

/**
 * 큐 하나의 메시지를 처리하는 리스너.
 */
public interface IAsyncQueueListener {

    /**
     * 메시지를 처리한다.
     * 
     * @param queueContext 메시지
     * @return 응답 (비동기 키로 보관된다), 없으면 null
     */
    Object handleQueue(IAsyncQueueContext queueContext);
}
