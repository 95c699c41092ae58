package brariza.framework.core.cache;

import java.util.Observer;

/**
 * 이름별 캐시를 관리한다.
 */
public interface ICacheManager {

    /**
     * 캐시를 조회한다.
     * 
     * @param cacheName 캐시 이름
     * @return 캐시, 없으면 null
     */
    ICache getCache(String cacheName);

    /**
     * 빈 캐시를 추가한다. 이미 있으면 아무 일도 하지 않는다.
     * 
     * @param cacheName 캐시 이름
     */
    void addCache(String cacheName);

    /**
     * 캐시가 비워질 때({@link #clearCache(String)}) 알림을 받을 관찰자를 등록한다.
     * 알림의 인자는 비워진 캐시 이름이다.
     * 
     * @param cacheName 캐시 이름 (캐시가 아직 없어도 된다)
     * @param observer 관찰자
     */
    void addObserver(String cacheName, Observer observer);

    /**
     * 캐시를 비우고 그 캐시의 관찰자에게 캐시 이름으로 알린다. 관찰자는 보통 데이터를 다시 적재한다.
     * 
     * @param cacheName 캐시 이름
     */
    void clearCache(String cacheName);
}
