package brariza.framework.core.data;

import java.util.LinkedHashMap;

/**
 * 컬럼 순서를 지키는 기본 행
 */
public class Record extends LinkedHashMap<String, Object> implements IRecord {

    private static final long serialVersionUID = 1L;
}
