package brariza.framework.core.data;

import java.io.Serializable;

/**
 * 서비스 요청/응답 값 객체
 */
public interface IValueObject extends Serializable {

    IResultMessage getResultMessage();
}
