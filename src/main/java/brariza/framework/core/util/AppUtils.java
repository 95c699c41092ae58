package brariza.framework.core.util;

/**
 * 애플리케이션 프로퍼티 유틸리티.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * 시스템 프로퍼티를 먼저 찾고, 없으면 프레임워크 설정({@link BaseUtils#getConfiguration(String)})을 찾는다.
     * 
     * @param key 프로퍼티 키
     * @return 값, 없으면 null
     */
    public static String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : BaseUtils.getConfiguration(key);
    }
}
