/*
 * Holds the instance list injected through setWasInstances and returns that same list reference;
 * before injection it returns an empty list.
 */
package brariza.framework.core.parameter.internal;

import java.util.Collections;
import java.util.List;

import brariza.framework.core.parameter.IWasInstanceManager;
import brariza.framework.core.parameter.WasInstance;

/**
 * Spring에서 목록을 설정하는 WAS 인스턴스 매니저.
 */
public class DefaultWasInstanceManager implements IWasInstanceManager {

    private List<WasInstance> wasInstances = Collections.emptyList();

    public void setWasInstances(List<WasInstance> wasInstances) {
        this.wasInstances = wasInstances;
    }

    public List<WasInstance> getAllWasInstances() {
        return wasInstances;
    }
}
