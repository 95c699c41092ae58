/*
 * Bean pairing a transaction-ID regex with the filter to apply; both stay null until their setters
 * run.
 */
package brariza.framework.core.service.filter;

/**
 * txId 정규식과 서비스 필터의 매핑.
 */
public class ServiceFilterMapping {

    private String regex;

    private IServiceFilter filter;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public IServiceFilter getFilter() {
        return filter;
    }

    public void setFilter(IServiceFilter filter) {
        this.filter = filter;
    }
}
