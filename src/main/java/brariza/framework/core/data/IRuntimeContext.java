/*
 * Identifies the running component, unit and method, and carries a mutable method call depth.
 */
package brariza.framework.core.data;

import java.io.Serializable;

/**
 * 실행 중인 컴포넌트 메서드의 정보
 */
public interface IRuntimeContext extends Serializable {

    String getComponentFqId();

    String getBizUnitId();

    String getMethodId();

    int getMethodCallDepth();

    void setMethodCallDepth(int methodCallDepth);
}
