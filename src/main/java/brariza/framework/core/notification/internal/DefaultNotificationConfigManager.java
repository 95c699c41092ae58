/*
 * Resolves, per transaction ID, the receivers for three kinds of notification: normal, error and
 * long-running. Each setter converts a map of ID to receiver list into a map of ID to
 * NotificationConfig. It then replaces the matching field as a whole, so calling the same setter
 * again discards the earlier entries. The getters look the ID up in the matching map and fall back
 * to the shared NO_RECEIVER config. An ID missing from that map therefore yields an empty receiver
 * list rather than null.
 */
package brariza.framework.core.notification.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brariza.framework.core.notification.INotificationConfig;
import brariza.framework.core.notification.INotificationConfigManager;

/**
 * 거래 ID -> 수신자 목록 맵(정상/장애/장시간 수행)으로 설정하는 알림 설정 매니저.
 */
public class DefaultNotificationConfigManager implements INotificationConfigManager {

    /**
     * Shared fallback built on an empty list, so hasReceiver() is false for it.
     */
    private static final INotificationConfig NO_RECEIVER = new NotificationConfig(Collections.<String>emptyList());

    private Map<String, INotificationConfig> normal = Collections.emptyMap();

    private Map<String, INotificationConfig> error = Collections.emptyMap();

    private Map<String, INotificationConfig> longRunning = Collections.emptyMap();

    public void setNormal(Map<String, List<String>> receivers) {
        this.normal = toConfigs(receivers);
    }

    public void setError(Map<String, List<String>> receivers) {
        this.error = toConfigs(receivers);
    }

    public void setLongRunning(Map<String, List<String>> receivers) {
        this.longRunning = toConfigs(receivers);
    }

    public INotificationConfig getNormal(String txId) {
        return find(normal, txId);
    }

    public INotificationConfig getError(String txId) {
        return find(error, txId);
    }

    public INotificationConfig getLongRunning(String txId) {
        return find(longRunning, txId);
    }

    private static INotificationConfig find(Map<String, INotificationConfig> configs, String txId) {
        INotificationConfig config = configs.get(txId);
        return config == null ? NO_RECEIVER : config;
    }

    private static Map<String, INotificationConfig> toConfigs(Map<String, List<String>> receivers) {
        // A new HashMap on each call, so later edits to the caller's map leave the stored one
        // unchanged; the receiver lists themselves are passed through uncopied.
        Map<String, INotificationConfig> configs = new HashMap<String, INotificationConfig>();
        for (Map.Entry<String, List<String>> entry : receivers.entrySet()) {
            configs.put(entry.getKey(), new NotificationConfig(entry.getValue()));
        }
        return configs;
    }
}
