/*
 * Six public entry points feed two private writers: start and success calls go through debug, and
 * failure calls go through fail. Both fetch the per-transaction developer log from LogManager.
 * Both build an ExtendedLogMessage whose location is the phase tag, a hyphen and the given
 * location.
 */
package brariza.framework.core.log;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.core.log.impl.ExtendedLogMessage;

import org.apache.commons.logging.Log;

/**
 * 업무 호출과 SQL 실행의 시작/종료를 개발자 로그({@link LogManager#getDevLog(IOnlineContext, boolean)})에 기록한다.
 * <p>
 * 시작과 정상 종료는 debug, 실패는 error(업무 예외 {@link BizRuntimeException}는 warn)로 기록한다.
 */
public final class LoggingUtils {

    private LoggingUtils() {
    }

    public static void bizTraceStart(IOnlineContext onlineCtx, String location, Object... args) {
        debug(onlineCtx, "BIZ-START", location, args);
    }

    public static void bizTraceEndOk(IOnlineContext onlineCtx, String location, Object... args) {
        debug(onlineCtx, "BIZ-END-OK", location, args);
    }

    public static void bizTraceEndFail(IOnlineContext onlineCtx, String location, Throwable t, Object... args) {
        fail(onlineCtx, "BIZ-END-FAIL", location, t, args);
    }

    public static void sqlTraceStart(IOnlineContext onlineCtx, String stmtName, Object... args) {
        debug(onlineCtx, "SQL-START", stmtName, args);
    }

    public static void sqlTraceEndOk(IOnlineContext onlineCtx, String stmtName, Object... args) {
        debug(onlineCtx, "SQL-END-OK", stmtName, args);
    }

    public static void sqlTraceEndFail(IOnlineContext onlineCtx, String stmtName, Throwable t, Object... args) {
        fail(onlineCtx, "SQL-END-FAIL", stmtName, t, args);
    }

    private static void debug(IOnlineContext onlineCtx, String phase, String location, Object[] args) {
        Log log = LogManager.getDevLog(onlineCtx, true);
        // Checking the level first avoids building the message object when debug is off.
        if (log.isDebugEnabled()) {
            log.debug(new ExtendedLogMessage("D", phase + "-" + location, onlineCtx, args));
        }
    }

    private static void fail(IOnlineContext onlineCtx, String phase, String location, Throwable t, Object[] args) {
        Log log = LogManager.getDevLog(onlineCtx, true);
        // instanceof also matches subclasses of BizRuntimeException. Any other throwable,
        // including null, is logged at error.
        if (t instanceof BizRuntimeException) {
            if (log.isWarnEnabled()) {
                // For example, bizTraceEndFail(ctx, "Order.save", e) with a business error writes
                // a warn entry located at BIZ-END-FAIL-Order.save and passes e as the throwable.
                log.warn(new ExtendedLogMessage("W", phase + "-" + location, onlineCtx, args), t);
            }
        } else if (log.isErrorEnabled()) {
            log.error(new ExtendedLogMessage("E", phase + "-" + location, onlineCtx, args), t);
        }
    }
}
