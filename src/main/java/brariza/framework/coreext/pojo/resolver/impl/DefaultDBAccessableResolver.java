package brariza.framework.coreext.pojo.resolver.impl;

import java.util.HashMap;
import java.util.Map;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecord;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.log.IContextedSqlLog;
import brariza.framework.core.log.LogManager;
import brariza.framework.coreext.pojo.biz.base.BaseContextedSqlLog;
import brariza.framework.coreext.pojo.resolver.IDBAccessableResolver;
import brariza.framework.integration.db.ISqlManager;
import brariza.framework.integration.db.ISqlManagerFactory;

/**
 * IDBAccessableResolver 기본 구현
 * 
 */
public class DefaultDBAccessableResolver implements IDBAccessableResolver {
    /**
     * Null until it is set or until prepare looks it up in ComponentRegistry on first use.
     */
    protected ISqlManagerFactory sqlManagerFactory;
    protected IContextedSqlLog contextedSqlLog;

    public static IDBAccessableResolver createDefault() {
        return new DefaultDBAccessableResolver();
    }

    protected boolean mergeUnitName = true;
    
    
    /**
     * null means the optional SQL log lookup in prepare has not yet run.
     */
    private Boolean _contextedSqlLogLoaded;

    /**
     * 내부에서 sqlManagerFactory, contextedSqlLog 이름을 사용하여 ComponentRegistry에서 검색하여 설정한다.
     */
    public DefaultDBAccessableResolver() {
    }

    /**
     * 생성과 동시에 설정을 수행한다.
     *  
     * @param sqlManagerFactory SqlManagerFactory
     * @param contextedSqlLog ContextedSqlLog
     * @param mergeUnitName Unit 이름 병합을 처리할 것인지 여부 true/false
     */
	public DefaultDBAccessableResolver(ISqlManagerFactory sqlManagerFactory, IContextedSqlLog contextedSqlLog, boolean mergeUnitName) {
		 setSqlManagerFactory(sqlManagerFactory);
		 setContextedSqlLog(contextedSqlLog);
		 setMergeUnitName(mergeUnitName);
    }

    /**
     * SqlManagerFactory 설정
     * 
     * @param sqlManagerFactory SqlManagerFactory
     */
	public void setSqlManagerFactory(ISqlManagerFactory sqlManagerFactory) {
		this.sqlManagerFactory = sqlManagerFactory;
    }

    /**
     * ContextedSqlLog 설정
     * 
     * @param contextedSqlLog ContextedSqlLog
     */
    public void setContextedSqlLog(IContextedSqlLog contextedSqlLog) {
		this.contextedSqlLog = contextedSqlLog;
	}

    /**
     * Unit 이름 병합을 처리할 것인지 여부 설정 (기본값 true)
     * 
     * @param mergeUnitName
     */
	public void setMergeUnitName(boolean mergeUnitName) {
        this.mergeUnitName = mergeUnitName;
    }

    /**
     * OnlineContext를 이용하여 ISqlManager를 얻어온다.
     * 
     * @param onlineCtx OnlineContext
     * @return ISqlManager
     */
    public ISqlManager getSqlManager(IOnlineContext onlineCtx) {
        return getSqlManager(onlineCtx, null);
    }

    /**
     * OnlineContext를 이용하여 ISqlManager를 얻어온다.
     * 
     * @param onlineCtx OnlineContext
     * @param optionString "DATASOURCE"에 해당하는 옵션 문자열. 예)READ
     * @return ISqlManager
     */
	public ISqlManager getSqlManager(IOnlineContext onlineCtx, String optionString) {
		// Every public method calls prepare first, so components looked up lazily are in place
		// before use.
		prepare();		
		
		String dedicatedDataSourceKey = (String)onlineCtx.getAttribute("__DEDICATED_DATASOURCE_KEY__");

		String componentFqId = (String)onlineCtx.getAttribute("__COMP_FQ_ID__");
		// A dedicated data source key wins outright. Otherwise the component id is used, suffixed
		// with the option: component "CMP" with option "READ" gives "CMP_READ", and no option
		// gives "CMP". The component id is always passed as the first argument.
		String dataSourceId = (dedicatedDataSourceKey != null ? dedicatedDataSourceKey : (optionString == null ? componentFqId : componentFqId + "_" + optionString));
		
		return sqlManagerFactory.getSqlManager(componentFqId, dataSourceId);
	}

