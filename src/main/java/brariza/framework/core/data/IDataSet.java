package brariza.framework.core.data;

/**
 * 이름으로 필드를 담는 데이터셋
 */
public interface IDataSet extends IValueObject {

    Object getField(String name);

    void putField(String name, Object value);

    void setResultMessage(IResultMessage resultMessage);

    /**
     * 정상(status 1) 결과 메시지를 설정한다.
     */
    void setOkResultMessage(String messageId, String[] params);
}
