/*
 * Plain bean describing one application server instance: its ID, a regex of the transaction IDs it
 * serves, and the naming-context settings used to reach it.
 */
package brariza.framework.core.parameter;

/**
 * WAS 인스턴스 하나: 담당하는 애플리케이션(거래 ID 정규식)과 JNDI 접속 정보.
 */
public class WasInstance {

    /**
     * Every field starts null and is filled only through its setter; no value is checked or
     * trimmed here.
     */
    private String wasInstanceId;

    /**
     * Held as raw text; compiling or matching the pattern happens outside this class.
     */
    private String applicationNames;

    private String namingContextUrl;

    private String namingContextFactoryClass;

    private String namingContextCredential;

    private String namingContextPrincipal;

    public String getWasInstanceId() {
        return wasInstanceId;
    }

    public void setWasInstanceId(String wasInstanceId) {
        this.wasInstanceId = wasInstanceId;
    }

    /**
     * @return 이 인스턴스가 처리하는 거래 ID의 정규식
     */
    public String getApplicationNames() {
        return applicationNames;
    }

    public void setApplicationNames(String applicationNames) {
        this.applicationNames = applicationNames;
    }

    public String getNamingContextUrl() {
        return namingContextUrl;
    }

    public void setNamingContextUrl(String namingContextUrl) {
        this.namingContextUrl = namingContextUrl;
    }

    public String getNamingContextFactoryClass() {
        return namingContextFactoryClass;
    }

    public void setNamingContextFactoryClass(String namingContextFactoryClass) {
        this.namingContextFactoryClass = namingContextFactoryClass;
    }

    public String getNamingContextCredential() {
        return namingContextCredential;
    }

    public void setNamingContextCredential(String namingContextCredential) {
        this.namingContextCredential = namingContextCredential;
    }

    public String getNamingContextPrincipal() {
        return namingContextPrincipal;
    }

    public void setNamingContextPrincipal(String namingContextPrincipal) {
        this.namingContextPrincipal = namingContextPrincipal;
    }
}
