package brariza.framework.core.service.txprofile;

import java.util.Properties;

/**
 * 한 거래의 거래 통제 설정.
 */
public interface ITxProfile {

    /**
     * @return 거래 ID
     */
    String getTxId();

    /**
     * @return 통제 설정 값들
     */
    Properties getProperties();
}
