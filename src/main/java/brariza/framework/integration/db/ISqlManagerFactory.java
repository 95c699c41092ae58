package brariza.framework.integration.db;

/**
 * 컴포넌트와 데이터소스 아이디로 SQL 매니저를 찾는다.
 */
public interface ISqlManagerFactory {

    /**
     * @param componentFqId 컴포넌트 정규화명
     * @param dataSourceId 데이터소스 아이디 (componentFqId, componentFqId + "_" + option, 또는 전용 키)
     * @return SQL 매니저
     */
    ISqlManager getSqlManager(String componentFqId, String dataSourceId);
}
