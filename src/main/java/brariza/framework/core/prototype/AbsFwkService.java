package brariza.framework.core.prototype;

import brariza.framework.core.log.LogManager;

import org.apache.commons.logging.Log;

/**
 * 프레임워크 서비스(매니저) 공통 상위 클래스.
 */
public abstract class AbsFwkService {

    /** 프레임워크 로그 */
    protected Log log = LogManager.getFwkLog();

    /**
     * 서비스를 초기화한다. 하위 클래스는 자신의 초기화 후 super.init()을 호출한다.
     */
    public void init() {
        log.info(getClass().getName() + " initialized.");
    }
}
