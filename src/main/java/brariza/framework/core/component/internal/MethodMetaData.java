/*
 * Describes one component method: its id, the business unit class that implements it, an optional
 * service txId, and input and output field byte lengths. The registry sets the owning component,
 * so getComponentMetaData returns null until setComponents has processed a list that contains this
 * method.
 */
package brariza.framework.core.component.internal;

import java.util.Map;

import brariza.framework.core.component.IComponentMetaData;
import brariza.framework.core.component.IMethodMetaData;

/**
 * IoC 설정으로 만드는 업무 컴포넌트 메서드 메타데이터. 소속 컴포넌트는 registry가 세팅한다.
 */
public class MethodMetaData implements IMethodMetaData {

    private String id;
    /**
     * Fully qualified class name, loaded by AbsDynamicBizComp with the component's class loader.
     * That class needs a public method named after id that takes IDataSet and IOnlineContext.
     */
    private String bizUnitId;
    /**
     * Null for non-service methods. The registry indexes services by it, and the class load
     * manager compares it with the current transaction's txId.
     */
    private String txId;
    private Map<String, Integer> inputIoMetaData;
    private Map<String, Integer> outputIoMetaData;
    private IComponentMetaData componentMetaData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public Map<String, Integer> getInputIoMetaData() {
        return inputIoMetaData;
    }

    public void setInputIoMetaData(Map<String, Integer> inputIoMetaData) {
        this.inputIoMetaData = inputIoMetaData;
    }

    public Map<String, Integer> getOutputIoMetaData() {
        return outputIoMetaData;
    }

    public void setOutputIoMetaData(Map<String, Integer> outputIoMetaData) {
        this.outputIoMetaData = outputIoMetaData;
    }

    public IComponentMetaData getComponentMetaData() {
        return componentMetaData;
    }

    public void setComponentMetaData(IComponentMetaData componentMetaData) {
        this.componentMetaData = componentMetaData;
    }
}
