package brariza.framework.core.log;

import java.util.Map;

/**
 * 실행되는 SQL을 현재 스레드의 문맥(온라인 컨텍스트, statement, 로거)과 함께 기록하는 로거.
 * <p>
 * 문맥 Map의 키는 "_oc"(IOnlineContext), "_statement"(String), "_logger"(Log)이다.
 */
public interface IContextedSqlLog {

    /**
     * 현재 스레드의 문맥을 설정한다. null이면 문맥을 지운다.
     * 
     * @param context 문맥
     */
    void setContext(Map context);

    /**
     * 실행할 SQL을 기록한다.
     * 
     * @param sql SQL
     * @param params 바인드 파라미터
     */
    void logSql(String sql, Map params);

    /**
     * SQL 실행 후 호출된다.
     * 
     * @param sql SQL
     * @param params 바인드 파라미터
     */
    void logSqlAfter(String sql, Map params);
}
