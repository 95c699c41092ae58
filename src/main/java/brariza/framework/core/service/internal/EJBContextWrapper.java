/*
 * Carries an EJBContext inside the online context while staying serializable.
 */
package brariza.framework.core.service.internal;

import java.io.Serializable;

import javax.ejb.EJBContext;

/**
 * 온라인 컨텍스트에 담아두는 facade의 EJBContext. 직렬화되면 EJBContext는 빠진다.
 */
public class EJBContextWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so getEJBContext returns null after deserialization.
     */
    private transient EJBContext ejbContext;

    public EJBContextWrapper(EJBContext ejbContext) {
        this.ejbContext = ejbContext;
    }

    public EJBContext getEJBContext() {
        return ejbContext;
    }
}
