/*
 * Holds one filter mapping row as read by the manager: an id and description, the compiled
 * application regex, and either a bean id or the settings for a delegation filter. Those settings
 * are three transaction-type flags, prev, post and error-post component/method pairs, and an
 * error-post fail-ignore flag. Instances are Serializable and stored as cache values keyed by
 * filter id.
 */
package brariza.framework.coreext.pojo.filter.internal;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * 동적 Transaction Filter Mapping 한 건의 메타데이터.
 */
public class DynamicMappingServiceFilterMetadata implements Serializable {
    
    private static final long serialVersionUID = -2260139342885708611L;
    
    private String filterId;
    private String filterDesc;
    /**
     * Kept already compiled; java.util.regex.Pattern is Serializable, so this class stays
     * serializable with it.
     */
    private Pattern appRegex;
    /**
     * When non-empty, the manager builds a bean wrapper and ignores the component and method
     * fields below.
     */
    private String filterBeanId;
    /**
     * True only when the column held "Y"; a non-bean row needs at least one of these three flags
     * to be loaded.
     */
    private boolean mainTransactionEnabled;
    private boolean linkTransactionEnabled;
    private boolean deferredTransactionEnabled;
    /**
     * Component and method ids work in pairs; a pair counts only when both halves are non-empty.
     */
    private String prevComponentFqId;
    private String prevMethodId;
    private String postComponentFqId;
    private String postMethodId;
    private String errorPostComponentFqId;
    private String errorPostMethodId;
    /**
     * Copied onto the delegation filter, which decides its effect.
     */
    private boolean errorPostFailIgnore;
    
    public String getFilterId() {
	return filterId;
    }
    
    public void setFilterId(String filterId) {
	this.filterId = filterId;
    }
    
    public String getFilterDesc() {
	return filterDesc;
    }
    
    public void setFilterDesc(String filterDesc) {
	this.filterDesc = filterDesc;
    }
    
    public Pattern getAppRegex() {
	return appRegex;
    }
    
    public void setAppRegex(Pattern appRegex) {
	this.appRegex = appRegex;
    }
    
    public String getFilterBeanId() {
	return filterBeanId;
    }
    
    public void setFilterBeanId(String filterBeanId) {
	this.filterBeanId = filterBeanId;
    }

    public boolean isMainTransactionEnabled() {
	return mainTransactionEnabled;
    }
    
    public void setMainTransactionEnabled(boolean mainTransactionEnabled) {
	this.mainTransactionEnabled = mainTransactionEnabled;
    }
    
    public boolean isLinkTransactionEnabled() {
	return linkTransactionEnabled;
    }
    
    public void setLinkTransactionEnabled(boolean linkTransactionEnabled) {
	this.linkTransactionEnabled = linkTransactionEnabled;
    }
    
    public boolean isDeferredTransactionEnabled() {
	return deferredTransactionEnabled;
    }
    
    public void setDeferredTransactionEnabled(boolean deferredTransactionEnabled) {
	this.deferredTransactionEnabled = deferredTransactionEnabled;
    }
    
    public String getPrevComponentFqId() {
	return prevComponentFqId;
    }
    
    public void setPrevComponentFqId(String prevComponentFqId) {
	this.prevComponentFqId = prevComponentFqId;
    }
    
    public String getPrevMethodId() {
	return prevMethodId;
    }
    
    public void setPrevMethodId(String prevMethodId) {
	this.prevMethodId = prevMethodId;
    }
    
    public String getPostComponentFqId() {
	return postComponentFqId;
    }
    
    public void setPostComponentFqId(String postComponentFqId) {
	this.postComponentFqId = postComponentFqId;
    }
    
    public String getPostMethodId() {
	return postMethodId;
    }
    
    public void setPostMethodId(String postMethodId) {
	this.postMethodId = postMethodId;
    }
    
    public String getErrorPostComponentFqId() {
	return errorPostComponentFqId;
    }
    
    public void setErrorPostComponentFqId(String errorPostComponentFqId) {
	this.errorPostComponentFqId = errorPostComponentFqId;
    }
    
    public String getErrorPostMethodId() {
	return errorPostMethodId;
    }
    
    public void setErrorPostMethodId(String errorPostMethodId) {
	this.errorPostMethodId = errorPostMethodId;
    }
    
    public boolean isErrorPostFailIgnore() {
	return errorPostFailIgnore;
    }
    
    public void setErrorPostFailIgnore(boolean errorPostFailIgnore) {
	this.errorPostFailIgnore = errorPostFailIgnore;
    }
}
