package brariza.framework.integration.ibatis;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import brariza.framework.core.data.IRecord;

/**
 * 조회한 행을 구분자 텍스트(UTF-8)로 쓴다: 첫 행의 컬럼명으로 헤더 한 줄, 이어서 행마다 한 줄.
 * 구분자, 따옴표, 줄바꿈이 든 값은 따옴표로 감싼다. 한 줄씩 바로 쓰므로 스트림은 호출자가 닫으면 된다.
 */
public class CSVWriteRowHandler implements IRowHandler {

    private final OutputStream out;

    private char dataDelimiter = ',';

    private IRecordResolver recordResolver;

    /** 첫 행의 컬럼 순서. 이후 행도 이 순서로 쓴다 */
    private List<String> columns;

    private int headerCount;

    private int recordCount;

    public CSVWriteRowHandler(OutputStream out) {
        this.out = out;
    }

    public void setDataDelimiter(char dataDelimiter) {
        this.dataDelimiter = dataDelimiter;
    }

    public void setRecordResolver(IRecordResolver recordResolver) {
        this.recordResolver = recordResolver;
    }

    /**
     * @return 헤더 컬럼 수 (행이 없었으면 0)
     */
    public int getHeaderCount() {
        return headerCount;
    }

    /**
     * @return 쓴 행 수 (헤더 제외)
     */
    public int getRecordCount() {
        return recordCount;
    }

    public void handleRow(Object valueObject) {
        IRecord record = (IRecord) valueObject;
        if (recordResolver != null) {
            recordResolver.resolve(record);
        }

        StringBuilder line = new StringBuilder();
        if (columns == null) {
            columns = new ArrayList<String>(record.keySet());
            headerCount = columns.size();
            appendLine(line, columns);
        }
        List<Object> values = new ArrayList<Object>(columns.size());
        for (String column : columns) {
            values.add(record.get(column));
        }
        appendLine(line, values);

        try {
            out.write(line.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        recordCount++;
    }

    /** 행을 Record로 받는다. */
    public Class<?> getResultType() {
        return IRecord.class;
    }

    /**
     * @return 쓴 행 수
     */
    public Object getResult() {
        return Integer.valueOf(recordCount);
    }

    /** 값들을 구분자로 이어 한 줄로 붙인다. */
    private void appendLine(StringBuilder line, Iterable<?> values) {
        boolean first = true;
        for (Object v : values) {
            if (!first) {
                line.append(dataDelimiter);
            }
            first = false;
            String value = v == null ? "" : v.toString();
            if (value.indexOf(dataDelimiter) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                line.append(value);
            }
        }
        line.append('\n');
    }
}
