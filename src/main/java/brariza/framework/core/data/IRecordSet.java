/*
 * Read-only, index-based access to the rows of a query result.
 */
package brariza.framework.core.data;

import java.io.Serializable;

/**
 * 조회 결과의 행들
 */
public interface IRecordSet extends Serializable {

    int getRecordCount();

    IRecord getRecord(int index);
}
