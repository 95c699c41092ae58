/*
 * Wraps one receiver list for a notification; hasReceiver is true when the list holds at least one
 * entry.
 */
package brariza.framework.core.notification.internal;

import java.io.Serializable;
import java.util.List;

import brariza.framework.core.notification.INotificationConfig;

/**
 * 수신자 목록을 가진 알림 설정.
 */
public class NotificationConfig implements INotificationConfig, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> receivers;

    public NotificationConfig(List<String> receivers) {
        // Keeps the list reference it is given, so later changes to that list show through
        // getReceivers.
        this.receivers = receivers;
    }

    public boolean hasReceiver() {
        return !receivers.isEmpty();
    }

    public List<String> getReceivers() {
        return receivers;
    }

    @Override
    public String toString() {
        return "NotificationConfig" + receivers;
    }
}
