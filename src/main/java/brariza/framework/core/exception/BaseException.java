package brariza.framework.core.exception;

import java.util.Arrays;

/**
 * 메시지 ID와 파라미터를 가진 검사 예외의 최상위 클래스
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String messageId;

    private final String[] messageParams;

    public BaseException(String messageId, String[] messageParams, Throwable cause) {
        super(toMessage(messageId, messageParams), cause);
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

    /**
     * 메시지 카탈로그 없이 메시지 ID와 파라미터로 메시지를 만든다.
     */
    static String toMessage(String messageId, String[] messageParams) {
        return messageParams == null ? messageId : messageId + " " + Arrays.toString(messageParams);
    }
}
