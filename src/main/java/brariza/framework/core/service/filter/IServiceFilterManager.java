package brariza.framework.core.service.filter;

import java.util.List;
import java.util.Map;

/**
 * txId에 매핑된 서비스 필터들을 관리한다.
 */
public interface IServiceFilterManager {

    /**
     * @return txId에 매핑된 필터 체인, 매핑된 필터가 없으면 null
     */
    IServiceFilterChain getFilterChain(String txId);

    void setServiceFilters(List<IServiceFilter> filterList);

    void setTxMapping(Map<String, List<IServiceFilter>> mappingMap);

    void setMappingList(List<ServiceFilterMapping> mappingList);

    /**
     * 매핑 정보를 다시 읽는다.
     */
    void refresh();
}
