package brariza.framework.core.biz;

/**
 * 업무 클래스를 찾아주는 provider (업무 컴포넌트).
 */
public interface IBizUnitProvider {

    /**
     * 주어진 클래스의 업무 클래스 객체를 리턴한다. 컴포넌트마다 클래스당 하나만 만든다.
     *
     * @param unitClass 업무 클래스
     * @return 업무 클래스 객체
     */
    IBizUnit lookupBizUnit(Class<?> unitClass);
}
