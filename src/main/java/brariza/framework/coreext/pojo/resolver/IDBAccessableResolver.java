/*
 * Declares the SQL hooks used by business components: choosing a SQL manager from the context,
 * optionally for a named data source, mapping a statement name, preparing and releasing SQL
 * logging per statement, and adjusting a parameter object and each selected record.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecord;
import brariza.framework.integration.db.ISqlManager;

/**
 * Business Component AOP를 수행 시 SQL을 수행하기 위한 정보를 설정하기 위한 interface
 */
public interface IDBAccessableResolver {

	public ISqlManager getSqlManager(IOnlineContext onlineCtx);
	
	public ISqlManager getSqlManager(IOnlineContext onlineCtx, String dataSourceName);
	
	public String resolveStatementName(IOnlineContext onlineCtx, String statementName);
	
	public void prepareSqlLog(IOnlineContext onlineCtx, String statementName);
	
	public void releaseSqlLog(IOnlineContext onlineCtx, String statementName);
	
	public Object resolveParam(IOnlineContext onlineCtx, Object param);
	
	public void resolveSelectResult(IOnlineContext onlineCtx, IRecord result);
}
