package brariza.framework.core.component;

import java.util.Map;

/**
 * IO 레이아웃 메타데이터.
 */
public interface IIoLayoutMetaData {

    /**
     * @return 순서대로 필드 이름 -> 필드 길이 (인코딩의 byte 수)
     */
    Map<String, Integer> getIoMetaData();
}
