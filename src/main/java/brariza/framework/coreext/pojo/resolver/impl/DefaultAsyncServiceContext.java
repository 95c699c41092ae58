/*
 * Serializable carrier pairing a request DataSet with the online context it runs under. The async
 * resolver places one on a queue, and the queue listener reads both parts back.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import java.io.Serializable;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

public class DefaultAsyncServiceContext implements Serializable {

	private static final long serialVersionUID = 3712006185085607289L;
	
	private IDataSet dataSet;
	private IOnlineContext onlineContext;
	
	public IDataSet getDataSet() {
		return dataSet;
	}
	public void setDataSet(IDataSet dataSet) {
		this.dataSet = dataSet;
	}
	
	public IOnlineContext getOnlineContext() {
		return onlineContext;
	}
	public void setOnlineContext(IOnlineContext onlineContext) {
		this.onlineContext = onlineContext;
	}
}
