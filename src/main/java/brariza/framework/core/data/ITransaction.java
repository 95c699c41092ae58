/*
 * Carries a transaction's ids, mode flags, start time and mutable call counters. AuditUnit records
 * its txId and request id; the class load manager matches the txId against service metadata.
 */
package brariza.framework.core.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 거래 정보
 */
public interface ITransaction extends Serializable {

    String getTxId();

    String getRequestId();

    boolean isDefferedProcess();

    boolean isMainTransaction();

    boolean isAsyncTransaction();

    Date getStartTime();

    void plusCallTotalCount();

    int getCallTotalCount();

    void setCallTotalCount(int callTotalCount);

    int getCallIndex();

    void setCallIndex(int callIndex);
}
