/*
 * Decides which service filters run for a transaction id by matching the id against an ordered map
 * of compiled regular expressions to filters, and builds a DefaultServiceFilterChain from every
 * match. The map comes from setMappingList or, when databaseUse is on, from rows read through
 * sqlManager during init. Each row becomes metadata that is stored in a named cache keyed by
 * filter id and turned into either a lazily looked-up bean wrapper or an initialized
 * DynamicBizDelegationServiceFilter. A cache notification naming this cache, or naming none,
 * triggers refresh, which clears the cache and reloads every row; rebuilt maps replace the
 * volatile field whole.
 */
package brariza.framework.coreext.pojo.filter.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import brariza.framework.core.cache.ICache;
import brariza.framework.core.cache.ICacheManager;
import brariza.framework.core.component.IBizClassLoadManager;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.prototype.AbsFwkService;
import brariza.framework.core.service.filter.IServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.service.filter.IServiceFilterManager;
import brariza.framework.core.service.filter.ServiceFilterMapping;
import brariza.framework.core.service.filter.internal.DefaultServiceFilterChain;
import brariza.framework.core.util.StringUtils;
import brariza.framework.coreext.pojo.filter.DynamicBizDelegationServiceFilter;
import brariza.framework.integration.db.ISqlManager;
import brariza.framework.integration.ibatis.IRowHandler;

/**
 * 동적인 Transaction Filter Mapping을 관리하는 서비스이다.<p/>
 */
public final class DynamicMappingServiceFilterManager extends AbsFwkService implements IServiceFilterManager, Observer {
    
    // ------------------------------------------------------------ [FIELD] //
    private IBizClassLoadManager bizClassLoadManager;
    /**
     * When true, init and refresh load mappings from the database into the cache; when false, only
     * setMappingList supplies them, and refresh and update do nothing.
     */
    private boolean databaseUse;
    /**
     * Name of the cache that holds the metadata rows, also compared with the value passed to
     * update.
     */
    private String cacheName = "txFilterMapping";
    private ICacheManager cacheManager;
    private ISqlManager sqlManager;
    
    /**
     * Insertion order here is the order filters appear in a chain; volatile so a map swapped in by
     * setFilterMappings is seen by threads calling getFilterChain.
     */
    private volatile Map<Pattern, IServiceFilter> _filterMappings = new LinkedHashMap<Pattern, IServiceFilter>();
    
    // ------------------------------------------------------------ [SETTER] //
    public void setBizClassLoadManager(IBizClassLoadManager bizClassLoadManager) {
	this.bizClassLoadManager = bizClassLoadManager;
    }
    
    public void setDatabaseUse(boolean databaseUse) {
	this.databaseUse = databaseUse;
    }
    
    public void setCacheName(String cacheName) {
	this.cacheName = cacheName;
    }
    
    public void setCacheManager(ICacheManager cacheManager) {
	this.cacheManager = cacheManager;
    }
    
    public void setSqlManager(ISqlManager sqlManager) {
	this.sqlManager = sqlManager;
    }
    
    /**
     * Plain filter lists and string-keyed maps are rejected with a RuntimeException; mappings are
     * accepted only as ServiceFilterMapping entries or loaded from the database.
     */
    public void setServiceFilters(List<IServiceFilter> filterList) {
	throw new RuntimeException("Can not supported method.");
    }
    
    public void setTxMapping(Map<String, List<IServiceFilter>> mappingMap) {
	throw new RuntimeException("Can not supported method.");
    }
    
    public void setMappingList(List<ServiceFilterMapping> mappingList) {
	// Unlike setFilterMappings, this clears and refills the current map in place; a null list
	// leaves it empty.
	_filterMappings.clear();
	
	if (mappingList != null) {
	    for (ServiceFilterMapping mapping : mappingList) {
		// Pattern does not override equals, so two mappings with the same regex text stay separate
		// keys and both filters match.
		_filterMappings.put(Pattern.compile(mapping.getRegex()), mapping.getFilter());
	    }
	}
    }
    
    @Override
    public void init() {
	// Both managers are needed only in database mode; the checks fail with a NullPointerException
	// naming the missing one before any query runs.
	if (databaseUse) {
	    // null check
	    if (sqlManager == null) {
		throw new NullPointerException("ISqlManager for load TxFilterMapping metadata is null.");
	    }
	    if (cacheManager == null) {
		throw new NullPointerException("ICacheManager for store TxFilterMapping metadata is null.");
	    }
	    
	    loadDataAll(false);
	    // Registered after the first load, so later cache notifications reach update and rebuild
	    // the map.
	    cacheManager.addObserver(cacheName, this);
	}
	
	log.info("databaseUse=" + databaseUse);
	log.info("init\n" + toString());
	
	super.init();
    }
    
