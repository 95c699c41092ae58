package brariza.framework.integration.ibatis;

import java.util.HashMap;
import java.util.Map;

import brariza.framework.integration.db.ISqlManager;
import brariza.framework.integration.db.ISqlManagerFactory;

/**
 * 데이터소스 아이디 -> SQL 매니저 표에서 찾고, 없으면 컴포넌트 정규화명으로, 그래도 없으면 기본 매니저를 준다.
 */
public class SqlMapClientSqlManagerFactory implements ISqlManagerFactory {

    private Map<String, ISqlManager> sqlManagers = new HashMap<String, ISqlManager>();

    private ISqlManager defaultSqlManager;

    /**
     * @param sqlManagers 데이터소스 아이디(componentFqId, componentFqId + "_" + option 또는 전용 키) -> SQL 매니저
     */
    public void setSqlManagers(Map<String, ISqlManager> sqlManagers) {
        this.sqlManagers = sqlManagers;
    }

    public void setDefaultSqlManager(ISqlManager defaultSqlManager) {
        this.defaultSqlManager = defaultSqlManager;
    }

    public ISqlManager getSqlManager(String componentFqId, String dataSourceId) {
        ISqlManager sqlManager = sqlManagers.get(dataSourceId);
        if (sqlManager == null) {
            sqlManager = sqlManagers.get(componentFqId);
        }
        return sqlManager == null ? defaultSqlManager : sqlManager;
    }
}
