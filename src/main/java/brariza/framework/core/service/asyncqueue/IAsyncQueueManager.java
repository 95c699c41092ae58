package brariza.framework.core.service.asyncqueue;

import brariza.framework.core.data.IOnlineContext;

/**
 * 비동기 큐 매니저.
 */
public interface IAsyncQueueManager {

    /**
     * 트랜잭션에 참여하는(XA) 큐에 메시지를 넣는다.
     * 
     * @param queueName 큐 이름
     * @param message 메시지
     * @param onlineCtx 메시지를 넣는 거래의 온라인 컨텍스트
     * @return 비동기 키
     */
    String putXA(String queueName, Object message, IOnlineContext onlineCtx);

    /**
     * 트랜잭션과 무관한(Non-XA) 큐에 메시지를 넣는다.
     * 
     * @param queueName 큐 이름
     * @param message 메시지
     * @param onlineCtx 메시지를 넣는 거래의 온라인 컨텍스트
     * @return 비동기 키
     */
    String putNonXA(String queueName, Object message, IOnlineContext onlineCtx);

    /**
     * 메시지 처리 응답을 조회한다.
     * 
     * @param asyncKey 비동기 키
     * @return 응답, 아직 처리되지 않았거나 없으면 null
     */
    Object getQueueResponse(String asyncKey);
}
