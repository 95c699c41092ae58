/*
 * Service filter that runs extra business methods before and after the rest of the filter chain,
 * taking the method names from the attributes of the component that owns the current transaction.
 * doFilter first asks three flags whether this kind of transaction is handled at all. It then has
 * getFilterMeta turn the component id into a cached FilterMeta, built from attributes named
 * prev_filter_N and post_filter_N and ordered by N. The pre methods receive the request data set,
 * the chain runs, and the post methods receive the response data set. The cache and its
 * per-component locks are shared across threads and are refreshed when the registry reports newer
 * metadata.
 */
package brariza.framework.coreext.pojo.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import brariza.framework.core.component.IBizComponentMetaDataRegistry;
import brariza.framework.core.component.IComponentMetaData;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.core.exception.BaseException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.filter.AbsServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.util.BrariZaServiceUtil;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;

import org.apache.commons.logging.Log;

/**
 * 컴포넌트 속성의 특정 설정을 기반으로 pre 및 post 처리할 수 있는 메소드를 실행해는 필터
 */
public class DefaultAttributeBasedPrePostProcessor extends AbsServiceFilter {
	
	/**
	 * Attribute key prefix for pre methods. Keys are lower-cased before matching, so PREV_FILTER_3
	 * also counts, and the rest of the key must be a decimal index.
	 */
	public static final String PREV_FILTER_PREFIX = "prev_filter_";
	
	public static final String POST_FILTER_PREFIX = "post_filter_";
	
	/**
	 * Precomputed so that loadFilterMeta can cut the index off the lower-cased key with substring.
	 */
	public static final int PREV_FILTER_PREFIX_LENGTH = PREV_FILTER_PREFIX.length();
	
	public static final int POST_FILTER_PREFIX_LENGTH = POST_FILTER_PREFIX.length();
	
	/**
	 * These three flags choose which transaction kinds get pre and post processing, and
	 * checkAvailable reads exactly one of them per call; by default only main transactions are
	 * handled.
	 */
	private boolean mainTransactionEnabled = true;
	
	private boolean linkTransactionEnabled = false;
	
	private boolean deferredTransactionEnabled = false;
	
	/**
	 * One lock object per component id, so loads for different components never block each other;
	 * this class adds entries but never removes them.
	 */
	private Map<String, Object> loadFilterMetaLock = new ConcurrentHashMap<String, Object>();
	
	private Map<String, FilterMeta> filterMetaObjectPool = new ConcurrentHashMap<String, FilterMeta>();
	
	/**
	 * Filled lazily by prepare, so doFilter works even if the registry could not be looked up
	 * earlier.
	 */
	private IBizComponentMetaDataRegistry cmdRegistry;
	
	protected Log logger;
	
	public void setMainTransactionEnabled(boolean mainTransactionEnabled) {
		this.mainTransactionEnabled = mainTransactionEnabled;
	}
	
	public void setLinkTransactionEnabled(boolean linkTransactionEnabled) {
		this.linkTransactionEnabled = linkTransactionEnabled;
	}
	
	public void setDeferredTransactionEnabled(boolean deferredTransactionEnabled) {
		this.deferredTransactionEnabled = deferredTransactionEnabled;
	}
	
	@Override
	public void init() {
		super.init();
		logger = LogManager.getFwkLog();
		logger.info("[" + desc + "] : mainTransactionEnabled=" + mainTransactionEnabled + ", linkTransactionEnabled=" + linkTransactionEnabled + ", deferredTransactionEnabled=" + deferredTransactionEnabled);
	}
	
