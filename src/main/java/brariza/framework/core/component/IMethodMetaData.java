package brariza.framework.core.component;

import java.util.Map;

/**
 * 업무 컴포넌트 메서드 메타데이터.
 */
public interface IMethodMetaData {

    /**
     * @return 메서드 id (업무 클래스의 메서드 이름)
     */
    String getId();

    /**
     * @return 업무 클래스 이름
     */
    String getBizUnitId();

    /**
     * @return 서비스 txId, 서비스가 아니면 null
     */
    String getTxId();

    /**
     * @return 입력 IO 메타데이터 (필드 이름 -> byte 길이)
     */
    Map<String, Integer> getInputIoMetaData();

    /**
     * @return 출력 IO 메타데이터 (필드 이름 -> byte 길이)
     */
    Map<String, Integer> getOutputIoMetaData();

    IComponentMetaData getComponentMetaData();
}
