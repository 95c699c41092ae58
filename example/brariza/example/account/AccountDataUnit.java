/*
 * Reads one account row and writes a new balance through the statement ids "select" and
 * "updateBalance". DepositUnit reads first, so the balance it stores comes from that read.
 */
package brariza.example.account;

import java.util.HashMap;
import java.util.Map;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecord;
import brariza.framework.coreext.pojo.biz.DataUnit;

/** The ACCOUNT table (sqlMap namespace "AccountDataUnit"). */
public class AccountDataUnit extends DataUnit {

    public IRecord read(String accountNo, IOnlineContext ctx) {
        return dbSelectSingle("select", accountNo, ctx);
    }

    /**
     * Named parameters, not positional ones, so the statement can bind the account number and the
     * balance by key.
     */
    public void updateBalance(String accountNo, long balance, IOnlineContext ctx) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("accountNo", accountNo);
        param.put("balance", balance);
        dbUpdate("updateBalance", param, ctx);
    }
}
