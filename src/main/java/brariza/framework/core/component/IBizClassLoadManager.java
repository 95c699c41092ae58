package brariza.framework.core.component;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

/**
 * 업무 컴포넌트 객체를 fqId로 관리하고 그 메서드를 호출한다.
 */
public interface IBizClassLoadManager {

    /**
     * @return 컴포넌트 메타데이터에 methodName 메서드가 있으면 true
     */
    boolean existsMethod(String componentFqId, String methodName);

    /**
     * @return 컴포넌트 객체, 모르는 fqId면 null
     */
    Object getComponentObject(String componentFqId);

    /**
     * 컴포넌트 객체의 메서드를 호출한다.
     */
    IDataSet invokeComponentMethod(Object component, String methodName, IDataSet requestData, IOnlineContext onlineCtx);
}