    // ------------------------------------------------------------ [FUNCTION] //
    public IServiceFilterChain getFilterChain(String txId) {
	List<IServiceFilter> filters = new ArrayList<IServiceFilter>();
	
	// Copies the field once so iteration runs over a fixed snapshot even if setFilterMappings
	// swaps it meanwhile.
	Map<Pattern, IServiceFilter> mappings = new LinkedHashMap<Pattern, IServiceFilter>(_filterMappings);
	for (Map.Entry<Pattern, IServiceFilter> entry : mappings.entrySet()) {
	    // The whole id must match: pattern "TX.*" matches "TX001", but pattern "TX" does not.
	    if (entry.getKey().matcher(txId).matches()) {
		filters.add(entry.getValue());
	    }
	}
	
	// No matching pattern yields null, not an empty chain, so callers must handle null.
	if (filters.size() < 1) {
	    return null;
	}
	
	DefaultServiceFilterChain chain = new DefaultServiceFilterChain();
	chain.setFilters(filters.toArray(new IServiceFilter[filters.size()]));
	chain.setBizClassLoadManager(bizClassLoadManager);
	
	return chain;
    }
    
    public void refresh() {
	if (databaseUse) {
	    // Passes true so cache entries for rows no longer returned by the query are dropped before
	    // the reload.
	    loadDataAll(true);
	    
	    log.info("refresh\n" + toString());
	}
    }
    
    public void update(Observable observable, Object value) {
	if (databaseUse) {
	    // The value is cast to String, so a non-String value throws ClassCastException; null is
	    // treated as covering every cache.
	    String removedCacheName = (String) value;
	    if (removedCacheName == null || removedCacheName.equals(cacheName)) {
		refresh();
	    }
	}
    }
    
    protected List<DynamicMappingServiceFilterMetadata> selectFilterConfigAllFromDb() {
	final List<DynamicMappingServiceFilterMetadata> list = new ArrayList<DynamicMappingServiceFilterMetadata>();
	Map<String, Object> param = new HashMap<String, Object>();
	// Each row arrives as a column-name-to-string map; rows failing isAddable are skipped, and
	// results are gathered in the captured list rather than through getResult.
	sqlManager.queryWithRowHandler("coreext.txFilterMapping.selectAll", param, new IRowHandler() {
	    public void handleRow(Object valueObject) {
		@SuppressWarnings("unchecked")
                DynamicMappingServiceFilterMetadata metadata = toDynamicMappingServiceFilterMetadata((Map<String, String>) valueObject);
		
		if (isAddable(metadata)) {
		    list.add(metadata);
		}
	    }
	    
	    public Class<?> getResultType() {
		return null;
	    }
	    
	    public Object getResult() {
		return null;
	    }
	});
	return list;
    }
    
    /**
     * Row order from the query becomes chain order; delegation filters are initialized here, so
     * their init errors surface during loading rather than at request time.
     */
    protected Map<Pattern, IServiceFilter> createFilterMappings(List<DynamicMappingServiceFilterMetadata> filterMetadatas) {
	Map<Pattern, IServiceFilter> map = new LinkedHashMap<Pattern, IServiceFilter>();
	
	if (filterMetadatas != null) {
	    for (DynamicMappingServiceFilterMetadata filterMetadata : filterMetadatas) {
		IServiceFilter mappedFilter = null;
		// A non-empty bean id wins: the row becomes a wrapper and its component and method fields
		// are ignored.
		if (!StringUtils.isEmpty(filterMetadata.getFilterBeanId())) {
		    mappedFilter = new DynamicMappingServiceFilterWrapper(filterMetadata.getFilterId(), filterMetadata.getFilterBeanId(), filterMetadata.getFilterDesc());
		} else {
		    DynamicBizDelegationServiceFilter filter = toDynamicBizDelegationServiceFilter(filterMetadata);
		    filter.init();
		    
		    mappedFilter = filter;
		}
		
		map.put(filterMetadata.getAppRegex(), mappedFilter);
	    }
	}
	
	return map;
    }
    
    protected ICache getCache() {
	// Creates the named cache on first access if the manager does not have it yet.
	ICache cache = cacheManager.getCache(cacheName);
	if (cache == null) {
	    cacheManager.addCache(cacheName);
	    cache = cacheManager.getCache(cacheName);
	}
	return cache;
    }
    
