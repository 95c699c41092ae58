package brariza.framework.core.notification;

import java.util.List;

/**
 * 한 거래의 알림 설정: 누가 알림을 받는가.
 */
public interface INotificationConfig {

    /**
     * @return 수신자가 하나 이상 있으면 true
     */
    boolean hasReceiver();

    /**
     * @return 수신자 목록 (없으면 빈 목록)
     */
    List<String> getReceivers();
}
