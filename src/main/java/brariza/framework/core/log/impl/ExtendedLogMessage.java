package brariza.framework.core.log.impl;

import java.util.Arrays;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ITransaction;

/**
 * 거래 정보를 포함하는 로그 메시지.
 * <p>
 * 문자열로 바꿀 때 "[level][txId][requestId][location] arg1 arg2 ..." 형식이 된다.
 * 인자는 로그가 실제로 출력될 때에만 문자열로 바뀐다.
 */
public class ExtendedLogMessage {

    private final String level;

    private final String location;

    private final IOnlineContext onlineCtx;

    private final Object[] args;

    /**
     * @param level 레벨 표시 (예: "D", "I", "W", "E")
     * @param location 위치 (메소드, SQL ID 등)
     * @param onlineCtx 온라인 컨텍스트 (null 가능)
     * @param args 기록할 값들
     */
    public ExtendedLogMessage(String level, String location, IOnlineContext onlineCtx, Object... args) {
        this.level = level;
        this.location = location;
        this.onlineCtx = onlineCtx;
        this.args = args;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(256);
        buff.append('[').append(level).append(']');

        ITransaction tx = onlineCtx == null ? null : onlineCtx.getTransaction();
        buff.append('[').append(tx == null ? "" : tx.getTxId()).append(']');
        buff.append('[').append(tx == null ? "" : tx.getRequestId()).append(']');
        buff.append('[').append(location).append(']');

        if (args != null) {
            for (Object arg : args) {
                buff.append(' ');
                if (arg instanceof Object[]) {
                    buff.append(Arrays.deepToString((Object[]) arg));
                } else {
                    buff.append(arg);
                }
            }
        }
        return buff.toString();
    }
}