    protected void loadDataAll(boolean removeAll) {
	// The query runs first, so if it throws, neither the cache nor the current map changes; if
	// building filters later throws, the cache already holds the new rows while the old map stays
	// in use.
	List<DynamicMappingServiceFilterMetadata> configAll = selectFilterConfigAllFromDb();
	
	ICache cache = getCache();
	if (removeAll) {
	    cache.removeAll();
	}
	
	if (configAll != null) {
	    for (DynamicMappingServiceFilterMetadata data : configAll) {
		// Keyed by filter id, so of two rows sharing an id only the last stays in the cache,
		// though both still become mappings below.
		cache.put(data.getFilterId(), data);
	    }
	}
	
	Map<Pattern, IServiceFilter> filterMappings = createFilterMappings(configAll);
	
	setFilterMappings(filterMappings);
    }
    
    protected List<DynamicMappingServiceFilterMetadata> getConfigAllInCache() {
	List<DynamicMappingServiceFilterMetadata> list = new ArrayList<DynamicMappingServiceFilterMetadata>();
	
	ICache cache = getCache();
	// Key order is whatever the cache returns, so the list need not follow query order.
	for (Object key : cache.keys()) {
	    list.add((DynamicMappingServiceFilterMetadata) cache.get(key));
	}
	
	return list;
    }
    
    protected void setFilterMappings(Map<Pattern, IServiceFilter> filterMappings) {
	Map<Pattern, IServiceFilter> mappings = new LinkedHashMap<Pattern, IServiceFilter>();
	
	if (filterMappings != null) {
	    mappings.putAll(filterMappings);
	}
	// A fresh map is assigned in one write, so readers see either the old or the new map whole;
	// null input gives an empty map.
	_filterMappings = mappings;
    }
    
    protected DynamicMappingServiceFilterMetadata toDynamicMappingServiceFilterMetadata(Map<String, String> map) {
	DynamicMappingServiceFilterMetadata metadata = new DynamicMappingServiceFilterMetadata();
	
	// Column names are upper case; flag columns become true only for exactly "Y", and text columns
	// are trimmed.
	metadata.setFilterId(map.get("FILTER_ID"));
	metadata.setFilterDesc(StringUtils.trim(map.get("FILTER_DESC")));
	// Compiled here, so an invalid regex throws PatternSyntaxException and a null one
	// NullPointerException inside the row callback, aborting the whole load.
	metadata.setAppRegex(Pattern.compile(map.get("APP_REGEX")));
	metadata.setFilterBeanId(StringUtils.trim(map.get("FILTER_BEAN_ID")));
	
	metadata.setMainTransactionEnabled("Y".equals(map.get("MAIN_YN")));
	metadata.setLinkTransactionEnabled("Y".equals(map.get("LINK_YN")));
	metadata.setDeferredTransactionEnabled("Y".equals(map.get("DEFERRED_YN")));
	
	metadata.setPrevComponentFqId(StringUtils.trim(map.get("PREV_COMPONENT_ID")));
	metadata.setPrevMethodId(StringUtils.trim(map.get("PREV_METHOD_ID")));
	
	metadata.setPostComponentFqId(StringUtils.trim(map.get("POST_COMPONENT_ID")));
	metadata.setPostMethodId(StringUtils.trim(map.get("POST_METHOD_ID")));
	
	metadata.setErrorPostComponentFqId(StringUtils.trim(map.get("ERR_POST_COMPONENT_ID")));
	metadata.setErrorPostMethodId(StringUtils.trim(map.get("ERR_POST_METHOD_ID")));
	metadata.setErrorPostFailIgnore("Y".equals(map.get("ERR_POST_FAIL_IG_YN")));
	
	return metadata;
    }
    
    protected DynamicBizDelegationServiceFilter toDynamicBizDelegationServiceFilter(DynamicMappingServiceFilterMetadata metadata) {
	DynamicBizDelegationServiceFilter filter = new DynamicBizDelegationServiceFilter();
	
	// The bean name is built from the filter id: id "F01" gives "nc.filter.DynamicFilter-F01".
	filter.setBeanName("nc.filter.DynamicFilter-" + metadata.getFilterId());
	filter.setDescription(metadata.getFilterDesc());
	
	filter.setMainTransactionEnabled(metadata.isMainTransactionEnabled());
	filter.setLinkTransactionEnabled(metadata.isLinkTransactionEnabled());
	filter.setDeferredTransactionEnabled(metadata.isDeferredTransactionEnabled());
	
	filter.setPrevComponentFqId(metadata.getPrevComponentFqId());
	filter.setPrevMethodId(metadata.getPrevMethodId());
	
	filter.setPostComponentFqId(metadata.getPostComponentFqId());
	filter.setPostMethodId(metadata.getPostMethodId());
	
	filter.setErrorPostComponentFqId(metadata.getErrorPostComponentFqId());
	filter.setErrorPostMethodId(metadata.getErrorPostMethodId());
	filter.setErrorPostFailIgnore(metadata.isErrorPostFailIgnore());
	
	return filter;
    }
    
