/*
 * Stores per-request flags and the EJBContext wrapper as attributes of the online context under
 * private keys, and checks whether a running service may continue. The two ignore flags exist only
 * as Boolean.TRUE. Setting a flag to false removes its attribute, and any value other than
 * Boolean.TRUE counts as unset. checkTransactionValidation reads these flags and reads the timeout
 * from the framework configuration on every call.
 */
package brariza.framework.core.service.internal;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ITransaction;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.util.BaseUtils;

/**
 * 온라인 컨텍스트에 담는 서비스 실행 상태(중단 표시 무시, timeout 무시, EJBContext)를 다룬다.
 */
public final class OnlineContextHelper {

    /** 서비스 timeout(초) 설정 키. 값이 없으면 timeout이 없다. */
    public static final String TRANSACTION_TIMEOUT_SECONDS_KEY = "online.transaction.timeout.seconds";

    private static final String INTERRUPT_MARKED_IGNORE = "__INTERRUPT_MARKED_IGNORE__";
    private static final String TRANSACTION_TIMEOUT_IGNORE = "__TRANSACTION_TIMEOUT_IGNORE__";
    private static final String EJB_CONTEXT_WRAPPER = "__EJB_CONTEXT_WRAPPER__";

    private OnlineContextHelper() {
    }

    /**
     * 서비스를 계속 실행해도 되는지 확인한다. 서비스 스레드에 중단(interrupt) 표시가 있거나 timeout을 넘겼으면
     * (각각 무시 설정이 없을 때) SystemRuntimeException을 던진다.
     *
     * @param onlineCtx 온라인 컨텍스트
     */
    public static void checkTransactionValidation(IOnlineContext onlineCtx) {
        // The interrupted flag is only read, not cleared. A null context skips both this check and
        // the timeout check.
        if (onlineCtx != null && Thread.currentThread().isInterrupted() && !isSet(onlineCtx, INTERRUPT_MARKED_IGNORE)) {
            throw new SystemRuntimeException("SKFS1006", new String[] { onlineCtx.getTransaction().getTxId() });
        }
        String timeout = BaseUtils.getConfiguration(TRANSACTION_TIMEOUT_SECONDS_KEY);
        if (timeout == null || onlineCtx == null || isSet(onlineCtx, TRANSACTION_TIMEOUT_IGNORE)) {
            return;
        }
        ITransaction tx = onlineCtx.getTransaction();
        long elapsed = System.currentTimeMillis() - tx.getStartTime().getTime();
        // The value is in whole seconds. With "30", a transaction that started 30001 ms ago
        // exceeds 30000 and fails with SKFS1007, while exactly 30000 ms still passes. A value that
        // is not a number after trimming makes parseLong throw NumberFormatException.
        if (elapsed > Long.parseLong(timeout.trim()) * 1000L) {
            throw new SystemRuntimeException("SKFS1007", new String[] { tx.getTxId(), String.valueOf(elapsed) });
        }
    }

    public static void setInterruptMarkedIgnore(IOnlineContext onlineCtx, boolean ignore) {
        set(onlineCtx, INTERRUPT_MARKED_IGNORE, ignore);
    }

    public static void setTransactionTimeoutIgnore(IOnlineContext onlineCtx, boolean ignore) {
        set(onlineCtx, TRANSACTION_TIMEOUT_IGNORE, ignore);
    }

    /**
     * @return facade가 온라인 컨텍스트에 넣어둔 EJBContextWrapper, 없으면 null
     */
    public static EJBContextWrapper getEJBContextWrapper(IOnlineContext onlineCtx) {
        return (EJBContextWrapper) onlineCtx.getAttribute(EJB_CONTEXT_WRAPPER);
    }

    /**
     * Package-private, so only code in this package installs the wrapper; each call overwrites the
     * previous one.
     */
    static void setEJBContextWrapper(IOnlineContext onlineCtx, EJBContextWrapper wrapper) {
        onlineCtx.setAttribute(EJB_CONTEXT_WRAPPER, wrapper);
    }

    private static boolean isSet(IOnlineContext onlineCtx, String key) {
        return Boolean.TRUE.equals(onlineCtx.getAttribute(key));
    }

    private static void set(IOnlineContext onlineCtx, String key, boolean value) {
        if (value) {
            onlineCtx.setAttribute(key, Boolean.TRUE);
        } else {
            onlineCtx.removeAttribute(key);
        }
    }
}
