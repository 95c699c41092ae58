package brariza.framework.core.component;

import java.util.Properties;

/**
 * 업무 컴포넌트 메타데이터.
 */
public interface IComponentMetaData {

    String getFqId();

    /**
     * @return 컴포넌트 클래스 이름
     */
    String getClassName();

    /**
     * @return 컴포넌트 속성 (예: prev_filter_1, post_filter_1)
     */
    Properties getAttributeAll();

    /**
     * @return 메타데이터를 적재한 시각 (ms)
     */
    long getLoadedTimeMillis();

    /**
     * @return 메서드 id의 메타데이터, 없으면 null
     */
    IMethodMetaData getMethodMetaData(String methodId);
}
