package brariza.framework.integration.jdbc;

import java.util.Map;

/**
 * SQL의 '?' 자리에 바인드된 파라미터 값을 채워 넣은 로그용 SQL을 만든다.
 * <p>
 * 파라미터 Map: Integer 파라미터 번호(1부터) -> 값. 문자열 등은 따옴표로 감싸고, null은 NULL,
 * 숫자와 Boolean은 그대로, 바인드되지 않은 자리는 '?'로 둔다. 따옴표 안의 '?'는 건드리지 않는다.
 */
public class SqlParameterSetter {

    private final String sql;

    private final boolean singleLine;

    /**
     * @param sql '?' 파라미터가 있는 SQL
     * @param singleLine true면 따옴표 밖의 공백과 줄바꿈을 공백 하나로 줄여 한 줄로 만든다
     */
    public SqlParameterSetter(String sql, boolean singleLine) {
        this.sql = sql;
        this.singleLine = singleLine;
    }

    /**
     * @param params Integer 파라미터 번호(1부터) -> 값
     * @return 값을 채운 SQL
     */
    public String format(Map params) {
        StringBuilder buff = new StringBuilder(sql.length() + 32);
        boolean inQuote = false;
        boolean pendingSpace = false;
        int index = 0;

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (!inQuote && singleLine && Character.isWhitespace(c)) {
                pendingSpace = buff.length() > 0;
                continue;
            }
            if (pendingSpace) {
                buff.append(' ');
                pendingSpace = false;
            }
            if (c == '\'') {
                inQuote = !inQuote;
                buff.append(c);
            } else if (c == '?' && !inQuote) {
                index++;
                Integer key = Integer.valueOf(index);
                if (params.containsKey(key)) {
                    buff.append(toLiteral(params.get(key)));
                } else {
                    buff.append(c);
                }
            } else {
                buff.append(c);
            }
        }
        return buff.toString();
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof byte[]) {
            return "<byte[" + ((byte[]) value).length + "]>";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
