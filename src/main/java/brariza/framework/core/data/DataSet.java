/*
 * Stores named fields in insertion order along with an optional result message. DepositUnit and
 * AuditUnit fill such objects as their output.
 */
package brariza.framework.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 필드를 넣은 순서대로 담는 기본 데이터셋
 */
public class DataSet implements IDataSet {

    private static final long serialVersionUID = 1L;

    /**
     * Putting an existing name replaces its value but keeps its first position.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    private IResultMessage resultMessage;

    public Object getField(String name) {
        return fields.get(name);
    }

    public void putField(String name, Object value) {
        fields.put(name, value);
    }

    public IResultMessage getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(IResultMessage resultMessage) {
        this.resultMessage = resultMessage;
    }

    public void setOkResultMessage(String messageId, String[] params) {
        // Replaces any earlier message with an OK-status ResultMessage that has no throwable.
        this.resultMessage = new ResultMessage(ResultMessage.STATUS_OK, messageId, params, null);
    }

    @Override
    public String toString() {
        // Example: fields a=1 and b=2 with no message print as DataSet{a=1, b=2}.
        return "DataSet" + fields + (resultMessage == null ? "" : " " + resultMessage);
    }
}
