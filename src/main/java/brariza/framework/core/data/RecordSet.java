/*
 * Keeps rows in the order they were added and serves them by index as a query result.
 */
package brariza.framework.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 조회 순서대로 행을 담는 기본 레코드셋
 */
public class RecordSet implements IRecordSet {

    private static final long serialVersionUID = 1L;

    private final List<IRecord> records = new ArrayList<IRecord>();

    public void addRecord(IRecord record) {
        records.add(record);
    }

    public int getRecordCount() {
        return records.size();
    }

    public IRecord getRecord(int index) {
        // An index outside 0 to getRecordCount()-1 throws IndexOutOfBoundsException from the
        // underlying list.
        return records.get(index);
    }

    @Override
    public String toString() {
        return records.toString();
    }
}
