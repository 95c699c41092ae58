package brariza.framework.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 프레임워크 설정 파일을 읽는 유틸리티.
 * <p>
 * 설정 파일은 시스템 프로퍼티 {@value #CONFIG_PROPERTY}에 지정된 classpath 상의 properties 파일이며
 * (기본값 {@value #DEFAULT_CONFIG}), 처음 사용할 때 한 번 UTF-8로 읽는다. 파일이 없으면 모든 키가 null이다.
 */
public final class BaseUtils {

    /** 설정 파일 위치를 지정하는 시스템 프로퍼티 */
    public static final String CONFIG_PROPERTY = "brariza.config";

    /** 기본 설정 파일 위치 */
    public static final String DEFAULT_CONFIG = "brariza.properties";

    /** fwkId가 설정되지 않았을 때의 값 */
    public static final String DEFAULT_FWK_ID = "localhost";

    private static volatile Properties configuration;

    private BaseUtils() {
    }

    /**
     * 설정 값을 읽는다.
     * 
     * @param key 설정 키
     * @return 설정 값, 없으면 null
     */
    public static String getConfiguration(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * 현재 프레임워크 인스턴스 ID(설정 키 fwkId)를 읽는다.
     * 
     * @return fwkId, 없으면 "localhost"
     */
    public static String getFwkId() {
        return getProperties().getProperty("fwkId", DEFAULT_FWK_ID);
    }

    private static Properties getProperties() {
        Properties props = configuration;
        if (props == null) {
            synchronized (BaseUtils.class) {
                props = configuration;
                if (props == null) {
                    props = load(System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG));
                    configuration = props;
                }
            }
        }
        return props;
    }

    private static Properties load(String location) {
        Properties props = new Properties();
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location);
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Can not read configuration [" + location + "]", e);
            }
        }
        return props;
    }
}
