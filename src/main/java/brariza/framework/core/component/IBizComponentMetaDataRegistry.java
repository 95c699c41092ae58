package brariza.framework.core.component;

/**
 * 업무 컴포넌트 메타데이터 저장소.
 */
public interface IBizComponentMetaDataRegistry {

    /**
     * @return fqId의 컴포넌트 메타데이터, 없으면 null
     */
    IComponentMetaData getComponentMetaData(String componentFqId);

    /**
     * @return 컴포넌트의 IO 레이아웃 메타데이터, 없으면 null
     */
    IIoLayoutMetaData getIoLayoutMetaData(String componentFqId, String ioLayoutId);

    /**
     * @return 서비스 txId에 매핑된 메서드 메타데이터, 없으면 null
     */
    IMethodMetaData getMethodMetaData(String txId);
}