    /**
     * resource 속성에 설정된 statement name을 처리한다.
     * 
     * <p>예) "NC_TEST.CUSTOMER" -> "com.brariza.nc1.core.CoreTestCustomerUnit.NC_TEST.CUSTOMER"
     * 
     * @param onlineCtx OnlineContext
     * @param stmtName Statement Name
     * @return 변경된 Statement Name
     */
	public String resolveStatementName(IOnlineContext onlineCtx, String stmtName) {
		prepare();
		
		// Only names without a dot get the unit-name prefix: "CUSTOMER" becomes "<unit>.CUSTOMER",
		// while a name that already contains a dot is returned unchanged.
		if(mergeUnitName && stmtName.indexOf('.') < 0) {
			String unitName = (String)onlineCtx.getAttribute("__UNIT_NAME__");
			return unitName + "." + stmtName;
		}
		else
			return stmtName;
	}

    /**
     * SQL 로그를 위한 사전처리
     * 
     * @param onlineCtx OnlineContext
     * @param stmtName Statement Name
     */
	public void prepareSqlLog(IOnlineContext onlineCtx, String stmtName) {
		prepare();
		
		//ContextedSqlLog에 변수 설정
		if(contextedSqlLog != null) {
			// The SQL log reads these three keys. releaseSqlLog sets the context to null, so calls
			// should pair prepareSqlLog and releaseSqlLog around each statement.
			Map<String, Object> map = new HashMap<String, Object>(3);
			map.put(BaseContextedSqlLog.CONTEXT_KEY_ONLINECTX, onlineCtx);
			map.put(BaseContextedSqlLog.CONTEXT_KEY_STATEMENT, stmtName);
			map.put(BaseContextedSqlLog.CONTEXT_KEY_LOGGER, LogManager.getDevLog(onlineCtx, true));
			contextedSqlLog.setContext(map);
		}
	}

    /**
     * SQL 로그를 위한 사후처리
     * 
     * @param onlineCtx OnlineContext
     * @param stmtName Statement Name
     */
    public void releaseSqlLog(IOnlineContext onlineCtx, String stmtName) {
        prepare();
        
        if(contextedSqlLog != null)
            contextedSqlLog.setContext(null);
    }

    /**
     * SQL 파라미터 변환
     * 
     * @param onlineCtx OnlineContext
     * @param param 파라미터 (엔티티 또는 Map)
     * @return 변경된 파라미터 
     */
    public Object resolveParam(IOnlineContext onlineCtx, Object param) {
        return param;
    }

    /**
     * SQL 목록조회 결과 변환
     * 
     * @param onlineCtx OnlineContext
     * @param record
     */
    public void resolveSelectResult(IOnlineContext onlineCtx, IRecord record) {
    }
    
    
    protected void prepare() {
		if(sqlManagerFactory == null)
			sqlManagerFactory = (ISqlManagerFactory)ComponentRegistry.lookup("nc.db.ISqlManagerFactory");

		if(_contextedSqlLogLoaded == null) {
			if(contextedSqlLog == null) {
				// The hasComponent check keeps the SQL log optional; without the component, SQL
				// logging is skipped rather than the lookup failing.
				if(ComponentRegistry.hasComponent("nc.core.IContextedSqlLog"))
					contextedSqlLog = (IContextedSqlLog)ComponentRegistry.lookup("nc.core.IContextedSqlLog");
				else {
					_contextedSqlLogLoaded = false;
				}
			}
			_contextedSqlLogLoaded = true;
		}
	}    
}
