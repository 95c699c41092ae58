package brariza.framework.core.cache;

import java.util.List;

/**
 * 이름이 붙은 캐시 하나.
 */
public interface ICache {

    /**
     * @return 저장된 항목 수
     */
    long getElementCount();

    /**
     * @return 저장된 키 목록 (저장 순서, 복사본)
     */
    List<Object> keys();

    /**
     * 값을 조회한다.
     * 
     * @param key 키
     * @return 값, 없으면 null
     */
    Object get(Object key);

    /**
     * 조회 통계 등에 영향을 주지 않고 값을 조회한다 (관리/조회 도구용).
     * 
     * @param key 키
     * @return 값, 없으면 null
     */
    Object getQuiet(Object key);

    /**
     * 값을 저장한다.
     * 
     * @param key 키
     * @param value 값
     */
    void put(Object key, Object value);

    /**
     * 모든 항목을 지운다. 관찰자에게 알리지 않는다 ({@link ICacheManager#clearCache(String)} 참고).
     */
    void removeAll();
}
