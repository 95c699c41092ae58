/*
 * Inserts an audit row holding the current transaction's txId and request id. The primary key
 * returned by that insert is put on the response as auditNo.
 */
package brariza.example.audit;

import java.util.HashMap;
import java.util.Map;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.biz.DataUnit;

/** Records each response in the AUDIT table (sqlMap namespace "AuditUnit") and numbers it. */
public class AuditUnit extends DataUnit {

    public IDataSet record(IDataSet response, IOnlineContext ctx) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("txId", ctx.getTransaction().getTxId());
        param.put("requestId", ctx.getTransaction().getRequestId());
        // The response is changed in place and also returned, so a caller can chain the call.
        response.putField("auditNo", dbInsertAndReturnPK("insert", param, ctx));
        return response;
    }
}
