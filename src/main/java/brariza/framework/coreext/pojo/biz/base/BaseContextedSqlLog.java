package brariza.framework.coreext.pojo.biz.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.log.IContextedSqlLog;
import brariza.framework.core.log.impl.ExtendedLogMessage;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.integration.jdbc.SqlParameterSetter;

import org.apache.commons.logging.Log;

/**
 * SQL ID를 header에 추가하여 ONLINE LOGGER를 이용하여 SQL을 기록하는 로거이다.
 */
public class BaseContextedSqlLog implements IContextedSqlLog {

    /** Logger Key */
    public static final String CONTEXT_KEY_LOGGER = "_logger";

    /** SqlId Key */
    public static final String CONTEXT_KEY_STATEMENT = "_statement";

    /** Online Context Key */
    public static final String CONTEXT_KEY_ONLINECTX = "_oc";

    /**
     * Master switch. When false, setContext leaves the thread's cached entry untouched and every
     * lookup returns null.
     */
    protected boolean enabled;

    /** SQL을 로깅할 때 formatting 없이 한 줄 라인으로 표시할 것인지 여부 */
    protected boolean singleLine;

    /** 로깅에서 제외시킬 Stament Id. 정규표현식 사용 가능. */
    protected List<Pattern> skipStatements = new ArrayList<Pattern>();

    /** 스레드별로 컨텍스트 정보를 캐시한다 */
    protected ThreadLocal<CacheEntry> cache = new ThreadLocal<CacheEntry>();

    /**
     * 각 로거를 초기화 한다.
     */
    public void init() {
        // NOP
    }

    /**
     * 각 로거를 destroy한다.
     */
    public void destroy() {
        // NOP
    }

    /**
     * SQL 로깅 활성화 여부를 설정 한다.
     * 
     * @param enabled true/false
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * SQL을 로깅할 때 한 줄 라인으로 표시할 것인지 여부를 리턴한다.
     * 
     * @return isSingleLine
     */
    public boolean isSingleLine() {
        return singleLine;
    }

    /**
     * SQL을 로깅할 때 formatting 없이 한 줄 라인으로 표시할 것인지 여부를 세팅한다.
     * 
     * @param singleLine singleLine yn true/false
     */
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    /**
     * 로깅에서 제외시킬 SQL ID Pattern 목록 설정
     * 
     * @param skipStatementsMap skipStatementsMap
     */
    public void setSkipStatementsMap(Map<String, List<String>> skipStatementsMap) {
        if (skipStatementsMap != null) {
            // Only the list under the current framework id is used; other keys are ignored.
            // Patterns accumulate, so a second call adds to the list instead of replacing it.
            List<String> list = skipStatementsMap.get(BaseUtils.getFwkId());
            if (list != null) {
                for (String s : list) {
                    // An invalid regex throws here, after the earlier patterns in the list have
                    // already been added.
                    skipStatements.add(Pattern.compile(s));
                }
            }
        }
    }

    /**
     * 컨텍스트에 저장되어있는 로그, 온라인 컨텍스트 및 SQL ID정보를 조회하여 스레드별로 Caching 한다.
     * 
     * @param context context
     */
    public void setContext(Map context) {
        // While disabled, an entry cached earlier on this thread is not cleared.
        if (enabled) { // 로깅이 비활성화되어 있으면 로그객체를 꺼낼 필요가 없다.
            if (context != null) {
                CacheEntry cacheEntry = new CacheEntry(context);
                if (cacheEntry.isAvailable()) {
                    cache.set(cacheEntry);
                } else {
                    // Cleared instead of kept, so an incomplete or skipped statement cannot log
                    // with the previous statement's logger and id.
                    cache.set(null);
                }
            } else {
                cache.set(null);
            }
        }
    }

    /**
     * 로깅중이냐?
     * 
     * @return isEnabled
     */
    public boolean isEnabled() {
        // True only when enabled, an entry is cached for this thread, and that entry's logger has
        // debug on.
        if (enabled) {
            final Log log = getLogger();
            if (log != null) {
                return log.isDebugEnabled();
            }

        }
        return false;
    }

