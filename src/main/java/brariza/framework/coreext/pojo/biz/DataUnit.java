package brariza.framework.coreext.pojo.biz;

import brariza.framework.coreext.pojo.biz.base.BaseBizUnitDBAccessable;

/**
 * <pre>
 * 데이터 업무유닛 class (공유 Data Unit 루트)
 * 기능은 없고, 형식상 생성
 * </pre>
 *
 */
public abstract class DataUnit extends BaseBizUnitDBAccessable {

  // NOP

}
