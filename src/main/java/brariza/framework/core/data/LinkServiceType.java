package brariza.framework.core.data;

/**
 * 연계 서비스 호출 유형
 */
public enum LinkServiceType {
    NONE, SYNC, ASYNC, DELAY_ASYNC
}
