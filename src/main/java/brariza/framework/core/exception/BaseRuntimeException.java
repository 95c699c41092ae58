/*
 * Runtime exception carrying a message ID and parameters, with its text built by
 * BaseException.toMessage. It also holds an additional message ID and parameters that can be set
 * after construction. ResultMessage.failOf copies all four into a failed result.
 */
package brariza.framework.core.exception;

/**
 * 메시지 ID와 파라미터를 가진 실행 예외의 최상위 클래스
 */
public class BaseRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String messageId;

    private final String[] messageParams;

    /**
     * Stays null unless set; failOf copies it even when null.
     */
    private String additionalMessageId;

    private String[] additionalMessageParams;

    public BaseRuntimeException(String messageId) {
        this(messageId, null, null);
    }

    public BaseRuntimeException(String messageId, String[] messageParams) {
        this(messageId, messageParams, null);
    }

    public BaseRuntimeException(String messageId, String[] messageParams, Throwable cause) {
        // The text is the ID alone when the parameters are null, otherwise the ID, a space and the
        // array. For example, E100 with {"a","b"} gives "E100 [a, b]".
        super(BaseException.toMessage(messageId, messageParams), cause);
        this.messageId = messageId;
        this.messageParams = messageParams;
    }

    public String getMessageId() {
        return messageId;
    }

    public String[] getMessageParams() {
        return messageParams;
    }

    /**
     * 결과 메시지에 실어 보낼 예외 자신을 반환한다 (원인은 getCause()).
     */
    public Throwable getThrowable() {
        return this;
    }

    public String getAdditionalMessageId() {
        return additionalMessageId;
    }

    public void setAdditionalMessageId(String additionalMessageId) {
        this.additionalMessageId = additionalMessageId;
    }

    public String[] getAdditionalMessageParams() {
        return additionalMessageParams;
    }

    public void setAdditionalMessageParams(String[] additionalMessageParams) {
        this.additionalMessageParams = additionalMessageParams;
    }
}
