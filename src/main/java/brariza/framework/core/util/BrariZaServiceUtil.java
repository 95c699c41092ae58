package brariza.framework.core.util;

import brariza.framework.core.component.IBizComponentMetaDataRegistry;
import brariza.framework.core.component.IMethodMetaData;
import brariza.framework.core.ioc.ComponentRegistry;

/**
 * 서비스(txId) 메타데이터 조회 유틸리티.
 */
public final class BrariZaServiceUtil {

    private static final String REGISTRY_ID = "nc.core.IBizComponentMetaDataRegistry";

    private BrariZaServiceUtil() {
    }

    /**
     * 서비스의 메소드 메타데이터를 조회한다.
     * 
     * @param txId 서비스 ID
     * @return 메소드 메타데이터, 등록되지 않은 서비스이면 null
     */
    public static IMethodMetaData getMethodMetaData(String txId) {
        IBizComponentMetaDataRegistry registry = (IBizComponentMetaDataRegistry) ComponentRegistry.lookup(REGISTRY_ID);
        return registry.getMethodMetaData(txId);
    }

    /**
     * 서비스를 구현한 컴포넌트의 fqId를 조회한다.
     * 
     * @param txId 서비스 ID
     * @return 컴포넌트 fqId, 등록되지 않은 서비스이면 null
     */
    public static String getComponentFqId(String txId) {
        IMethodMetaData methodMetaData = getMethodMetaData(txId);
        return methodMetaData == null ? null : methodMetaData.getComponentMetaData().getFqId();
    }
}
