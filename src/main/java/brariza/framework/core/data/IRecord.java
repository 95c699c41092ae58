package brariza.framework.core.data;

import java.util.Map;

/**
 * 조회 결과의 한 행 (컬럼명 -> 값)
 */
public interface IRecord extends Map<String, Object> {
}
