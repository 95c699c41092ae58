package brariza.framework.coreext.pojo.biz;

import brariza.framework.coreext.pojo.biz.base.BaseBizUnitDBAccessable;

/**
 * <pre>
 * DB 접근이 가능한 function 업무유닛 class (NormalUnit의 상위)
 * 기능은 없고, 형식상 생성
 * </pre>
 *
 */
public abstract class FunctionDataUnit extends BaseBizUnitDBAccessable {

  // NOP

}
