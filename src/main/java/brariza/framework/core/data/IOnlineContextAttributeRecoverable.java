package brariza.framework.core.data;

/**
 * 연계 호출 후 피호출 OnlineContext의 값으로 복구되는 속성
 */
public interface IOnlineContextAttributeRecoverable {

    void recoverAttribute(IOnlineContextAttributeRecoverable source);
}
