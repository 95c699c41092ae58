package brariza.framework.coreext.pojo.biz.base;

import java.lang.reflect.Method;

import brariza.framework.core.component.IBizClassLoadManager;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.FwkRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.coreext.pojo.biz.SharedBizComponent;

/**
 * POJO 방식의 BizComponent를 다루기 위한 클래스
 * 
 */
public final class BizComponentCaller {

    /** 업무클래스 로더 */
    private static IBizClassLoadManager bizClassLoadManager = (IBizClassLoadManager) ComponentRegistry.lookup("nc.core.IBizClassLoadManager");

    /**
     * componentFqId에 해당하는 POJO 업무클래스가 그 내부에 methodName이라는 이름을 가진 메서드를 가지고 있는지 검사한다.
     * <p>
     * componentFqId는 "aa.bb.cc.SomeBizComp"와 같이 fully qualified id로 지정해야 한다.
     * 
     * @param componentFqId 확인 대상 컴포넌트 fully qualified id
     * @param methodName 검사 대상 메서드 명
     * @return true면, 찾은 것
     */
    public static final boolean existsBizMethod(String componentFqId, String methodName) {
        return bizClassLoadManager.existsMethod(componentFqId, methodName);
    }

    /**
     * 주어진 compId에 해당하는 컴포넌트가 SharedBizComponent인지 확인
     * 
     * @param compFqId compFqId
     * @return true면, SharedBizComponent인 것
     */
    public static final boolean isSharedBizComponent(String compFqId) {
        // The component is looked up on every call; nothing is cached in this class.
        Object compObj = bizClassLoadManager.getComponentObject(compFqId);
        if (compObj == null) {
            // An unknown id throws instead of returning false.
            throw new FwkRuntimeException("SKFS4056", new String[] { compFqId });
        }

        // instanceof also counts subclasses of SharedBizComponent.
        if (compObj instanceof SharedBizComponent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 공유타입 업무클래스의 인스턴스를 조회한다
     * 
     * @param callerCompFqId callerCompFqId
     * @param calleeCompFqId calleeCompFqId
     * @return SharedBizComponent
     */
    public static final SharedBizComponent lookupSharedBizComponent(String callerCompFqId, String calleeCompFqId) {
        return lookupSharedBizComponent(callerCompFqId, calleeCompFqId, true);
    }

    /**
     * 공유타입 업무클래스의 인스턴스를 조회한다
     * 
     * @param callerCompFqId callerCompFqId
     * @param calleeCompFqId calleeCompFqId
     * @param sameCompError sameCompError
     * @return SharedBizComponent
     */
    public static final SharedBizComponent lookupSharedBizComponent(String callerCompFqId, String calleeCompFqId, boolean sameCompError) {
        // 자신과 같은 컴포넌트면 오류 발생함
        if (sameCompError && calleeCompFqId.equals(callerCompFqId)) {
            // Only when sameCompError is true. The equals call is on the callee id, so a null
            // callee throws NullPointerException on this path.
            throw new RuntimeException("Unable to call the same Component[" + calleeCompFqId + "].");
        }

        final Object calleeCompObj = bizClassLoadManager.getComponentObject(calleeCompFqId);
        if (calleeCompObj == null) {
            // Same error code as isSharedBizComponent for an unknown component id.
            throw new FwkRuntimeException("SKFS4056", new String[] { calleeCompFqId });
        }

        if (calleeCompObj instanceof SharedBizComponent) {
            return ((SharedBizComponent) calleeCompObj);
        } else {
            // Non-shared components are refused, so only SharedBizComponent subclasses can be
            // reached through this lookup.
            throw new RuntimeException("You can only lookup SharedBizComponent.");
        }
    }

    public static IDataSet callBizComponentByDirect(String callerCompFqId, SharedBizComponent calleeCompObj, String methodName, IDataSet inData,
            IOnlineContext onlineCtx) {
        // Goes straight to the load manager without the facade, so no transaction-attribute method
        // is chosen on this path.
        return bizClassLoadManager.invokeComponentMethod(calleeCompObj, methodName, inData, onlineCtx);
    }

    public static IDataSet callBizComponentByRequiresNew(String callerCompFqId, BaseBizComponent calleeCompObj, String methodName, IDataSet inData,
            IOnlineContext onlineCtx) {
        // The name must match a public facade method taking (Object, String, IValueObject,
        // IOnlineContext).
        return _callBizComponent("invokeByRequiresNew", callerCompFqId, calleeCompObj, methodName, inData, onlineCtx);
    }

    public static IDataSet callBizComponentByRequired(String callerCompFqId, BaseBizComponent calleeCompObj, String methodName, IDataSet inData,
            IOnlineContext onlineCtx) {
        return _callBizComponent("invokeByRequired", callerCompFqId, calleeCompObj, methodName, inData, onlineCtx);
    }

    public static IDataSet callBizComponentByNotSupported(String callerCompFqId, BaseBizComponent calleeCompObj, String methodName, IDataSet inData,
            IOnlineContext onlineCtx) {
        return _callBizComponent("invokeByNotSupported", callerCompFqId, calleeCompObj, methodName, inData, onlineCtx);
    }

    private static IDataSet _callBizComponent(String txMethodId, String callerCompFqId, BaseBizComponent calleeCompObj, String methodName, IDataSet inData,
            IOnlineContext onlineCtx) {
        try {
            // A fresh facade object is created for each call.
            final Object facade = BizServiceLocator.createFacadeObject();
            // 트랜잭션 속성에 맞는 facade 메서드를 reflection으로 호출한다.
            final Method txMethod = facade.getClass().getMethod(txMethodId, new Class[] { Object.class, String.class, IValueObject.class, IOnlineContext.class });
            // The argument order must match the parameter types passed to getMethod above.
            final IDataSet responseData = (IDataSet) txMethod.invoke(facade, new Object[] { calleeCompObj, methodName, inData, onlineCtx });
            return BizServiceHelper.parseResponseData(responseData, false, onlineCtx);
        } catch (Exception e) {
            // A BaseRuntimeException raised before or around the reflective call is rethrown as
            // is.
            if (e instanceof BaseRuntimeException) {
                throw (BaseRuntimeException) e;
            }

            // cause가 BaseRuntimeException 인 경우, cause를 그대로 던진다.
            final Throwable cause = e.getCause();
            // Reflection wraps the callee's exception, so its cause is checked. Only one level is
            // unwrapped; a deeper BaseRuntimeException ends up inside SKFS1005.
            if (cause != null && cause instanceof BaseRuntimeException) {
                throw (BaseRuntimeException) cause;
            }

            // Everything else becomes SKFS1005 with the original exception as cause. This includes
            // a missing facade method for a bad txMethodId.
            throw new SystemRuntimeException("SKFS1005", null, e);
        }
    }

}
