/*
 * Identifies what is being run (a component, a business unit and a method), all fixed at
 * construction. It also holds a method call depth that starts at zero and stays mutable through
 * setMethodCallDepth.
 */
package brariza.framework.core.data;

/**
 * 기본 실행 정보
 */
public class RuntimeContext implements IRuntimeContext {

    private static final long serialVersionUID = 1L;

    private final String componentFqId;

    private final String bizUnitId;

    private final String methodId;

    private int methodCallDepth;

    public RuntimeContext(String componentFqId, String bizUnitId, String methodId) {
        this.componentFqId = componentFqId;
        this.bizUnitId = bizUnitId;
        this.methodId = methodId;
    }

    public String getComponentFqId() {
        return componentFqId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public String getMethodId() {
        return methodId;
    }

    public int getMethodCallDepth() {
        return methodCallDepth;
    }

    public void setMethodCallDepth(int methodCallDepth) {
        this.methodCallDepth = methodCallDepth;
    }
}
