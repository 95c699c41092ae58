package brariza.framework.core.biz.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brariza.framework.core.biz.IBizUnit;
import brariza.framework.core.biz.IBizUnitProvider;
import brariza.framework.core.component.IBizComponentMetaDataRegistry;
import brariza.framework.core.component.IMethodMetaData;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.FwkRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;

/**
 * 업무 컴포넌트의 최상위 클래스.
 * <p>
 * 컴포넌트 메서드는 메타데이터(IMethodMetaData.getBizUnitId())가 가리키는 업무 클래스의 같은 이름의 public 메서드
 * {@code IDataSet m(IDataSet, IOnlineContext)} 를 호출하며, 그 앞뒤로 before/after/exception/finally hook을 실행한다.
 * 업무 클래스는 컴포넌트마다 클래스당 한 번 만들어진다.
 */
public abstract class AbsDynamicBizComp implements IBizUnitProvider {

    private static final String METADATA_REGISTRY_ID = "nc.core.IBizComponentMetaDataRegistry";

    /** 컴포넌트 fully qualified id (class load manager가 생성 시 세팅) */
    private String componentFqId;

    /** 업무 클래스 -> 업무 클래스 객체 */
    private final Map<Class<?>, IBizUnit> bizUnits = new LinkedHashMap<Class<?>, IBizUnit>();

    public void setComponentFqId(String componentFqId) {
        this.componentFqId = componentFqId;
    }

    public String getComponentFqId() {
        return componentFqId;
    }

    /**
     * 업무 클래스의 메서드를 호출한다.
     *
     * @param execute_biz_m 실행할 업무 클래스의 메서드 이름
     * @param inDataSet input 데이터셋
     * @param onlineCtx 온라인 컨텍스트
     * @param isService 서비스 매핑되어 진입한 것이면 true
     * @return 업무 클래스의 메서드가 return하는 output 데이터셋
     */
    public IDataSet invokeBizUnitMethod(String execute_biz_m, IDataSet inDataSet, IOnlineContext onlineCtx, boolean isService) {
        IBizUnit bizUnit = lookupBizUnitByMethodName(execute_biz_m);
        IDataSet outDataSet = null;
        Exception occurred = null;
        try {
            beforeInvoke(execute_biz_m, bizUnit, inDataSet, onlineCtx);
            Method method = bizUnit.getClass().getMethod(execute_biz_m, IDataSet.class, IOnlineContext.class);
            outDataSet = (IDataSet) method.invoke(bizUnit, inDataSet, onlineCtx);
            afterInvoke(execute_biz_m, bizUnit, inDataSet, outDataSet, onlineCtx);
            return outDataSet;
        } catch (Exception e) {
            Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            occurred = (Exception) cause;
            handleException(execute_biz_m, bizUnit, inDataSet, onlineCtx, occurred);
            if (occurred instanceof RuntimeException) {
                throw (RuntimeException) occurred;
            }
            throw new SystemRuntimeException("SKFS1005", null, occurred);
        } finally {
            handleFinally(execute_biz_m, bizUnit, inDataSet, outDataSet, onlineCtx, occurred);
        }
    }

    /**
     * 메서드 이름으로 이 컴포넌트의 메서드 메타데이터를 찾아 그 업무 클래스 객체를 리턴한다.
     *
     * @param execute_biz_m 컴포넌트 메서드 이름
     * @return 업무 클래스 객체
     */
    protected IBizUnit lookupBizUnitByMethodName(String execute_biz_m) {
        IBizComponentMetaDataRegistry registry = (IBizComponentMetaDataRegistry) ComponentRegistry.lookup(METADATA_REGISTRY_ID);
        IMethodMetaData methodMetaData = registry.getComponentMetaData(componentFqId).getMethodMetaData(execute_biz_m);
        if (methodMetaData == null) {
            throw new FwkRuntimeException("SKFS4058", new String[] { componentFqId, execute_biz_m });
        }
        try {
            return lookupBizUnit(Class.forName(methodMetaData.getBizUnitId(), true, getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new SystemRuntimeException("SKFS1005", null, e);
        }
    }

    /**
     * 업무 클래스 객체를 리턴한다. 처음 찾을 때 만들어 provider와 컴포넌트 fqId를 넘기고 init()을 호출한다.
     */
    public IBizUnit lookupBizUnit(Class<?> unitClass) {
        synchronized (bizUnits) {
            IBizUnit bizUnit = bizUnits.get(unitClass);
            if (bizUnit == null) {
                try {
                    bizUnit = (IBizUnit) unitClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new SystemRuntimeException("SKFS1005", null, e);
                }
                bizUnit.setBizUnitProvider(this);
                bizUnit.setComponentFqId(componentFqId);
                bizUnit.init();
                bizUnits.put(unitClass, bizUnit);
            }
            return bizUnit;
        }
    }

    /**
     * 만들어진 업무 클래스 객체를 모두 destroy() 하고 버린다.
     */
    public void destroy() {
        List<IBizUnit> units;
        synchronized (bizUnits) {
            units = new ArrayList<IBizUnit>(bizUnits.values());
            bizUnits.clear();
        }
        for (IBizUnit unit : units) {
            unit.destroy();
        }
    }

    /** 업무 클래스 메서드 호출 전 hook. 기본 구현은 아무것도 하지 않는다. */
    protected void beforeInvoke(String execute_biz_m, IBizUnit srcBizUnit, IDataSet inDataSet, IOnlineContext onlineCtx) {
        // NOP
    }

    /** 업무 클래스 메서드 정상 호출 후 hook. 기본 구현은 아무것도 하지 않는다. */
    protected void afterInvoke(String execute_biz_m, IBizUnit destBizUnit, IDataSet inDataSet, IDataSet outDataSet, IOnlineContext onlineCtx) {
        // NOP
    }

    /** 업무 클래스 메서드 호출 중 예외 hook. 예외는 hook 후에 다시 던져진다. 기본 구현은 아무것도 하지 않는다. */
    protected void handleException(String execute_biz_m, IBizUnit srcBizUnit, IDataSet inDataSet, IOnlineContext onlineCtx, Exception osce) {
        // NOP
    }

    /** 업무 클래스 메서드 호출의 finally hook. 기본 구현은 아무것도 하지 않는다. */
    protected void handleFinally(String execute_biz_m, IBizUnit srcBizUnit, IDataSet inDataSet, IDataSet outDataSet, IOnlineContext onlineCtx,
            Exception osce) {
        // NOP
    }
}
