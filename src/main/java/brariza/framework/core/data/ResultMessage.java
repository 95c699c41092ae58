/*
 * Carries the outcome of a call as a status (STATUS_OK or STATUS_FAIL), a message ID with
 * parameters and an optional throwable, all fixed at construction. failOf turns any throwable into
 * a failed message and takes the ID and parameters from the framework's base exceptions where it
 * can. The additional message ID and parameters and the linked online context stay mutable and are
 * set afterwards.
 */
package brariza.framework.core.data;

import java.util.Arrays;

import brariza.framework.core.exception.BaseException;
import brariza.framework.core.exception.BaseRuntimeException;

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

    private IOnlineContext linkedOnlineContext;

    public ResultMessage(int status, String messageId, String[] messageParams, Throwable throwable) {
        this.status = status;
        this.messageId = messageId;
        this.messageParams = messageParams;
        this.throwable = throwable;
    }

    /**
     * 실패(status 0) 결과 메시지를 예외로부터 만든다. 메시지 ID가 없는 예외는 SKFS1048 (메시지, 발생 위치)이다.
     */
    public static ResultMessage failOf(Throwable t, String source) {
        if (t instanceof BaseException) {
            BaseException baseEx = (BaseException) t;
            // BaseException.getThrowable returns the exception itself, so the stored throwable is
            // the exception and not its cause. BaseException has no additional message, so nothing
            // more is copied here.
            return new ResultMessage(STATUS_FAIL, baseEx.getMessageId(), baseEx.getMessageParams(), baseEx.getThrowable());
        }
        if (t instanceof BaseRuntimeException) {
            BaseRuntimeException baseRTEx = (BaseRuntimeException) t;
            ResultMessage messageObj = new ResultMessage(STATUS_FAIL, baseRTEx.getMessageId(), baseRTEx.getMessageParams(), baseRTEx.getThrowable());
            // Only the runtime branch copies the additional message, because it is set on the
            // exception after construction.
            messageObj.setAdditionalMessageId(baseRTEx.getAdditionalMessageId());
            messageObj.setAdditionalMessageParams(baseRTEx.getAdditionalMessageParams());
            return messageObj;
        }
        // Any other throwable gets the fixed ID SKFS1048 with two parameters, its localized
        // message and the caller's source. For example, an exception with message "disk full" from
        // source "Loader.run" gives params [disk full, Loader.run].
        return new ResultMessage(STATUS_FAIL, "SKFS1048", new String[] { t.getLocalizedMessage(), source }, t);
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
        // Hands over the linked context and clears it, so a second call without a new
        // setLinkedOnlineContext returns null.
        IOnlineContext onlineCtx = linkedOnlineContext;
        linkedOnlineContext = null;
        return onlineCtx;
    }

    @Override
    public String toString() {
        // Parameters are left out when null, giving ResultMessage[status=0, messageId=X].
        // Otherwise they are appended as params=[a, b].
        return "ResultMessage[status=" + status + ", messageId=" + messageId
            + (messageParams == null ? "" : ", params=" + Arrays.toString(messageParams)) + "]";
    }
}
