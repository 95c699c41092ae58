package brariza.framework.core.service.filter;

import brariza.framework.core.exception.BaseRuntimeException;

/**
 * 서비스 필터 처리 중 예외.
 */
public class ServiceFilterException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    /** 필터 처리의 원인이 된 원래 예외 (예: 오류 후처리 필터가 처리하던 서비스 예외) */
    private final Throwable originalThrowable;

    public ServiceFilterException(String messageId, String[] messageParams, Throwable cause) {
        this(messageId, messageParams, cause, null);
    }

    public ServiceFilterException(String messageId, String[] messageParams, Throwable cause, Throwable originalThrowable) {
        super(messageId, messageParams, cause);
        this.originalThrowable = originalThrowable;
    }

    public Throwable getOriginalThrowable() {
        return originalThrowable;
    }
}
