package brariza.framework.core.monitor;

import brariza.framework.core.data.IOnlineContext;

/**
 * 실행 중인 서비스를 스레드별로 추적하고, 오래 실행되는 서비스를 리스너에게 알린다.
 */
public interface IThreadManager {

    /**
     * 오래 실행되는 서비스를 통보받을 리스너를 등록한다.
     * 
     * @param listener 리스너
     */
    void addLongRunningListener(IThreadManagerListener listener);

    /**
     * 현재 스레드에서 서비스가 시작되었음을 등록한다. 같은 스레드에서 중첩하여 등록할 수 있다.
     * 
     * @param onlineCtx 서비스의 온라인 컨텍스트
     */
    void registerThread(IOnlineContext onlineCtx);

    /**
     * 현재 스레드에서 마지막으로 등록한 서비스가 끝났음을 알린다.
     */
    void unregisterThread();

    /**
     * 실행 중인 서비스 하나의 정보.
     */
    interface IThreadInfo {

        /**
         * Id of the service running on the thread.
         */
        String getTxId();

        /**
         * The context that was passed to registerThread for this service.
         */
        IOnlineContext getOnlineContext();
    }
}
