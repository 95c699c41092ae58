package brariza.framework.core.service.filter;

/**
 * txId에 매핑된 서비스 필터들을 관리한다.
 */
public interface IServiceFilterManager {

    /**
     * @return txId에 매핑된 필터 체인, 매핑된 필터가 없으면 null
     */
    IServiceFilterChain getFilterChain(String txId);
}
