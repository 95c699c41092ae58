/*
 * System-error subtype of BaseRuntimeException that adds no state. Its constructors cover each mix
 * of optional parameters and cause.
 */
package brariza.framework.core.exception;

/**
 * 시스템 오류
 */
public class SystemRuntimeException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    public SystemRuntimeException(String messageId) {
        super(messageId);
    }

    public SystemRuntimeException(String messageId, String[] messageParams) {
        super(messageId, messageParams);
    }

    /**
     * Passes null parameters, so the message text is the ID alone.
     */
    public SystemRuntimeException(String messageId, Throwable cause) {
        super(messageId, null, cause);
    }

    public SystemRuntimeException(String messageId, String[] messageParams, Throwable cause) {
        super(messageId, messageParams, cause);
    }
}
