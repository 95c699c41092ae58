package brariza.framework.core.biz;

/**
 * 업무 클래스(unit). 컴포넌트가 한 번 만들어 provider와 컴포넌트 fqId를 넘겨준 뒤 init()을 호출한다.
 */
public interface IBizUnit {

    void init();

    void destroy();

    void setBizUnitProvider(IBizUnitProvider bizUnitProvider);

    void setComponentFqId(String componentFqId);
}
