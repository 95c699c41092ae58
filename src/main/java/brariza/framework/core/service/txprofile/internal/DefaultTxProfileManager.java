/*
 * Maps transaction IDs to TxProfile objects built from injected Properties, each tagged with its
 * own map key.
 */
package brariza.framework.core.service.txprofile.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import brariza.framework.core.service.txprofile.ITxProfile;
import brariza.framework.core.service.txprofile.ITxProfileManager;

/**
 * 거래 ID -> 설정 값(Properties) 맵으로 설정하는 거래 통제 설정 매니저.
 */
public class DefaultTxProfileManager implements ITxProfileManager {

    private Map<String, ITxProfile> profiles = Collections.emptyMap();

    public void setProfiles(Map<String, Properties> profiles) {
        // Builds a new map and swaps it in, so profiles from an earlier call are dropped.
        Map<String, ITxProfile> map = new HashMap<String, ITxProfile>();
        for (Map.Entry<String, Properties> entry : profiles.entrySet()) {
            map.put(entry.getKey(), new TxProfile(entry.getKey(), entry.getValue()));
        }
        this.profiles = map;
    }

    public ITxProfile get(String txId) {
        // Returns null for an unknown ID, including before setProfiles is called.
        return profiles.get(txId);
    }
}
