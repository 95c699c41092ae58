package brariza.framework.core.notification;

/**
 * 거래별 알림 설정을 제공한다. 설정이 없는 거래에는 수신자가 없는 설정을 돌려준다.
 */
public interface INotificationConfigManager {

    /**
     * @param txId 거래 ID
     * @return 정상 처리 알림 설정
     */
    INotificationConfig getNormal(String txId);

    /**
     * @param txId 거래 ID
     * @return 장애 알림 설정
     */
    INotificationConfig getError(String txId);

    /**
     * @param txId 거래 ID
     * @return 장시간 수행 알림 설정
     */
    INotificationConfig getLongRunning(String txId);
}
