/*
 * Holds one IO layout as a map from field name to byte length. It is set from IoC configuration
 * and found through the registry by component and layout id.
 */
package brariza.framework.core.component.internal;

import java.util.Map;

import brariza.framework.core.component.IIoLayoutMetaData;

/**
 * IoC 설정으로 만드는 IO 레이아웃 메타데이터.
 */
public class IoLayoutMetaData implements IIoLayoutMetaData {

    private Map<String, Integer> ioMetaData;

    public Map<String, Integer> getIoMetaData() {
        return ioMetaData;
    }

    public void setIoMetaData(Map<String, Integer> ioMetaData) {
        this.ioMetaData = ioMetaData;
    }
}
