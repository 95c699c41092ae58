package brariza.framework.core.util;

import java.nio.charset.Charset;

/**
 * 문자열 유틸리티.
 * <p>
 * 바이트 길이는 JVM 기본 문자셋으로 계산한다.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * null 또는 길이 0인지 검사한다.
     * 
     * @param str 문자열
     * @return 비어 있으면 true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 앞뒤 공백을 제거한다. null이면 null을 돌려준다.
     * 
     * @param str 문자열
     * @return 공백이 제거된 문자열
     */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * 바이트 길이가 byteLength가 되도록 왼쪽에 padChar를 채운다. 이미 길면 그대로 돌려준다.
     * 
     * @param str 문자열
     * @param padChar 채울 문자
     * @param byteLength 목표 바이트 길이
     * @return 채워진 문자열
     */
    public static String lpadByte(String str, char padChar, int byteLength) {
        return padding(str, padChar, byteLength) + str;
    }

    /**
     * 바이트 길이가 byteLength가 되도록 오른쪽에 padChar를 채운다. 이미 길면 그대로 돌려준다.
     * 
     * @param str 문자열
     * @param padChar 채울 문자
     * @param byteLength 목표 바이트 길이
     * @return 채워진 문자열
     */
    public static String rpadByte(String str, char padChar, int byteLength) {
        return str + padding(str, padChar, byteLength);
    }

    private static String padding(String s, char padChar, int byteLength) {
        Charset cs = Charset.defaultCharset();
        int remain = byteLength - s.getBytes(cs).length;
        int padBytes = String.valueOf(padChar).getBytes(cs).length;
        StringBuilder buff = new StringBuilder();
        while (remain >= padBytes) {
            buff.append(padChar);
            remain -= padBytes;
        }
        return buff.toString();
    }
}
