/*
 * Framework-error subtype of BaseRuntimeException that adds no state. Its constructors take a
 * message ID with or without parameters, and none takes a cause.
 */
package brariza.framework.core.exception;

/**
 * 프레임워크 오류
 */
public class FwkRuntimeException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    public FwkRuntimeException(String messageId) {
        super(messageId);
    }

    public FwkRuntimeException(String messageId, String[] messageParams) {
        super(messageId, messageParams);
    }
}
