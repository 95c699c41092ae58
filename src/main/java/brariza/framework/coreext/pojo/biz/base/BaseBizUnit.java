package brariza.framework.coreext.pojo.biz.base;

import brariza.framework.core.biz.IBizUnit;
import brariza.framework.core.biz.IBizUnitProvider;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.log.LogManager;

import org.apache.commons.logging.Log;

/**
 * 업무 클래스의 기본 클래스. 보통 직접 사용하지는 않고 service layer에서 이 클래스를 확장해서 업무 클래스를 만든다.
 */
public abstract class BaseBizUnit implements IBizUnit {

    /** 업무 클래스명 */
    private String unitName;

    public BaseBizUnit() {
        // Fixed at construction from the runtime class, so each subclass reports its own simple
        // name. For example, a.b.OrderUnit gives "OrderUnit".
        unitName = getClass().getSimpleName();
    }

    /** 업무 컴포넌트 아이디 */
    protected String componentId = null;

    /** 업무 클래스 프로바이더 */
    protected IBizUnitProvider bizLogicProvider = null;

    /**
     * 업무클래스 오브젝트 초기화 시 호출된다. 기본 구현은 아무것도 하지 않는다.
     */
    public void init() {
        // NOP
    }

    /**
     * 업무클래스 오브젝트 종료 시 호출된다. 기본 구현은 아무것도 하지 않는다.
     */
    public void destroy() {
        // NOP
    }

    /**
     * 업무클래스 오브젝트가 버려질 때 종료해야할 오브젝트가 있는 경우 이 메소드를 구현하면 된다.
     * <p>
     * 기본 구현은 super.finalize()를 수행한다.
     * 
     * @see Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Keep this super call in overrides so Object's finalization still runs.
        super.finalize();
    }

    /**
     * bizLogicProvider를 세팅한다.
     * 
     * @param bizLogicProvider 업무 클래스 프로바이더
     */
    public void setBizUnitProvider(IBizUnitProvider bizLogicProvider) {
        this.bizLogicProvider = bizLogicProvider;
    }

    /**
     * bizLogicProvider를 리턴한다.
     * 
     * @return bizLogicProvider
     */
    public IBizUnitProvider getBizUnitProvider() {
        return bizLogicProvider;
    }

    /**
     * componentId를 세팅한다.
     * 
     * @param componentId 컴포넌트아이디
     */
    public void setComponentFqId(String componentId) {
        // The accessor names say FqId, but the value is stored in componentId.
        this.componentId = componentId;
    }

    /**
     * componentId를 리턴한다.
     * 
     * @return componentId
     */
    public String getComponentFqId() {
        return componentId;
    }

    /**
     * 업무 클래스 이름을 리턴
     * <p>
     * 업무 클래스명은 단순하게 해당 클래스의 "SimpleName"을 구한 것
     * 
     * @return 업무 클래스 이름
     */
    public String getUnitName() {
        return unitName;
    }

    /**
     * 내부의 trace logger를 구하여 리턴한다.
     * <p>
     * LogManager.getDevLog()로 구한 로거를 반환한다.
     * 
     * @param onlineCtx IOnlineContext
     * @return Trace Log
     */
    protected final Log getLog(IOnlineContext onlineCtx) {
        // Declared final so every unit gets its logger from LogManager the same way.
        return LogManager.getDevLog(onlineCtx, true);
    }
}
