package brariza.framework.coreext.pojo.biz;

import brariza.framework.coreext.pojo.biz.base.BaseBizComponent;

/**
 * 특정 PROCESS에만 속하지 않고 여러 PROCESS에 의해 공유되거나 다른 component들로부터 공유되는 업무 클래스를 만들기 위해 이 클래스를 사용하여 작성한다.
 * 
 */
public abstract class SharedBizComponent extends BaseBizComponent {
    // NOP
}
