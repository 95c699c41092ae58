package brariza.framework.core.service.filter;

import org.springframework.beans.factory.BeanNameAware;

/**
 * 서비스 필터의 기본 클래스. 필터 id는 bean 이름이다.
 */
public abstract class AbsServiceFilter implements IServiceFilter, BeanNameAware {

    /** 필터 설명 */
    protected String desc;

    private String beanName;

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getFilterId() {
        return beanName;
    }

    public String getDescription() {
        return desc;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    /**
     * 필터 초기화. 기본 구현은 아무것도 하지 않는다.
     */
    public void init() {
        // NOP
    }

    @Override
    public String toString() {
        return "IServiceFilter(" + getClass().getName() + ") - " + getFilterId() + " :: " + getDescription();
    }
}
