/*
 * Runs one synchronous service call from command-line arguments. It sets the configuration
 * properties first, then deploys, builds a fixed online context around the request, and prints the
 * response or the failure message.
 */
package brariza.example;

import java.util.Date;

import brariza.framework.core.data.Channel;
import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.OnlineContext;
import brariza.framework.core.data.RuntimeContext;
import brariza.framework.core.data.Terminal;
import brariza.framework.core.data.Transaction;
import brariza.framework.core.data.user.UserInfo;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.coreext.pojo.biz.base.BizServiceSyncCaller;
import brariza.stub.container.ApplicationServer;

/**
 * The example's front end: loads the IoC context, deploys the facade into JNDI and sends one
 * service request, e.g. {@code EXACC001 accountNo=100-01 amount=5000}, then prints the response.
 */
public final class ExampleMain {

    public static void main(String[] args) throws Exception {
        // These must be set before any component lookup, because ComponentRegistry reads its
        // context location only once, when it first builds the context.
        System.setProperty(ComponentRegistry.CONTEXT_PROPERTY, "example-context.xml");
        System.setProperty(BaseUtils.CONFIG_PROPERTY, "example.properties");
        ApplicationServer.deploy();

        String txId = args[0];
        DataSet request = new DataSet();
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=', so accountNo=100-01 gives field accountNo with value
            // 100-01; an argument without '=' makes indexOf return -1 and substring throw.
            int eq = args[i].indexOf('=');
            request.putField(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Transaction tx = new Transaction("EX" + System.currentTimeMillis(), txId, false, new Date(), true, false);
        OnlineContext ctx = new OnlineContext(tx, new UserInfo(), new RuntimeContext(null, null, null),
            new Channel("EX", "EXAMPLE", "CLI", "REQ"), new Terminal("T01", "B01", "A"));
        try {
            IDataSet response = BizServiceSyncCaller.callService(txId, request, ctx, false, false);
            System.out.println("response: " + response);
        } catch (BaseRuntimeException e) {
            System.out.println("failed: " + e.getMessage());
        }
        // Exits with status 0 whether or not the call failed; the shutdown hook that
        // ComponentRegistry registered then closes the Spring context.
        System.exit(0);
    }
}