    /**
     * Skip Statement definition check.
     * 
     * @param statement statement
     * @return isSkipStatement
     */
    protected boolean isSkipStatement(final String statement) {
        for (Pattern p : skipStatements) {
            // matches() needs the whole id to match. For example, "order\..*" skips "order.select"
            // but not "x.order.select".
            if (p.matcher(statement).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 일반데이터 로그객체를 조회한다.
     * 
     * @return 일반로거객체;
     */
    protected Log getLogger() {
        if (enabled) { // 로깅이 비활성화되어 있으면 로그객체를 꺼낼 필요가 없다.
            final CacheEntry cacheEntry = cache.get();
            if (cacheEntry != null) {
                return cacheEntry.log;
            }
        }
        return null;
    }

    protected IOnlineContext getOnlineContext() {
        if (enabled) { // 로깅이 비활성화되어 있으면 로그객체를 꺼낼 필요가 없다.
            final CacheEntry cacheEntry = cache.get();
            if (cacheEntry != null) {
                return cacheEntry.onlineCtx;
            }
        }
        return null;
    }

    /**
     * SQL명세를 로깅한다.
     * 
     * @param sql sql
     * @param sqlParam sqlParam
     */
    public void logSql(final String sql, final Map sqlParam) {
        if (enabled) { // 로깅이 비활성화되어 있으면 로그객체를 꺼낼 필요가 없다.
            final CacheEntry cacheEntry = cache.get();
            if (cacheEntry != null) {
                final Log log = cacheEntry.log;
                // Safe to dereference, because only entries with a non-null logger are ever
                // cached.
                if (log.isDebugEnabled()) {
                    final String parsedSql = getParsedSql(sql, sqlParam);
                    // The header is "SQL-" plus the statement id. For example, "order.select"
                    // gives "SQL-order.select".
                    log.debug(new ExtendedLogMessage("D", "SQL-" + cacheEntry.stmtName, cacheEntry.onlineCtx, new Object[] { parsedSql }));
                }
            }
        }
    }

    /**
     * SQL수행후 호출
     * 
     * @param sql sql
     * @param sqlParam sqlParam
     */
    public void logSqlAfter(final String sql, final Map sqlParam) {
        // subclass 구현
    }

    /**
     * 템플릿의 바인드변수를 실제 값으로 치환한 Sql명세를 반환한다.
     * 
     * @param stmt stmt
     * @param sqlParam sqlParam
     * @return parsedSql
     */
    protected String getParsedSql(final String stmt, final Map sqlParam) {
        // A new setter is built per call, so a change to singleLine applies to the next logged
        // statement.
        SqlParameterSetter sqlParameterSetter = new SqlParameterSetter(stmt, singleLine);
        return sqlParameterSetter.format(sqlParam);
    }

    /**
     * 컨텍스트에서 꺼낸 로그, 온라인 컨텍스트 및 SQL ID정보를 담는 스레드별 캐시 항목.
     */
    protected class CacheEntry {
        private Log log;

        private IOnlineContext onlineCtx;

        private String stmtName;

        private boolean skipStmt;

        /**
         * 초기화
         * 
         * @param context context
         */
        public CacheEntry(final Map context) {
            // A missing key gives null, and a value of another type throws ClassCastException
            // here.
            this.onlineCtx = (IOnlineContext) context.get(CONTEXT_KEY_ONLINECTX);
            this.log = (Log) context.get(CONTEXT_KEY_LOGGER);
            this.stmtName = (String) context.get(CONTEXT_KEY_STATEMENT);
            // Skip patterns are matched once per context. Patterns added later do not affect an
            // entry already built.
            this.skipStmt = stmtName != null && isSkipStatement(stmtName);
        }

        /**
         * 로깅에 사용할 수 있는 항목인지 여부를 리턴한다.
         * 
         * @return isAvailable
         */
        public boolean isAvailable() {
            // The online context may be null; only the logger and the statement id are required.
            return !(log == null || stmtName == null || skipStmt);
        }

    }

    /**
     * 각 로거 클래스의 cacheEntry를 호출한다.
     * 
     * @return cacheEntry
     */
    protected CacheEntry getCacheEntry() {
        // Returns null when nothing usable was cached for this thread.
        return cache.get();
    }
}