    /**
     * 매핑 정보를 리스트업 한다.
     * <p/>
     * 각 줄은 "pattern::filter" 형식이다.
     */
    @Override
    public String toString() {
	StringBuilder sBuilder = new StringBuilder();
	
	// Works on a snapshot copy, listed in chain order.
	Map<Pattern, IServiceFilter> mappings = new LinkedHashMap<Pattern, IServiceFilter>(_filterMappings);
	
	sBuilder.append("================================================================================\n");
	sBuilder.append("The number of Transaction Pattern and IServiceFilter = " + mappings.size() + "\n");
	sBuilder.append("================================================================================\n");
	
	if (_filterMappings == null) {
	    sBuilder.append("EMPTY.\n");
	} else {
	    for (Map.Entry<Pattern, IServiceFilter> entry : mappings.entrySet()) {
		sBuilder.append(entry.getKey().pattern()).append("::").append(entry.getValue().toString()).append("\n");
	    }
	}
	
	return sBuilder.toString();
    }
    
    /**
     * Bean rows always pass; other rows need one of main, link or deferred enabled and at least
     * one complete component-and-method pair. Example: main enabled with only PREV_COMPONENT_ID
     * set and no method ids returns false.
     */
    private boolean isAddable(DynamicMappingServiceFilterMetadata metadata) {
	// 1: Filter is IoC Bean
	if (!StringUtils.isEmpty(metadata.getFilterBeanId())) {
	    return true;
	}
	
	// 2: Dynamic Filter.
	//     2.1: Check at least one transaction type (main, link, deferred) is enabled.
	if (!metadata.isMainTransactionEnabled() && !metadata.isLinkTransactionEnabled() && !metadata.isDeferredTransactionEnabled()) {
	    return false;
	}
	
	//     2.2: Check PrevFilter is set.
	if (!StringUtils.isEmpty(metadata.getPrevComponentFqId()) && !StringUtils.isEmpty(metadata.getPrevMethodId())) {
	    return true;
	}
	
	//     2.3: Check PostFilter is set.
	if (!StringUtils.isEmpty(metadata.getPostComponentFqId()) && !StringUtils.isEmpty(metadata.getPostMethodId())) {
	    return true;
	}
	
	//     2.4: Check ErrorPostFilter is set.
	if (!StringUtils.isEmpty(metadata.getErrorPostComponentFqId()) && !StringUtils.isEmpty(metadata.getErrorPostMethodId())) {
	    return true;
	}
	
	return false;
    }
    
    // ------------------------------------------------------------ [INNER CLASS] //
    protected class DynamicMappingServiceFilterWrapper implements IServiceFilter {
	private String filterId;
	private String beanId;
	private String desc;
	private IServiceFilter impl;
	
	DynamicMappingServiceFilterWrapper(String filterId, String beanId, String desc) {
	    this.filterId = filterId;
	    this.beanId = beanId;
	    this.desc = desc;
	}
	
	/**
	 * These lifecycle and setter calls do nothing; the looked-up bean is neither initialized nor
	 * destroyed by this wrapper.
	 */
	public void setBeanName(String beanName) {

	}
	
	public void init() {

	}
	
	public void destroy() {

	}
	
	public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx, IServiceFilterChain chain) throws BaseException {
	    if (impl == null) {
		impl = (IServiceFilter) ComponentRegistry.lookup(beanId);
	    }
	    
	    return impl.doFilter(requestData, onlineCtx, chain);
	}
	
	public String getFilterId() {
	    return (impl != null) ? impl.getFilterId() : beanId + "-" + filterId;
	}
	
	public void setDescription(String desc) {

	}
	
	public String getDescription() {
	    return (impl != null) ? impl.getDescription() : desc;
	}
	
	@Override
	public String toString() {
	    // Shows the resolved bean's class name once looked up, and the bean id before that.
	    return "IServiceFilter(" + ((impl != null) ? impl.getClass().getName() : beanId) + ") - " + getFilterId() + " :: " + getDescription();
	}
    }
}
