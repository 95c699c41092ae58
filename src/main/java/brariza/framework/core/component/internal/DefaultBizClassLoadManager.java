/*
 * Creates, caches and dispatches to one business component object per fqId, using the class name
 * from the metadata registry. getComponentObject builds a component lazily and gives it its fqId.
 * invokeComponentMethod decides whether the call counts as a service call and hands it to
 * AbsDynamicBizComp.invokeBizUnitMethod. destroy discards all components and destroys their unit
 * objects. The registry must be set before any of these calls.
 */
package brariza.framework.core.component.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brariza.framework.core.biz.dynamic.AbsDynamicBizComp;
import brariza.framework.core.component.IBizClassLoadManager;
import brariza.framework.core.component.IBizComponentMetaDataRegistry;
import brariza.framework.core.component.IComponentMetaData;
import brariza.framework.core.component.IMethodMetaData;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.SystemRuntimeException;

/**
 * 메타데이터의 클래스 이름으로 업무 컴포넌트 객체를 fqId마다 한 번 만들어 관리한다.
 */
public class DefaultBizClassLoadManager implements IBizClassLoadManager {

    private IBizComponentMetaDataRegistry bizComponentMetaDataRegistry;

    private final Map<String, AbsDynamicBizComp> components = new LinkedHashMap<String, AbsDynamicBizComp>();

    public void setBizComponentMetaDataRegistry(IBizComponentMetaDataRegistry bizComponentMetaDataRegistry) {
        this.bizComponentMetaDataRegistry = bizComponentMetaDataRegistry;
    }

    /**
     * Returns false both when the component is unknown and when it lacks the method, so a caller
     * cannot tell those two cases apart.
     */
    public boolean existsMethod(String componentFqId, String methodName) {
        IComponentMetaData compMetaData = bizComponentMetaDataRegistry.getComponentMetaData(componentFqId);
        return compMetaData != null && compMetaData.getMethodMetaData(methodName) != null;
    }

    public Object getComponentObject(String componentFqId) {
        // The lock covers the check, the creation and the put, so concurrent first requests for
        // one fqId all receive the same instance.
        synchronized (components) {
            AbsDynamicBizComp component = components.get(componentFqId);
            if (component == null) {
                IComponentMetaData compMetaData = bizComponentMetaDataRegistry.getComponentMetaData(componentFqId);
                if (compMetaData == null) {
                    // An unknown fqId returns null and caches nothing, so a later call tries again
                    // against the registry's current contents.
                    return null;
                }
                try {
                    // A missing class, a missing no-arg constructor, a failing constructor or a
                    // class that is not an AbsDynamicBizComp are all wrapped in
                    // SystemRuntimeException.
                    component = (AbsDynamicBizComp) Class.forName(compMetaData.getClassName()).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new SystemRuntimeException("SKFS1005", null, e);
                }
                // The fqId must be set before first use, because AbsDynamicBizComp looks up its
                // method metadata by it and passes it to each unit it creates.
                component.setComponentFqId(componentFqId);
                components.put(componentFqId, component);
            }
            return component;
        }
    }

    /**
     * 컴포넌트 메서드를 호출한다. 메서드의 서비스 txId가 현재 트랜잭션의 txId와 같을 때만 서비스 호출로 본다.
     */
    public IDataSet invokeComponentMethod(Object component, String methodName, IDataSet requestData, IOnlineContext onlineCtx) {
        AbsDynamicBizComp bizComp = (AbsDynamicBizComp) component;
        IMethodMetaData methodMetaData = bizComponentMetaDataRegistry.getComponentMetaData(bizComp.getComponentFqId()).getMethodMetaData(methodName);
        // Example: with a current txId of TX1, a method whose metadata txId is TX1 is a service
        // call. A null metadata txId, or no metadata for the method, gives false, and the call
        // still goes ahead.
        boolean isService = methodMetaData != null && onlineCtx.getTransaction().getTxId().equals(methodMetaData.getTxId());
        return bizComp.invokeBizUnitMethod(methodName, requestData, onlineCtx, isService);
    }

    /**
     * 만든 컴포넌트의 업무 클래스 객체를 모두 destroy() 한다.
     */
    public void destroy() {
        List<AbsDynamicBizComp> created;
        // The map is copied and cleared under the lock, and components are destroyed outside it,
        // so slow unit destroys do not block lookups. A later getComponentObject builds fresh
        // objects.
        synchronized (components) {
            created = new ArrayList<AbsDynamicBizComp>(components.values());
            components.clear();
        }
        for (AbsDynamicBizComp component : created) {
            component.destroy();
        }
    }
}
