package brariza.framework.core.service.txprofile;

/**
 * 거래별 거래 통제 설정을 제공한다.
 */
public interface ITxProfileManager {

    /**
     * @param txId 거래 ID
     * @return 거래 통제 설정, 없으면 null
     */
    ITxProfile get(String txId);
}
