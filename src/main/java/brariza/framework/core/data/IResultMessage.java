package brariza.framework.core.data;

import java.io.Serializable;

/**
 * 서비스 처리 결과 메시지. status 0은 실패, 1은 정상이다.
 */
public interface IResultMessage extends Serializable {

    int getStatus();

    String getMessageId();

    String[] getMessageParams();

    Throwable getThrowable();

    String getAdditionalMessageId();

    void setAdditionalMessageId(String additionalMessageId);

    String[] getAdditionalMessageParams();

    void setAdditionalMessageParams(String[] additionalMessageParams);

    /**
     * 피호출 서비스의 OnlineContext를 연결한다.
     */
    void setLinkedOnlineContext(IOnlineContext onlineCtx);

    /**
     * 연결된 OnlineContext를 분리하여 반환한다.
     */
    IOnlineContext removeLinkedOnlineContext();
}
