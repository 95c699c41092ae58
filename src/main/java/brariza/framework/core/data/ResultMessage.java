package brariza.framework.core.data;

import java.util.Arrays;

/**
 * 기본 결과 메시지
 */
public class ResultMessage implements IResultMessage {

    private static final long serialVersionUID = 1L;

    public static final int STATUS_FAIL = 0;

    public static final int STATUS_OK = 1;

    private final int status;

    private final String messageId;

    private final String[] messageParams;

    private final Throwable throwable;

    private String additionalMessageId;

    private String[] additionalMessageParams;

    private transient IOnlineContext linkedOnlineContext;

    public ResultMessage(int status, String messageId, String[] messageParams, Throwable throwable) {
        this.status = status;
        this.messageId = messageId;
        this.messageParams = messageParams;
        this.throwable = throwable;
    }

    public int getStatus() {
        return status;
    }

    public String getMessageId() {
        return messageId;
    }

    public String[] getMessageParams() {
        return messageParams;
    }

    public Throwable getThrowable() {
        return throwable;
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

    public void setLinkedOnlineContext(IOnlineContext onlineCtx) {
        this.linkedOnlineContext = onlineCtx;
    }

    public IOnlineContext removeLinkedOnlineContext() {
        IOnlineContext onlineCtx = linkedOnlineContext;
        linkedOnlineContext = null;
        return onlineCtx;
    }

    @Override
    public String toString() {
        return "ResultMessage[status=" + status + ", messageId=" + messageId
            + (messageParams == null ? "" : ", params=" + Arrays.toString(messageParams)) + "]";
    }
}
