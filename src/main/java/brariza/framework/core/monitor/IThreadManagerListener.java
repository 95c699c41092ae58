package brariza.framework.core.monitor;

/**
 * {@link IThreadManager}의 통보를 받는 리스너.
 */
public interface IThreadManagerListener {

    /**
     * 임계 시간을 넘겨 실행 중인 서비스들을 통보받는다. 서비스마다 한 번만 통보된다.
     * 
     * @param infos 서비스 정보
     */
    void performed(IThreadManager.IThreadInfo[] infos);
}