	/**
	 * Pre methods run before the chain, and post methods run only after the chain returns
	 * normally; an exception from the chain or from any pre method skips every later step. Checked
	 * exceptions are wrapped in a SystemRuntimeException with id SKFS1005, while runtime
	 * exceptions pass through unchanged.
	 */
	public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx, IServiceFilterChain chain) throws BaseException {
		
		// Must come first, because getFilterMeta dereferences cmdRegistry and the process methods
		// log through logger.
		prepare();
		IDataSet responseData = null;
		try {
			boolean isAvailable = checkAvailable(onlineCtx);
			FilterMeta filterMeta = null;
			//check main, link, deferred transaction
			//If enabled option is true, then load policy.
			if (isAvailable) {
				// A null filterMeta, or one whose lists are empty, turns this filter into a plain
				// pass-through.
				filterMeta = getFilterMeta(onlineCtx.getTransaction().getTxId());
			}
			
			//BizPreProcess.
			if (filterMeta != null && filterMeta.existsPrevMethod()) {
				performPrevProcess(onlineCtx, requestData, filterMeta.getComponentFqId(), filterMeta.getPrevMethodList());
			}
			//next chain filter execution.
			responseData = (IDataSet) chain.doFilter(requestData, onlineCtx);
			
			//BizPostProcess.
			if (filterMeta != null && filterMeta.existsPostMethod()) {
				perfomPostProcess(onlineCtx, responseData, filterMeta.getComponentFqId(), filterMeta.getPostMethodList());
			}
			
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new SystemRuntimeException("SKFS1005", e);
			}
		}
		return responseData;
	}
	
	private boolean checkAvailable(IOnlineContext onlineCtx) {
		// Deferred is tested first, so a deferred transaction follows deferredTransactionEnabled
		// even if it is also a main transaction; anything neither deferred nor main counts as a
		// link transaction.
		if (onlineCtx.getTransaction().isDefferedProcess()) {
			return deferredTransactionEnabled;
		} else if (onlineCtx.getTransaction().isMainTransaction()) {
			return mainTransactionEnabled;
		} else {
			return linkTransactionEnabled;
		}
	}
	
	/**
	 * Calls each named method of the shared component in list order, giving every call the same
	 * request data set object and the online context. The first failure stops the loop and is
	 * logged and rethrown, with checked exceptions wrapped in a plain RuntimeException.
	 */
	protected void performPrevProcess(IOnlineContext onlineCtx, IValueObject requestData, String componentFqId, List<String> methodNameList) {
		
		try {
			// requestData must be an IDataSet; otherwise the cast throws ClassCastException, which
			// is rethrown unchanged.
			IDataSet requestDataTmp = (IDataSet) requestData;
			for (String methodName : methodNameList) {
				// call
				BizComponentCaller.callBizComponentByDirect(null, BizComponentCaller.lookupSharedBizComponent(null, componentFqId), methodName, requestDataTmp, onlineCtx);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Exception while BizPrevProcess", e);
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException("Exception while BizPrevProcess", e);
			}
		}
	}
	
	/**
	 * Returns without calling anything when the response is marked STATUS_FAIL; a response with no
	 * result message is still processed. Otherwise it works like performPrevProcess, passing the
	 * response data set to each post method.
	 */
	protected void perfomPostProcess(IOnlineContext onlineCtx, IValueObject responseData, String componentFqId, List<String> methodNameList) {
		// 결과 상태가 0인 경우에는 후처리를 하지 않는다.
		if (responseData.getResultMessage() != null && responseData.getResultMessage().getStatus() == ResultMessage.STATUS_FAIL) {
			return;
		}
		
		try {
			IDataSet responseDataTmp = (IDataSet) responseData;
			for (String methodName : methodNameList) {
				// call
				BizComponentCaller.callBizComponentByDirect(null, BizComponentCaller.lookupSharedBizComponent(null, componentFqId), methodName, responseDataTmp, onlineCtx);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Exception while BizPostProcess", e);
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException("Exception while BizPostProcess", e);
			}
		}
	}
	
	/**
	 * Lazy setup that also covers a filter whose init was never called; each lookup is retried on
	 * every call for as long as its field stays null.
	 */
	protected void prepare() {
		if (logger == null) {
			logger = LogManager.getFwkLog();
		}
		if (cmdRegistry == null) {
			cmdRegistry = (IBizComponentMetaDataRegistry) ComponentRegistry.lookup("nc.core.IBizComponentMetaDataRegistry");
		}
	}
	
	/**
	 * Caches per component with double-checked locking: a miss or a stale entry takes that
	 * component's own lock and re-reads the pool before loading, so concurrent callers for one
	 * component parse its attributes once. An entry is stale when the registry's loaded time is
	 * later than the one stored in it: a cached 1000 against a registry 2000 triggers a reload,
	 * while equal times keep the entry.
	 */
	protected FilterMeta getFilterMeta(String txId) {
		
		String compFqId = BrariZaServiceUtil.getComponentFqId(txId);
		IComponentMetaData compMetaData = cmdRegistry.getComponentMetaData(compFqId);
		
		// MetaData 가 메모리 캐쉬에 저장되어 있는지 여부를 확인
		FilterMeta entry = filterMetaObjectPool.get(compFqId);
		if (entry == null) {
			// 메모리 캐쉬에 저장되어 있지 않은 경우,
			// 신규적으로 메모리 캐쉬에 적재한다.
			Object lock = getLockForLoad(compFqId);
			synchronized (lock) {
				entry = filterMetaObjectPool.get(compFqId);
				if (entry == null) {
					entry = loadFilterMeta(compMetaData);
				}
			}
		} // end if
		else {
			if (compMetaData.getLoadedTimeMillis() > entry.getLastLoadedTimeMills()) {
				// 메모리 캐쉬에 저장되어 있으지만, 저장된 메모리 캐쉬의 로딩 시간이 메타데이터의 로딩 시간 보다 과거인 경우
				Object lock = getLockForLoad(compFqId);
				synchronized (lock) {
					// Re-read under the lock in case another thread has already reloaded; the
					// value is non-null because this class only ever puts or replaces pool
					// entries.
					entry = filterMetaObjectPool.get(compFqId);
					if (compMetaData.getLoadedTimeMillis() > entry.getLastLoadedTimeMills()) {
						// 다시 로딩한다.
						entry = loadFilterMeta(compMetaData);
					}
				}
			}
		}
		return entry;
	}
	
	/**
	 * Builds the method lists from the component's attributes, where indices only order the calls
	 * and need not be contiguous: prev_filter_10=a, prev_filter_2=b and prev_filter_1=c sort to 1,
	 * 2, 10 and give [c, b, a]. A suffix that is not an integer makes parseInt throw
	 * NumberFormatException. Keys such as prev_filter_1 and prev_filter_01 share index 1, so only
	 * one of their values is kept.
	 */
	private FilterMeta loadFilterMeta(IComponentMetaData compMetaData) {
		
		// 메소드명 목록 할당
		List<String> prevList = null;
		List<String> postList = null;
		Properties props = compMetaData.getAttributeAll();
		if (props != null) {
			Map<Integer, String> prevMap = new HashMap<Integer, String>();
			Map<Integer, String> postMap = new HashMap<Integer, String>();
			Enumeration<?> keys = props.propertyNames();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String lower = key.toLowerCase();
				if (lower.startsWith(PREV_FILTER_PREFIX)) {
					int idx = Integer.parseInt(lower.substring(PREV_FILTER_PREFIX_LENGTH));
					String value = (String) props.get(key);
					prevMap.put(idx, value);
				} else if (lower.startsWith(POST_FILTER_PREFIX)) {
					int idx = Integer.parseInt(lower.substring(POST_FILTER_PREFIX_LENGTH));
					String value = (String) props.get(key);
					postMap.put(idx, value);
				}
			}
			// A list stays null when no key matched; FilterMeta treats null and empty the same
			// way.
			if (prevMap.size() > 0) {
				List<Integer> idxs = new ArrayList<Integer>(prevMap.keySet());
				Collections.sort(idxs);
				prevList = new ArrayList<String>(idxs.size());
				for (int idx : idxs) {
					prevList.add(prevMap.get(idx));
				}
			}
			if (postMap.size() > 0) {
				List<Integer> idxs = new ArrayList<Integer>(postMap.keySet());
				Collections.sort(idxs);
				postList = new ArrayList<String>(idxs.size());
				for (int idx : idxs) {
					postList.add(postMap.get(idx));
				}
			}
		}
		// The entry is cached even when it holds no methods, so later calls skip parsing until the
		// metadata is reloaded.
		FilterMeta entry = new FilterMeta(compMetaData.getFqId(), compMetaData.getLoadedTimeMillis(), prevList, postList);
		if (logger.isInfoEnabled()) {
			logger.info("Loaded BizFilterMeta is " + entry);
		}
		synchronized (filterMetaObjectPool) {
			filterMetaObjectPool.put(compMetaData.getFqId(), entry);
		}
		return entry;
	}
	
	/**
	 * Returns the lock object for a component id, creating it once under the map-wide lock so that
	 * two threads never end up holding different locks for the same id.
	 */
	private Object getLockForLoad(String compFqId) {
		Object lock = loadFilterMetaLock.get(compFqId);
		if (lock == null) {
			synchronized (loadFilterMetaLock) {
				lock = loadFilterMetaLock.get(compFqId);
				if (lock == null) {
					lock = new Object();
					loadFilterMetaLock.put(compFqId, lock);
				}
			}
		}
		return lock;
	}
	
	// prev_filter, post_filter항목이 있는 경우에만 filter를 수행한다.
	static class FilterMeta {
		
		private String componentFqId;
		
		/**
		 * Registry loaded time copied when the entry was parsed; getFilterMeta compares it with
		 * the current registry value to detect stale entries.
		 */
		private long lastLoadedTimeMills;
		
		private List<String> prevMethodList;
		
		private List<String> postMethodList;
		
		FilterMeta(String componentFqId, long lastLoadedTimeMills, List<String> prevMethodList, List<String> postMethodList) {
			this.componentFqId = componentFqId;
			this.lastLoadedTimeMills = lastLoadedTimeMills;
			this.prevMethodList = prevMethodList;
			this.postMethodList = postMethodList;
		}
		
		public String getComponentFqId() {
			return componentFqId;
		}
		
		public long getLastLoadedTimeMills() {
			return lastLoadedTimeMills;
		}
		
		public boolean existsPrevMethod() {
			return (prevMethodList != null && prevMethodList.size() > 0);
		}
		
		public boolean existsPostMethod() {
			return (postMethodList != null && postMethodList.size() > 0);
		}
		
		public List<String> getPrevMethodList() {
			return prevMethodList;
		}
		
		public List<String> getPostMethodList() {
			return postMethodList;
		}
		
		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();
			buff.append("componentFqId=").append(componentFqId);
			buff.append(", lastLoadedTimeMills=").append(lastLoadedTimeMills);
			buff.append(", prevMethodList=").append(prevMethodList);
			buff.append(", postMethodList=").append(postMethodList);
			return buff.toString();
		}
	}
}
