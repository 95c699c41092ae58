package brariza.framework.coreext.pojo.biz;

import brariza.framework.coreext.pojo.biz.base.BaseBizComponent;

/**
 * <pre>
 * online 용 business component class
 * 기능은 없고, 형식상 생성
 * </pre>
 *
 */
public abstract class OnlineBizComponent extends BaseBizComponent {

  // NOP
  
}
