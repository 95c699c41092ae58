/*
 * Handles a deposit. It parses the amount, obtains AccountDataUnit, reads the account, adds the
 * amount to the stored balance and writes the sum back. It returns the account number, owner and
 * new balance with an OK message.
 */
package brariza.example.account;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecord;
import brariza.framework.core.exception.BizRuntimeException;
import brariza.framework.coreext.pojo.biz.ProcessUnit;

/** Adds the requested amount to an account's balance. */
public class DepositUnit extends ProcessUnit {

    public IDataSet deposit(IDataSet in, IOnlineContext ctx) {
        String accountNo = (String) in.getField("accountNo");
        // The amount arrives as a string field, so a missing or non-numeric value makes
        // Long.parseLong throw before any database access.
        long amount = Long.parseLong((String) in.getField("amount"));

        AccountDataUnit accounts = (AccountDataUnit) lookupDataUnit(AccountDataUnit.class);
        IRecord account = accounts.read(accountNo, ctx);
        if (account == null) {
            // A missing row stops the deposit before any update, with the account number as the
            // message parameter.
            throw new BizRuntimeException("EXB0001", new String[] { accountNo });
        }
        // Example: a stored BALANCE of 1000 plus an amount of 250 gives 1250, which is both
        // written and returned.
        long balance = ((Number) account.get("BALANCE")).longValue() + amount;
        accounts.updateBalance(accountNo, balance, ctx);

        DataSet out = new DataSet();
        out.putField("accountNo", accountNo);
        out.putField("owner", account.get("OWNER"));
        out.putField("balance", balance);
        out.setOkResultMessage("EXI0001", new String[] { accountNo });
        return out;
    }
}
