/*
 * Data-access error subtype of BaseRuntimeException whose single constructor takes an ID,
 * parameters and a cause.
 */
package brariza.framework.core.exception;

/**
 * 데이터 접근 오류
 */
public class DataException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    public DataException(String messageId, String[] messageParams, Throwable cause) {
        super(messageId, messageParams, cause);
    }
}
