/*
 * Writes the filter metadata cache as a table: a header row naming fourteen columns, then one row
 * per cache key with the same fields in the same order.
 */
package brariza.framework.coreext.pojo.filter.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import brariza.framework.core.cache.ICache;
import brariza.framework.core.cache.internal.DefaultCacheDataViewer;

/**
 * 동적 Transaction Filter Mapping Cache의 데이터를 출력하는 DataViewer.
 * <p/>
 */
public class DynamicMappingServiceFilterMetadataCacheDataViewer extends DefaultCacheDataViewer {
    
    public long getElementCount(ICache cache) {
	return cache.getElementCount();
    }
    
    public void writeData(ICache cache, OutputStream out) throws IOException {
	// One buffer is passed to every write call for this output.
	StringBuilder buff = new StringBuilder(512);
	write(out, buff, new Object[] { 
		"ID",
		"DESC",
		"APP_REGEX",
		"FILER_BEAN_ID",
		"IS_MAIN_ENABLED",
		"IS_LINK_ENABLED",
		"IS_DEFERRED_ENABLED",
		"PREV_COMPONENT_ID",
		"PREV_METHOD_ID",
		"POST_COMPONENT_ID",
		"POST_METHOD_ID",
		"ERROR_POST_COMPONENT_ID",
		"ERROR_POST_METHOD_ID",
		"IS_ERROR_POST_FAIL_IGNORE"
	});
	
	List<Object> keys = cache.keys();
	
	for (Object key : keys) {
	    // Values are cast, so the cache must hold only metadata objects, and a null appRegex would
	    // throw at pattern().
	    DynamicMappingServiceFilterMetadata entity = (DynamicMappingServiceFilterMetadata) cache.getQuiet(key);
	    write(out, buff, new Object[] { 
		    entity.getFilterId(),
		    entity.getFilterDesc(),
		    entity.getAppRegex().pattern(),
		    entity.getFilterBeanId(),
		    entity.isMainTransactionEnabled(),
		    entity.isLinkTransactionEnabled(),
		    entity.isDeferredTransactionEnabled(),
		    entity.getPrevComponentFqId(),
		    entity.getPrevMethodId(),
		    entity.getPostComponentFqId(),
		    entity.getPostMethodId(),
		    entity.getErrorPostComponentFqId(),
		    entity.getErrorPostMethodId(),
		    entity.isErrorPostFailIgnore()
	    });
	}
    }
}
