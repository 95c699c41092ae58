package brariza.framework.core.transform;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Map;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.util.PaddableDataOutputStream;

import org.apache.commons.logging.Log;

/**
 * 입출력 레이아웃(필드명 -> 바이트 길이, 순서대로)에 따라 DataSet과 고정 길이 바이트 스트림을 서로 변환한다.
 */
public final class FlatTransformerUtil {

    private FlatTransformerUtil() {
    }

    /**
     * 레이아웃의 각 필드 값을 (toString, null은 빈 값) 필드 바이트 길이에 맞추어 공백 패딩하여 쓴다.
     *
     * @param onlineCtx 온라인 컨텍스트
     * @param dataSet 데이터셋
     * @param ioMetaData 필드명 -> 바이트 길이
     * @param encoding 인코딩
     * @param out 출력 스트림
     * @param log 로거
     * @throws IOException 쓰기 실패
     */
    public static void transformDataSetToStream(IOnlineContext onlineCtx, IDataSet dataSet, Map<String, Integer> ioMetaData,
        String encoding, PaddableDataOutputStream out, Log log) throws IOException {
        for (Map.Entry<String, Integer> field : ioMetaData.entrySet()) {
            Object value = dataSet.getField(field.getKey());
            String str = value == null ? "" : value.toString();
            out.writePadded(str, field.getValue());
            if (log.isDebugEnabled()) {
                log.debug(field.getKey() + "[" + field.getValue() + "]=[" + str + "]");
            }
        }
        out.flush();
    }

    /**
     * 스트림에서 레이아웃대로 필드를 읽어 뒤쪽 패딩을 제거한 값으로 데이터셋을 만든다. 입력이 모자라면 EOFException.
     *
     * @param onlineCtx 온라인 컨텍스트
     * @param in 입력 스트림
     * @param ioMetaData 필드명 -> 바이트 길이
     * @param encoding 인코딩
     * @param buffer 읽기 버퍼 (필드보다 작으면 필드용 배열을 따로 만든다)
     * @param log 로거
     * @return 데이터셋
     * @throws IOException 읽기 실패
     */
    public static IDataSet transformStreamToDataSet(IOnlineContext onlineCtx, DataInputStream in, Map<String, Integer> ioMetaData,
        String encoding, byte[] buffer, Log log) throws IOException {
        return transformStreamToDataSet(onlineCtx, in, ioMetaData, encoding, buffer, log, false, false);
    }

    /**
     * 스트림에서 레이아웃대로 필드를 읽어 데이터셋을 만든다.
     *
     * @param onlineCtx 온라인 컨텍스트
     * @param in 입력 스트림
     * @param ioMetaData 필드명 -> 바이트 길이
     * @param encoding 인코딩
     * @param buffer 읽기 버퍼 (필드보다 작으면 필드용 배열을 따로 만든다)
     * @param log 로거
     * @param doNotConvert true면 디코딩한 문자열을 그대로 두고, false면 뒤쪽 패딩을 제거한다
     * @param ignoreEof true면 입력이 일찍 끝나도 예외 없이 거기까지 읽은 필드(마지막 필드는 읽은 만큼)만 넣고,
     *            한 바이트도 읽지 못한 필드부터는 넣지 않는다. false면 EOFException
     * @return 데이터셋
     * @throws IOException 읽기 실패
     */
    public static IDataSet transformStreamToDataSet(IOnlineContext onlineCtx, DataInputStream in, Map<String, Integer> ioMetaData,
        String encoding, byte[] buffer, Log log, boolean doNotConvert, boolean ignoreEof) throws IOException {
        Charset charset = Charset.forName(encoding);
        IDataSet dataSet = new DataSet();

        for (Map.Entry<String, Integer> field : ioMetaData.entrySet()) {
            String name = field.getKey();
            int length = field.getValue();
            byte[] bytes = buffer != null && buffer.length >= length ? buffer : new byte[length];

            int read = 0;
            while (read < length) {
                int n = in.read(bytes, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }

            if (read < length && !ignoreEof) {
                throw new EOFException("field " + name + ": " + length + " bytes expected, " + read + " read");
            }
            if (read == 0 && length > 0) {
                break;
            }

            // 입력이 일찍 끝난 필드는 끝에 잘린 문자를 버린다.
            String value = read < length
                ? charset.newDecoder().onMalformedInput(CodingErrorAction.IGNORE).decode(ByteBuffer.wrap(bytes, 0, read)).toString()
                : new String(bytes, 0, read, charset);
            if (!doNotConvert) {
                value = trimTrailing(value);
            }
            dataSet.putField(name, value);
            if (log.isDebugEnabled()) {
                log.debug(name + "[" + length + "]=[" + value + "]");
            }

            if (read < length) {
                break;
            }
        }
        return dataSet;
    }

    private static String trimTrailing(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) <= ' ') {
            end--;
        }
        return value.substring(0, end);
    }
}
