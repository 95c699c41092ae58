/*
 * Describes one transaction. The request and transaction IDs, the start time and the deferred,
 * main and async flags are fixed at construction, while the call total count and the call index
 * are mutable counters for calls made from it.
 */
package brariza.framework.core.data;

import java.util.Date;

/**
 * 기본 거래 정보
 */
public class Transaction implements ITransaction {

    private static final long serialVersionUID = 1L;

    private final String requestId;

    private final String txId;

    private final boolean defferedProcess;

    private final Date startTime;

    private final boolean mainTransaction;

    private final boolean asyncTransaction;

    private int callTotalCount;

    private int callIndex;

    public Transaction(String requestId, String txId, boolean defferedProcess, Date startTime, boolean mainTransaction, boolean asyncTransaction) {
        this.requestId = requestId;
        this.txId = txId;
        this.defferedProcess = defferedProcess;
        this.startTime = startTime;
        this.mainTransaction = mainTransaction;
        this.asyncTransaction = asyncTransaction;
    }

    public String getTxId() {
        return txId;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isDefferedProcess() {
        return defferedProcess;
    }

    public boolean isMainTransaction() {
        return mainTransaction;
    }

    public boolean isAsyncTransaction() {
        return asyncTransaction;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Counts one more call made from this transaction. The count starts at zero, or at the call
     * index once setCallIndex has run.
     */
    public void plusCallTotalCount() {
        callTotalCount++;
    }

    public int getCallTotalCount() {
        return callTotalCount;
    }

    /**
     * Overwrites only the count, unlike setCallIndex, which sets both. For example, setting 5
     * after setCallIndex(3) leaves the index at 3.
     */
    public void setCallTotalCount(int callTotalCount) {
        this.callTotalCount = callTotalCount;
    }

    public int getCallIndex() {
        return callIndex;
    }

    /**
     * 호출된 거래의 순번(호출한 거래의 그때까지 호출 수)을 세팅한다. 호출 수는 이 순번부터 이어 세므로,
     * 호출이 끝나 복구할 때 호출한 거래의 호출 수가 이 거래에서 늘어난 만큼 이어진다.
     */
    public void setCallIndex(int callIndex) {
        this.callIndex = callIndex;
        this.callTotalCount = callIndex;
    }
}
