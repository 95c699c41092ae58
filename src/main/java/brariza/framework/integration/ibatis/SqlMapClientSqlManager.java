/*
 * Runs named iBatis statements for queries, inserts, updates, deletes, procedure calls and
 * batches, turning result rows into Records and failures into DataException. Every call goes
 * through execute, which uses the calling thread's Session when startSession has set one, and
 * otherwise opens a Session for that call alone and closes it afterwards. A Session pairs a
 * dataSource connection with an iBatis session opened on it, and a depth count lets startSession
 * and endSession nest. init must run before any statement, since open uses the SqlMapClient it
 * builds. When a SQL logger is registered, the connection handed to iBatis is a proxy whose
 * prepared statements report their SQL and bound parameters.
 */
package brariza.framework.integration.ibatis;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecord;
import brariza.framework.core.data.IRecordSet;
import brariza.framework.core.data.Record;
import brariza.framework.core.data.RecordSet;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.DataException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.log.IContextedSqlLog;
import brariza.framework.integration.db.ISqlManager;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.client.SqlMapExecutor;
import com.ibatis.sqlmap.client.SqlMapSession;

/**
 * iBatis 2 SqlMapClient 위의 ISqlManager.
 * <p>
 * 호출마다 (또는 startSession ~ endSession 동안 스레드에 하나) dataSource에서 연결을 얻어 iBatis 세션에 사용자 연결로 준다.
 * 커밋은 하지 않으므로 dataSource는 auto-commit 연결이나 컨테이너가 관리하는 연결을 주어야 한다.
 * "nc.core.IContextedSqlLog"가 등록되어 있으면 연결을 java.lang.reflect.Proxy로 감싸 실행하는 각 PreparedStatement의
 * SQL과 바인드 파라미터(Integer 파라미터 번호(1부터) -> 값)를 logSql / logSqlAfter로 넘긴다.
 * <p>
 * 설정: configLocation(SqlMapConfig의 classpath 위치, useStatementNamespaces="true")과 dataSource, init-method="init".
 * 실패는 DataException("SKFS4006", {statement}).
 */
public class SqlMapClientSqlManager implements ISqlManager {

    private static final String SQL_ERROR = "SKFS4006";

    private DataSource dataSource;

    private String configLocation;

    /**
     * Built once by init and null until then, so every statement fails in open if init was
     * skipped.
     */
    private SqlMapClient sqlMapClient;

    private IContextedSqlLog contextedSqlLog;

    /**
     * Set after the first lookup attempt, so the registry is asked for the logger only once, and a
     * logger registered later is not picked up.
     */
    private volatile boolean contextedSqlLogLoaded;

