/*
 * Stand-in for the application server's javax.ejb.EJBContext (no EJB container runs here).
 * It keeps only the transaction's rollback-only flag, which the online service facade
 * exposes to units through EJBContextWrapper; every other container service is refused.
 */
package brariza.stub.container;

import java.security.Identity;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

@SuppressWarnings("deprecation")
public class ContainerEJBContext implements EJBContext {

    private volatile boolean rollbackOnly;

    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    public boolean getRollbackOnly() {
        return rollbackOnly;
    }

    /** The container ends the transaction: the next one starts without the mark. */
    public void endTransaction() {
        rollbackOnly = false;
    }

    public EJBHome getEJBHome() {
        throw new UnsupportedOperationException();
    }

    public EJBLocalHome getEJBLocalHome() {
        throw new UnsupportedOperationException();
    }

    public Properties getEnvironment() {
        throw new UnsupportedOperationException();
    }

    public Identity getCallerIdentity() {
        throw new UnsupportedOperationException();
    }

    public Principal getCallerPrincipal() {
        throw new UnsupportedOperationException();
    }

    public boolean isCallerInRole(Identity role) {
        throw new UnsupportedOperationException();
    }

    public boolean isCallerInRole(String roleName) {
        throw new UnsupportedOperationException();
    }

    public UserTransaction getUserTransaction() {
        throw new UnsupportedOperationException();
    }

    public TimerService getTimerService() {
        throw new UnsupportedOperationException();
    }

    public Object lookup(String name) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getContextData() {
        throw new UnsupportedOperationException();
    }
}
