/*
 * Indexes component metadata by fqId, and service methods by txId. setComponents rebuilds both
 * indexes together. Readers use the volatile maps without locking; AbsDynamicBizComp and
 * DefaultBizClassLoadManager reach components through getComponentMetaData.
 */
package brariza.framework.core.component.internal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brariza.framework.core.component.IBizComponentMetaDataRegistry;
import brariza.framework.core.component.IComponentMetaData;
import brariza.framework.core.component.IIoLayoutMetaData;
import brariza.framework.core.component.IMethodMetaData;

/**
 * IoC 설정의 컴포넌트 메타데이터 목록을 fqId와 서비스 txId로 찾는 registry.
 */
public class DefaultBizComponentMetaDataRegistry implements IBizComponentMetaDataRegistry {

    private volatile Map<String, ComponentMetaData> components = new LinkedHashMap<String, ComponentMetaData>();

    private volatile Map<String, MethodMetaData> services = new HashMap<String, MethodMetaData>();

    /**
     * 컴포넌트 메타데이터 목록을 세팅하고 fqId와 txId로 색인한다. 각 메서드에 소속 컴포넌트를 세팅한다.
     *
     * @param componentList 컴포넌트 메타데이터 목록
     */
    public void setComponents(List<ComponentMetaData> componentList) {
        // New maps are filled completely before being assigned, so a reader never sees a
        // half-built index.
        Map<String, ComponentMetaData> byFqId = new LinkedHashMap<String, ComponentMetaData>();
        Map<String, MethodMetaData> byTxId = new HashMap<String, MethodMetaData>();
        for (ComponentMetaData component : componentList) {
            // A duplicate fqId replaces the earlier component but keeps the map position of the
            // first one.
            byFqId.put(component.getFqId(), component);
            for (MethodMetaData method : component.getMethods()) {
                // Every method, service or not, gets its owning component here, and
                // MethodMetaData.getComponentMetaData depends on this.
                method.setComponentMetaData(component);
                // Only methods with a txId become services. If two methods share a txId, the later
                // one in list order wins.
                if (method.getTxId() != null) {
                    byTxId.put(method.getTxId(), method);
                }
            }
        }
        components = byFqId;
        services = byTxId;
    }

    public IComponentMetaData getComponentMetaData(String componentFqId) {
        return components.get(componentFqId);
    }

    public IIoLayoutMetaData getIoLayoutMetaData(String componentFqId, String ioLayoutId) {
        ComponentMetaData component = components.get(componentFqId);
        // Returns null when either the component or the layout id is unknown.
        return (component == null) ? null : component.getIoLayouts().get(ioLayoutId);
    }

    public IMethodMetaData getMethodMetaData(String txId) {
        return services.get(txId);
    }
}
