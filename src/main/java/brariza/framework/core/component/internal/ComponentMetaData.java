/*
 * Holds one business component's configuration, filled by setters from IoC configuration: its
 * fqId, component class name, attributes, methods and IO layouts.
 * DefaultBizComponentMetaDataRegistry indexes these objects by fqId and links each method back to
 * its component. DefaultBizClassLoadManager instantiates className, and AbsDynamicBizComp resolves
 * method ids through getMethodMetaData.
 */
package brariza.framework.core.component.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import brariza.framework.core.component.IComponentMetaData;
import brariza.framework.core.component.IMethodMetaData;

/**
 * IoC 설정으로 만드는 업무 컴포넌트 메타데이터.
 */
public class ComponentMetaData implements IComponentMetaData {

    private String fqId;
    private String className;
    private Properties attributes = new Properties();
    /**
     * Defaults to the moment this object is constructed, unless setLoadedTimeMillis overrides it.
     */
    private long loadedTimeMillis = System.currentTimeMillis();
    private List<MethodMetaData> methods = new ArrayList<MethodMetaData>();
    private Map<String, IoLayoutMetaData> ioLayouts = new LinkedHashMap<String, IoLayoutMetaData>();

    public String getFqId() {
        return fqId;
    }

    public void setFqId(String fqId) {
        this.fqId = fqId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Properties getAttributeAll() {
        // Returns the held Properties object itself, so changes made by a caller are visible to
        // later readers.
        return attributes;
    }

    public void setAttributes(Properties attributes) {
        this.attributes = attributes;
    }

    public long getLoadedTimeMillis() {
        return loadedTimeMillis;
    }

    public void setLoadedTimeMillis(long loadedTimeMillis) {
        this.loadedTimeMillis = loadedTimeMillis;
    }

    public List<MethodMetaData> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodMetaData> methods) {
        this.methods = methods;
    }

    public Map<String, IoLayoutMetaData> getIoLayouts() {
        return ioLayouts;
    }

    public void setIoLayouts(Map<String, IoLayoutMetaData> ioLayouts) {
        this.ioLayouts = ioLayouts;
    }

    public IMethodMetaData getMethodMetaData(String methodId) {
        // Linear search by id with no index. The first method whose id matches wins, so a later
        // duplicate id is never returned, and no match gives null.
        for (MethodMetaData method : methods) {
            if (method.getId().equals(methodId)) {
                return method;
            }
        }
        return null;
    }
}
