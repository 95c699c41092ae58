/*
 * Exception raised when an operation needs manager approval: it passes the fixed error id SKFB0001
 * to the base runtime exception and carries a data set that callers read back through getDataSet.
 */
package brariza.framework.coreext.pojo.biz.exception;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.exception.BaseRuntimeException;

/**
 * 관리자승인필요 Exception
 */
public class ManagerApprovalRequiredException extends BaseRuntimeException {
	
	private static final long serialVersionUID = -3479491027227389836L;

	private static final String ERROR_ID = "SKFB0001";

	private IDataSet dataSet;

	public ManagerApprovalRequiredException(IDataSet dataSet) {
		super(ERROR_ID);
		this.dataSet = dataSet;
	}

	public IDataSet getDataSet() {
		return dataSet;
	}

}