    /**
     * Holds the Session opened by startSession for this thread; while it is empty, each call gets
     * its own Session.
     */
    private final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }

    /**
     * configLocation에서 SqlMapClient를 만든다.
     */
    public void init() {
        // try-with-resources closes the config reader whether building succeeds or fails, and an
        // unreadable location becomes IllegalStateException.
        try (Reader reader = Resources.getResourceAsReader(configLocation)) {
            sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Can not read sqlMap config " + configLocation, e);
        }
    }

    public IRecordSet queryForRecordSet(String stmtName, Object param, IOnlineContext onlineCtx, IRecordResolver recordResolver) {
        RecordSet recordSet = new RecordSet();
        execute(stmtName, executor -> {
            // Rows are added one at a time as iBatis streams them, each after the resolver has
            // adjusted its Record.
            executor.queryWithRowHandler(stmtName, param, row -> recordSet.addRecord(resolve(toRecord(row), recordResolver)));
            return null;
        });
        return recordSet;
    }

    public IRecordSet queryForRecordSet(String stmtName, Object param, int pageNo, int rowPerPage, IOnlineContext onlineCtx,
        IRecordResolver recordResolver) {
        // A page size of zero or less means no paging, so every row is returned.
        if (rowPerPage <= 0) {
            return queryForRecordSet(stmtName, param, onlineCtx, recordResolver);
        }
        // Pages count from 1, and a pageNo below 1 counts as 1; for pageNo 3 and rowPerPage 20,
        // skip is 40 and rows 41 to 60 come back.
        int skip = (Math.max(pageNo, 1) - 1) * rowPerPage;
        List<?> rows = execute(stmtName, executor -> executor.queryForList(stmtName, param, skip, rowPerPage));
        RecordSet recordSet = new RecordSet();
        for (Object row : rows) {
            recordSet.addRecord(resolve(toRecord(row), recordResolver));
        }
        return recordSet;
    }

    public Object queryForObject(String stmtName, Object param, IOnlineContext onlineCtx) {
        return execute(stmtName, executor -> executor.queryForObject(stmtName, param));
    }

    public void queryWithRowHandler(String stmtName, Object param, IOnlineContext onlineCtx, IRowHandler rowHandler) {
        queryWithRowHandler(stmtName, param, rowHandler);
    }

    public void queryWithRowHandler(String stmtName, Object param, IRowHandler rowHandler) {
        // Read once before the query; a null result type hands the raw iBatis row to the handler,
        // and any other value turns each row into a Record.
        Class<?> resultType = rowHandler.getResultType();
        execute(stmtName, executor -> {
            executor.queryWithRowHandler(stmtName, param, row -> rowHandler.handleRow(resultType == null ? row : toRecord(row)));
            return null;
        });
    }

    public Object insert(String stmtName, Object param, IOnlineContext onlineCtx) {
        return execute(stmtName, executor -> executor.insert(stmtName, param));
    }

    public int update(String stmtName, Object param, IOnlineContext onlineCtx) {
        return execute(stmtName, executor -> executor.update(stmtName, param));
    }

    public int delete(String stmtName, Object param, IOnlineContext onlineCtx) {
        return execute(stmtName, executor -> executor.delete(stmtName, param));
    }

    public Object executeProcedure(String procId, Map param, IOnlineContext onlineCtx) {
        // The procedure runs through update, and the same map is returned so values the statement
        // writes into it reach the caller.
        execute(procId, executor -> executor.update(procId, param));
        return param;
    }

    public void beginBatch() {
        try {
            // Needs a thread session from startSession, because without one get() returns null;
            // the batch then gathers statements from later calls on this thread until endBatch.
            threadSession.get().sqlMapSession.startBatch();
        } catch (SQLException e) {
            throw new DataException(SQL_ERROR, new String[] { "beginBatch" }, e);
        }
    }

    public int endBatch() {
        try {
            // Runs the gathered statements and returns the row count iBatis reports.
            return threadSession.get().sqlMapSession.executeBatch();
        } catch (SQLException e) {
            throw new DataException(SQL_ERROR, new String[] { "endBatch" }, e);
        }
    }

    public void startSession() {
        Session session = threadSession.get();
        // A nested start only raises the depth, so an inner endSession does not close the outer
        // session; the sequence start, start, end, end closes at the second end.
        if (session != null) {
            session.depth++;
        } else {
            threadSession.set(open("startSession"));
        }
    }

    public void endSession() {
        Session session = threadSession.get();
        // The depth drops first, and the session leaves the thread before it is closed, so a close
        // failure does not leave it attached; endSession with no session does nothing.
        if (session != null && --session.depth == 0) {
            threadSession.remove();
            close(session);
        }
    }

    /** iBatis가 돌려준 Map 행(resultClass java.util.HashMap 등)을 Record로 옮긴다. */
    @SuppressWarnings("unchecked")
    static IRecord toRecord(Object row) {
        Record record = new Record();
        // The cast assumes each row is a Map with String keys; any other row type throws
        // ClassCastException.
        record.putAll((Map<String, Object>) row);
        return record;
    }

    private static IRecord resolve(IRecord record, IRecordResolver recordResolver) {
        if (recordResolver != null) {
            recordResolver.resolve(record);
        }
        return record;
    }

    /** 스레드 세션이 있으면 그 세션으로, 없으면 이 호출만의 세션으로 실행한다. */
    private <T> T execute(String stmtName, Work<T> work) {
        Session session = threadSession.get();
        // own marks a Session opened here; only such a Session is closed in finally, while a
        // thread session stays open for the next call.
        boolean own = session == null;
        try {
            if (own) {
                session = open(stmtName);
            }
            return work.run(session.sqlMapSession);
        } catch (SQLException e) {
            throw new DataException(SQL_ERROR, new String[] { stmtName }, e);
        } catch (BaseRuntimeException e) {
            // Exceptions already of the framework's base type pass through unwrapped, and other
            // runtime failures are wrapped with the statement name.
            throw e;
        } catch (RuntimeException e) {
            throw new DataException(SQL_ERROR, new String[] { stmtName }, e);
        } finally {
            // session is null here only if open failed, and then there is nothing to close.
            if (own && session != null) {
                close(session);
            }
        }
    }

    private Session open(String stmtName) {
        try {
            Connection connection = dataSource.getConnection();
            // iBatis gets the connection that may be proxied, while Session keeps the raw one,
            // which close shuts directly.
            return new Session(connection, sqlMapClient.openSession(wrap(connection)));
        } catch (SQLException e) {
            throw new DataException(SQL_ERROR, new String[] { stmtName }, e);
        }
    }

    private void close(Session session) {
        try {
            // The iBatis session closes first; the connection is still closed in finally if that
            // throws, and any error from closing the connection is dropped.
            session.sqlMapSession.close();
        } finally {
            try {
                session.connection.close();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    private IContextedSqlLog getContextedSqlLog() {
        if (!contextedSqlLogLoaded) {
            if (ComponentRegistry.hasComponent("nc.core.IContextedSqlLog")) {
                contextedSqlLog = (IContextedSqlLog) ComponentRegistry.lookup("nc.core.IContextedSqlLog");
            }
            contextedSqlLogLoaded = true;
        }
        return contextedSqlLog;
    }

    /** SQL 로거가 있으면 연결을 감싸서 만드는 PreparedStatement(CallableStatement)의 실행을 기록하게 한다. */
    private Connection wrap(final Connection connection) {
        final IContextedSqlLog sqlLog = getContextedSqlLog();
        if (sqlLog == null) {
            return connection;
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> {
                // Every Connection method runs on the real connection, and only PreparedStatement
                // results of prepareStatement and prepareCall get wrapped.
                Object result = invokeTarget(connection, method, args);
                String name = method.getName();
                if (result instanceof PreparedStatement && ("prepareStatement".equals(name) || "prepareCall".equals(name))) {
                    // Proxying the method's return type keeps a statement from prepareCall
                    // castable to CallableStatement; args[0] is the SQL string that both methods
                    // take first.
                    return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { method.getReturnType() },
                        new StatementLogHandler((PreparedStatement) result, (String) args[0], sqlLog));
                }
                return result;
            });
    }

    private static Object invokeTarget(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the original SQLException instead of a reflection
            // wrapper.
            throw e.getTargetException();
        }
    }

    /** 바인드 파라미터를 모았다가 실행(또는 addBatch) 때 SQL 로거에 넘긴다. */
    private static class StatementLogHandler implements InvocationHandler {
        private final PreparedStatement statement;

        private final String sql;

        private final IContextedSqlLog sqlLog;

        /**
         * TreeMap keeps parameters ordered by number for the logger.
         */
        private final Map<Integer, Object> params = new TreeMap<Integer, Object>();

        StatementLogHandler(PreparedStatement statement, String sql, IContextedSqlLog sqlLog) {
            this.statement = statement;
            this.sql = sql;
            this.sqlLog = sqlLog;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int argc = args == null ? 0 : args.length;

            if (name.startsWith("set") && argc >= 2 && args[0] instanceof Integer) {
                // Any setter whose first argument is an Integer index counts as a bind, and
                // setNull records null instead of its SQL type argument.
                params.put((Integer) args[0], "setNull".equals(name) ? null : args[1]);
            } else if ("clearParameters".equals(name)) {
                params.clear();
            } else if ("addBatch".equals(name) && argc == 0) {
                // A batched statement is logged once per addBatch, before it runs, with no
                // logSqlAfter call.
                sqlLog.logSql(sql, new TreeMap<Integer, Object>(params));
            } else if (argc == 0 && ("execute".equals(name) || "executeQuery".equals(name) || "executeUpdate".equals(name)
                || "executeLargeUpdate".equals(name))) {
                // A copy is logged so later setter calls cannot change what was reported, and the
                // same copy goes to both log calls; if execution throws, logSqlAfter is skipped.
                Map<Integer, Object> bound = new TreeMap<Integer, Object>(params);
                sqlLog.logSql(sql, bound);
                Object result = invokeTarget(statement, method, args);
                sqlLog.logSqlAfter(sql, bound);
                return result;
            }
            // Everything else, including bind setters after they are recorded, goes straight to
            // the real statement.
            return invokeTarget(statement, method, args);
        }
    }

    private interface Work<T> {
        /**
         * Lets the lambdas passed to execute throw SQLException, which execute converts.
         */
        T run(SqlMapExecutor executor) throws SQLException;
    }

    private static final class Session {
        final Connection connection;

        final SqlMapSession sqlMapSession;

        /**
         * Starts at 1 for the startSession that opened it; a Session that execute opens for itself
         * keeps 1 and is closed without counting.
         */
        int depth = 1;

        Session(Connection connection, SqlMapSession sqlMapSession) {
            this.connection = connection;
            this.sqlMapSession = sqlMapSession;
        }
    }
}
