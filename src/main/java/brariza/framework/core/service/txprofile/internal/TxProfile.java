/*
 * Immutable holder of a transaction ID and its Properties, serializable together with them.
 */
package brariza.framework.core.service.txprofile.internal;

import java.io.Serializable;
import java.util.Properties;

import brariza.framework.core.service.txprofile.ITxProfile;

/**
 * 거래 ID와 설정 값들로 된 거래 통제 설정.
 */
public class TxProfile implements ITxProfile, Serializable {

    private static final long serialVersionUID = 1L;

    private final String txId;

    private final Properties properties;

    public TxProfile(String txId, Properties properties) {
        this.txId = txId;
        // Keeps the Properties reference as given, so later changes to it show through
        // getProperties.
        this.properties = properties;
    }

    public String getTxId() {
        return txId;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Properties prints its entries in braces, e.g. TxProfile[TX01, {limit=5}].
        return "TxProfile[" + txId + ", " + properties + "]";
    }
}
