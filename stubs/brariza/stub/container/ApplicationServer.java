/*
 * Stand-in for the application server's deploy step (no EJB container runs here): binds the
 * online service facade from the IoC context into JNDI (simple-jndi's shared in-memory context,
 * set by jndi.properties) under the configured facade names and hands it the container's
 * EJB context.
 */
package brariza.stub.container;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.service.internal.OnlineServiceFacade;
import brariza.framework.core.util.BaseUtils;

public final class ApplicationServer {

    private static final ContainerEJBContext EJB_CONTEXT = new ContainerEJBContext();

    private ApplicationServer() {
    }

    /** Called once per JVM, by the front end (TestApp, ExampleMain). */
    public static ContainerEJBContext deploy() throws NamingException {
        OnlineServiceFacade facade = (OnlineServiceFacade) ComponentRegistry.lookup("nc.core.OnlineServiceFacade");
        facade.setEJBContext(EJB_CONTEXT);
        InitialContext ic = new InitialContext();
        ic.rebind(BaseUtils.getConfiguration("online.ejb.facade.local"), facade);
        String remote = BaseUtils.getConfiguration("online.ejb.facade.remote");
        if (remote != null) {
            ic.rebind(remote, facade);
        }
        return EJB_CONTEXT;
    }
}
