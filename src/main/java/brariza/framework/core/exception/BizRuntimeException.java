/*
 * Business-error subtype of BaseRuntimeException that adds no state. LoggingUtils logs it and its
 * subclasses at warn level instead of error.
 */
package brariza.framework.core.exception;

/**
 * 업무 오류
 */
public class BizRuntimeException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    public BizRuntimeException(String messageId) {
        super(messageId);
    }

    public BizRuntimeException(String messageId, String[] messageParams) {
        super(messageId, messageParams);
    }

    public BizRuntimeException(String messageId, String[] messageParams, Throwable cause) {
        super(messageId, messageParams, cause);
    }
}
