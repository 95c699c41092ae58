/*
 * Provides business units with guarded database access: each select, insert, update, delete, CSV
 * export or procedure call first validates the transaction on the online context, stamps the
 * unit's identity on it, resolves the statement name and parameter through the shared DB resolver,
 * and then runs the statement on the SQL manager that the resolver picks for the option string.
 * Each call is wrapped in start/ok/fail SQL traces, and it also brackets the per-statement SQL log
 * with prepare and release calls. Selected records pass through InternalRecordResolver, which
 * applies the common resolver and then an optional caller-supplied one. Batch work goes through
 * DbBatchModeExecutor, which marks the context as batch mode so that the single-statement write
 * and procedure APIs refuse to run while a batch is open. Two configuration switches can disable
 * procedures and batch mode.
 */
package brariza.framework.coreext.pojo.biz.base;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecord;
import brariza.framework.core.data.IRecordSet;
import brariza.framework.core.exception.DataException;
import brariza.framework.core.exception.FwkRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.file.UploadedFile;
import brariza.framework.core.file.UploadedFileUtils;
import brariza.framework.core.log.LoggingUtils;
import brariza.framework.core.log.impl.ExtendedLogMessage;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.coreext.pojo.resolver.IDBAccessableResolver;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;
import brariza.framework.integration.db.ISqlManager;
import brariza.framework.integration.ibatis.CSVWriteRowHandler;
import brariza.framework.integration.ibatis.IRecordResolver;

import org.apache.commons.logging.Log;

/**
 * Subclasses call the protected final APIs below and never touch the SQL manager directly; the
 * only shared instance state is the two lazily read configuration flags.
 */
public abstract class BaseBizUnitDBAccessable extends BaseBizUnit {

	/**
	 * Null until the first check, then it caches whether "dataUnit.procedureExecuteDisable" was
	 * exactly "true".
	 */
	private Boolean	_procedureExecuteDisable;
	/**
	 * Null until the first check, then it caches whether "dataUnit.batchModeExecuteDisable" was
	 * exactly "true".
	 */
	private Boolean _batchModeExecuteDisable;
	
	//===============================================
	// DB SELECT
	//===============================================
	protected final IRecordSet dbSelect(String stmtName, Object param, IOnlineContext onlineCtx) {
		// The cast picks the resolver overload, since a bare null would be ambiguous with the
		// String optionString overload.
		return dbSelect(stmtName, param, (IRecordResolver)null, onlineCtx);
	}
	
	protected final IRecordSet dbSelect(String stmtName, Object param, IRecordResolver recordResolver, IOnlineContext onlineCtx) {
		return dbSelect(stmtName, param, null, recordResolver, onlineCtx);
	}

	protected final IRecordSet dbSelect(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		return dbSelect(stmtName, param, optionString, null, onlineCtx);
	}

	/**
	 * Core unpaged select. The transaction check runs outside the try, so a failed check produces
	 * no trace and no SQL log release. Only DataException gets a failure trace; any other runtime
	 * exception skips it, but the finally block still releases the SQL log. The release also
	 * happens when the failure came before _prepareSqlLog ran.
	 */
	protected final IRecordSet dbSelect(String stmtName, Object param, String optionString, IRecordResolver recordResolver, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);
		
		IRecordSet result = null;
		
		try {
			_prepareOnlineContext(onlineCtx);
			// The parameter is reassigned so that every later trace, the SQL log and the release
			// all use the resolved name rather than the one the caller passed.
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbSelect", optionString), "\nIn=\n", param);
			_prepareSqlLog(onlineCtx, stmtName);
			
			// The InternalRecordResolver is always supplied, even when recordResolver is null, so
			// the common select-result resolution still runs on every fetched record.
			result = _getSqlManager(onlineCtx, optionString).queryForRecordSet(stmtName, _resolveParam(onlineCtx, param), onlineCtx,
								new InternalRecordResolver(onlineCtx, recordResolver));

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbSelect", optionString), "\nResult=\n", result);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbSelect", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return result;
	}
	
	protected final IRecordSet dbSelect(String stmtName, Object param, int pageNo, int rowPerPage, IOnlineContext onlineCtx) {
		return dbSelect(stmtName, param, pageNo, rowPerPage, null, (IRecordResolver)null, onlineCtx);
	}
	
	protected final IRecordSet dbSelect(String stmtName, Object param, int pageNo, int rowPerPage, IRecordResolver recordResolver, IOnlineContext onlineCtx) {
		return dbSelect(stmtName, param, pageNo, rowPerPage, null, recordResolver, onlineCtx);
	}

	protected final IRecordSet dbSelect(String stmtName, Object param, int pageNo, int rowPerPage, String optionString, IOnlineContext onlineCtx) {
		return dbSelect(stmtName, param, pageNo, rowPerPage, optionString, null, onlineCtx);
	}
	
	/**
	 * Paged variant with the same flow as the unpaged select; pageNo and rowPerPage are passed to
	 * the SQL manager unchanged. In the trace text they are autoboxed, so page 2 with 20 rows and
	 * no option prints "dbSelect( PageNo=2 RowPerPage=20)".
	 */
	protected final IRecordSet dbSelect(String stmtName, Object param, int pageNo, int rowPerPage, String optionString, IRecordResolver recordResolver, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);

		IRecordSet result = null;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbSelect", optionString, pageNo, rowPerPage), "\nIn=\n", param);
			_prepareSqlLog(onlineCtx, stmtName);
			
			result = _getSqlManager(onlineCtx, optionString).queryForRecordSet(stmtName, _resolveParam(onlineCtx, param), pageNo, rowPerPage, onlineCtx,
								new InternalRecordResolver(onlineCtx, recordResolver));

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbSelect", optionString, pageNo, rowPerPage), "\nResult=\n", result);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbSelect", optionString, pageNo, rowPerPage), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return result;
	}

	protected final IRecord dbSelectSingle(String stmtName, Object param, IOnlineContext onlineCtx) {
		return dbSelectSingle(stmtName, param, null, onlineCtx);
	}
	
	/**
	 * Returns null when the query yields no rows or a null record set, and returns the single
	 * record when there is exactly one row. With two or more rows it throws FwkRuntimeException
	 * "SKFS4031". That exception is not a DataException, so it gets no failure trace, although the
	 * SQL log is still released.
	 */
	protected final IRecord dbSelectSingle(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);

		IRecord result = null;
		IRecordSet rs;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbSelectSingle", optionString), "\nIn=\n", param);
			_prepareSqlLog(onlineCtx, stmtName);
			
			rs = _getSqlManager(onlineCtx, optionString).queryForRecordSet(stmtName, _resolveParam(onlineCtx, param), onlineCtx,
								new InternalRecordResolver(onlineCtx));
			if(rs != null) {
				int cnt = rs.getRecordCount();
				if(cnt > 1) {
					throw new FwkRuntimeException("SKFS4031");
				} else if(cnt == 1) {
					result = rs.getRecord(0);
				} 
			}

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbSelectSingle", optionString), "\nResult=\n", result);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbSelectSingle", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return result;
	}
	
	protected final Object dbSelectObject(String stmtName, Object param, IOnlineContext onlineCtx) {
		return dbSelectObject(stmtName, param, null, onlineCtx);
	}
	
	/**
	 * Returns whatever queryForObject yields. The call goes without an InternalRecordResolver, so
	 * the common select-result resolution is not applied to this result.
	 */
	protected final Object dbSelectObject(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);

		Object result = null;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbSelectObject", optionString), "\nIn=\n", param);
			_prepareSqlLog(onlineCtx, stmtName);
			
			result = _getSqlManager(onlineCtx, optionString).queryForObject(stmtName, _resolveParam(onlineCtx, param), onlineCtx);

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbSelectObject", optionString), "\nResult=\n", result);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbSelectObject", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return result;
	}
	
	/**
	 * The cast selects the IRecordResolver overload over the String optionString one.
	 */
	protected final String dbSelectToCSVFile(String stmtName, Object param, char delimiter, IOnlineContext onlineCtx) {
		return dbSelectToCSVFile(stmtName, param, delimiter, (IRecordResolver)null, onlineCtx);
	}
	
	protected final String dbSelectToCSVFile(String stmtName, Object param, char delimiter, IRecordResolver recordResolver, IOnlineContext onlineCtx) {
		return dbSelectToCSVFile(stmtName, param, delimiter, null, recordResolver, onlineCtx);
	}
	
	protected final String dbSelectToCSVFile(String stmtName, Object param, char delimiter, String optionString, IOnlineContext onlineCtx) {
		return dbSelectToCSVFile(stmtName, param, delimiter, optionString, null, onlineCtx);
	}
	
	/**
	 * Streams the query rows into a new temporary file instead of building a record set, and
	 * returns that file's id for later lookup. A DataException is rethrown as is. Any other
	 * exception, including I/O failures from creating or writing the file, is traced and wrapped
	 * in DataException "SKFS4006" with the statement name. The DataException catch must stay
	 * first, or DataExceptions would be wrapped twice.
	 */
	protected final String dbSelectToCSVFile(String stmtName, Object param, char delimiter, String optionString, IRecordResolver recordResolver, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);

		OutputStream out = null;
		String fileId = null;
		int headerCount = 0;
		int recordCount = 0;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbSelectToCSVFile", optionString), "\nIn=\n", param);
			
					
			// The temp file is created before _prepareSqlLog, so a failure here still reaches the
			// release in finally.
			UploadedFile uf = UploadedFileUtils.createTempFile("JDBC");
			out = uf.getOutputStream();
			fileId = uf.getFileId();
			
			CSVWriteRowHandler handler = new CSVWriteRowHandler(out);
			handler.setDataDelimiter(delimiter);
			// Each row passes through the common and caller resolvers before the handler writes
			// it.
			handler.setRecordResolver(new InternalRecordResolver(onlineCtx, recordResolver));

			_prepareSqlLog(onlineCtx, stmtName);
			
			_getSqlManager(onlineCtx, optionString).queryWithRowHandler(stmtName, _resolveParam(onlineCtx, param), onlineCtx, handler);
			
			// The counts are read after the query completes. They and the file id are only traced
			// here; the caller receives just the file id.
			headerCount = handler.getHeaderCount();
			recordCount = handler.getRecordCount();
			
			StringBuilder buff = new StringBuilder();
			buff.append("HeaderCount=").append(headerCount);
			buff.append(", RecordCount=").append(recordCount);
			buff.append(", FileId=").append(fileId);
			
			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbSelectToCSVFile", optionString), "\nResult=\n", buff.toString());
			
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbSelectToCSVFile", optionString), "\nIn=\n", param);
			throw e;
		}catch (Exception e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbSelectToCSVFile", optionString), "\nIn=\n", param);
			throw new DataException("SKFS4006", new String[]{stmtName}, e);
		}finally {
			// The stream is closed even on failure, and a failing close is ignored so it cannot
			// hide the original exception.
			if(out != null) {
				try { out.close(); } catch (IOException e) {}
			}
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return fileId;
	}
	
	
	//===============================================
	// DB INSERT/UPDATE/DELETE
	//===============================================
	protected final int dbInsert(String stmtName, Object param, IOnlineContext onlineCtx) {
		return dbInsert(stmtName, param, null, onlineCtx);
	}
	

	/**
	 * The row count comes from the SQL manager's update call; nothing here uses a dedicated insert
	 * call. The batch-mode check runs before the try, so a refused call leaves no trace.
	 */
	protected final int dbInsert(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);
		
		// While a DbBatchModeExecutor is running on this context this throws "SKFS4063"; inside
		// execute(), writes must go through addBatch.
		throwNotSupportedExceptionInExecuteBatch(onlineCtx);
		int expectedRow = 0;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbInsert", optionString), "\nIn=\n", param);
			
			_prepareSqlLog(onlineCtx, stmtName);
			
			expectedRow = _getSqlManager(onlineCtx, optionString).update(stmtName, _resolveParam(onlineCtx, param), onlineCtx);

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbInsert", optionString), "\nExpectedRow=" + expectedRow);
			
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbInsert", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return expectedRow;
	}
	
	protected final Object dbInsertAndReturnPK(String stmtName, Object param, IOnlineContext onlineCtx) {
		return dbInsertAndReturnPK(stmtName, param, null, onlineCtx);
	}

	/**
	 * Unlike dbInsert, this goes through the SQL manager's insert call and returns its result
	 * object unchanged, which may be null.
	 */
	protected final Object dbInsertAndReturnPK(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);
		
		throwNotSupportedExceptionInExecuteBatch(onlineCtx);
		Object result = null;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbInsertAndReturnPK", optionString), "\nIn=\n", param);
			
			_prepareSqlLog(onlineCtx, stmtName);
			
			result = _getSqlManager(onlineCtx, optionString).insert(stmtName, _resolveParam(onlineCtx, param), onlineCtx);

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbInsertAndReturnPK", optionString), "\nResult=\n" + result);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbInsertAndReturnPK", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return result;
	}
	
	protected final int dbUpdate(String stmtName, Object param, IOnlineContext onlineCtx) {
		return dbUpdate(stmtName, param, null, onlineCtx);
	}
	
	/**
	 * Returns the affected-row count reported by the SQL manager's update call.
	 */
	protected final int dbUpdate(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);

		throwNotSupportedExceptionInExecuteBatch(onlineCtx);
		int expectedRow = 0;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbUpdate", optionString), "\nIn=\n", param);
			
			_prepareSqlLog(onlineCtx, stmtName);
			
			expectedRow = _getSqlManager(onlineCtx, optionString).update(stmtName, _resolveParam(onlineCtx, param), onlineCtx);

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbUpdate", optionString), "\nExpectedRow=\n" + expectedRow);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbUpdate", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return expectedRow;
	}
	
	protected final int dbDelete(String stmtName, Object param, IOnlineContext onlineCtx) {
		return dbDelete(stmtName, param, null, onlineCtx);
	}
	
	/**
	 * Returns the row count reported by the SQL manager's delete call.
	 */
	protected final int dbDelete(String stmtName, Object param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);

		throwNotSupportedExceptionInExecuteBatch(onlineCtx);
		int expectedRow = 0;
		
		try {
			_prepareOnlineContext(onlineCtx);
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			LoggingUtils.sqlTraceStart(onlineCtx, stmtName, _makeSqlApiString("dbDelete", optionString), "\nIn=\n", param);
			
			_prepareSqlLog(onlineCtx, stmtName);
			
			expectedRow = _getSqlManager(onlineCtx, optionString).delete(stmtName, _resolveParam(onlineCtx, param), onlineCtx);

			LoggingUtils.sqlTraceEndOk(onlineCtx, stmtName, _makeSqlApiString("dbDelete", optionString), "\nExpectedRow=\n" + expectedRow);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, stmtName, e, _makeSqlApiString("dbDelete", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, stmtName);
		}
		return expectedRow;
	}

	//===============================================
	// DB BATCH API
	//===============================================
	protected final long dbExecuteBatch(DbBatchModeExecutor executor, IOnlineContext onlineCtx) {
		return dbExecuteBatch(executor, null, onlineCtx);
	}

	/**
	 * Rules are checked in this order: transaction validity, the configuration switch
	 * ("SKFS4062"), then nesting. A batch already running on the same context makes
	 * throwNotSupportedExceptionInExecuteBatch throw "SKFS4063". The trace uses the fixed name
	 * "DB_BATCH"; per-statement SQL logs are prepared and released inside addBatch, so this method
	 * needs no finally block.
	 */
	protected final long dbExecuteBatch(DbBatchModeExecutor executor, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);
		
		if(isBatchModeExecuteDisable()) {
			throw new SystemRuntimeException("SKFS4062", null, null);
		}
		
		throwNotSupportedExceptionInExecuteBatch(onlineCtx);
		
		try {
			_prepareOnlineContext(onlineCtx);
			LoggingUtils.sqlTraceStart(onlineCtx, "DB_BATCH", _makeSqlApiString("dbExecuteBatch", optionString));
			
			// init must precede run, because run and addBatch rely on the SQL manager, context and
			// log that init stores.
			executor.init(_getSqlManager(onlineCtx, optionString), optionString, onlineCtx);
			
			executor.run();

			LoggingUtils.sqlTraceEndOk(onlineCtx, "DB_BATCH", _makeSqlApiString("dbExecuteBatch", optionString)
					, "\nAddTotalCount=" + executor.addTotalCount, "AddCountMap=", executor.addCountMap);
			
			// The executor's counters are never reset, so running the same executor instance twice
			// returns the sum of both runs.
			return executor.getAddCountTotal();
			
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, "DB_BATCH", e, _makeSqlApiString("dbExecuteBatch", optionString));
			throw e;
		}
	}
	
	//===============================================
	// DB PROCEDURE
	//===============================================
	protected final Object dbExecuteProcedure(String procId, Map<?, ?> param, IOnlineContext onlineCtx) {
		return dbExecuteProcedure(procId, param, null, onlineCtx);
	}

	/**
	 * The configuration switch is checked before the batch-mode check, so a disabled procedure
	 * call reports "SKFS4061" even inside a batch. Here the SQL log is prepared before the start
	 * trace, the reverse of the other APIs.
	 */
	protected final Object dbExecuteProcedure(String procId, Map<?, ?> param, String optionString, IOnlineContext onlineCtx) {
		OnlineContextHelper.checkTransactionValidation(onlineCtx);
		
		if(isProcedureExecuteDisable()) {
			throw new SystemRuntimeException("SKFS4061", null, null);
		}
		throwNotSupportedExceptionInExecuteBatch(onlineCtx);
		
		Object result = null;
		
		try {
			_prepareOnlineContext(onlineCtx);
			procId = _resolveStatementName(onlineCtx, procId);

			_prepareSqlLog(onlineCtx, procId);
			LoggingUtils.sqlTraceStart(onlineCtx, procId, _makeSqlApiString("dbExecuteProcedure", optionString), "\nIn=\n", param);
			
			// The resolved parameter is cast to a raw Map; if the resolver returned a non-Map
			// object this throws ClassCastException, which is not traced as a failure.
			result = _getSqlManager(onlineCtx, optionString).executeProcedure(procId, (Map)_resolveParam(onlineCtx, param), onlineCtx);
			LoggingUtils.sqlTraceEndOk(onlineCtx, procId, _makeSqlApiString("dbExecuteProcedure", optionString), "\nResult\n=" + result);
		} catch (DataException e) {
			LoggingUtils.sqlTraceEndFail(onlineCtx, procId, e, _makeSqlApiString("dbExecuteProcedure", optionString), "\nIn=\n", param);
			throw e;
		}finally {
			_releaseSqlLog(onlineCtx, procId);
		}
		
		return result;
	}
	

	//===============================================
	// Internal Helpers
	//===============================================
	protected final void _prepareOnlineContext(IOnlineContext onlineCtx) {
		// Overwrites any values a previous call left on the same context, so the attributes always
		// name the unit making the current call.
		onlineCtx.setAttribute("__COMP_FQ_ID__", getComponentFqId());
		onlineCtx.setAttribute("__UNIT_NAME__", getUnitName());
	}
	
	protected final String _resolveStatementName(IOnlineContext onlineCtx, String stmtName) {
		return ServiceResolverFactory.getInstance().getDBAccessableResolver().resolveStatementName(onlineCtx, stmtName);
	}
	
	protected final ISqlManager _getSqlManager(IOnlineContext onlineCtx, String optionString) {
		return ServiceResolverFactory.getInstance().getDBAccessableResolver().getSqlManager(onlineCtx, optionString);
	}
	
	protected final void _prepareSqlLog(IOnlineContext onlineCtx, String stmtName) {
		ServiceResolverFactory.getInstance().getDBAccessableResolver().prepareSqlLog(onlineCtx, stmtName);
	}

	protected final void _releaseSqlLog(IOnlineContext onlineCtx, String stmtName) {
		ServiceResolverFactory.getInstance().getDBAccessableResolver().releaseSqlLog(onlineCtx, stmtName);
	}

	protected final Object _resolveParam(IOnlineContext onlineCtx, Object param) {
		return ServiceResolverFactory.getInstance().getDBAccessableResolver().resolveParam(onlineCtx, param);
	}

	protected final void _resolveSelectResult(IOnlineContext onlineCtx, IRecord record) {
		ServiceResolverFactory.getInstance().getDBAccessableResolver().resolveSelectResult(onlineCtx, record);
	}
	
	/**
	 * Applies the common resolver to each record in turn and does nothing when no resolver is
	 * configured; rs must be non-null whenever a resolver exists.
	 */
	protected final void _resolveSelectResult(IOnlineContext onlineCtx, IRecordSet rs) {
		IDBAccessableResolver resolver = ServiceResolverFactory.getInstance().getDBAccessableResolver();
		if(resolver != null) {
			for(int i = 0; i < rs.getRecordCount(); i++) {
				resolver.resolveSelectResult(onlineCtx, rs.getRecord(i));
			}
		}
	}

	protected final boolean isProcedureExecuteDisable() {
		if(_procedureExecuteDisable == null) {
			// Only the exact string "true" disables; a missing setting or "TRUE" leaves procedures
			// enabled. The value is read once per instance, so later configuration changes are not
			// seen.
			_procedureExecuteDisable = "true".equals(BaseUtils.getConfiguration("dataUnit.procedureExecuteDisable"));
		}
		return _procedureExecuteDisable;
	}
	
	protected final boolean isBatchModeExecuteDisable() {
		if(_batchModeExecuteDisable == null) {
			_batchModeExecuteDisable = "true".equals(BaseUtils.getConfiguration("dataUnit.batchModeExecuteDisable"));
		}
		return _batchModeExecuteDisable;
	}
	
	
	/**
	 * The attribute is set only while DbBatchModeExecutor.run is active. A missing attribute or
	 * Boolean.FALSE passes, and the comparison unboxes the Boolean.
	 */
	protected void throwNotSupportedExceptionInExecuteBatch(IOnlineContext onlineCtx) {
		Boolean batchMode = (Boolean) onlineCtx.getAttribute("__BATCH_MODE__");
		if(batchMode != null && batchMode == true) {
			throw new SystemRuntimeException("SKFS4063");
		}
	}
	
	private void startExecuteBatchMode(IOnlineContext onlineCtx) {
		onlineCtx.setAttribute("__BATCH_MODE__", Boolean.TRUE);
	}
	
	private void endExecuteBatchMode(IOnlineContext onlineCtx) {
		// The attribute is removed rather than set to false, which returns the context to the
		// state it had before run.
		onlineCtx.removeAttribute("__BATCH_MODE__");
	}
	
	protected final String _makeSqlApiString(String typeString, String optionString) {
		return _makeSqlApiString(typeString, optionString, null, null);
	}
	
	/**
	 * Builds the label used in traces and debug logs. ("dbUpdate", "x", null, null) gives
	 * "dbUpdate( OptionString=x)", and ("dbUpdate", null, null, null) gives "dbUpdate()". If only
	 * one paging value is given, the other prints as 0.
	 */
	protected final String _makeSqlApiString(String typeString, String optionString, Integer pageNo, Integer rowPerPage) {
		StringBuilder buff = new StringBuilder(50);
		buff.append(typeString).append("(");
		if(optionString != null) {
			 buff.append(" OptionString=").append(optionString);
		}
		if(pageNo != null || rowPerPage != null) {
			 buff.append(" PageNo=").append(pageNo == null ? 0 : pageNo);
			 buff.append(" RowPerPage=").append(rowPerPage == null ? 0 : rowPerPage);
		}
		buff.append(")");
		return buff.toString();
	}
	
	/**
	 * Subclasses implement execute() and call addBatch from it. The outer dbExecuteBatch drives
	 * the lifecycle: init, then run, which opens a session and a batch around execute().
	 */
	protected abstract class DbBatchModeExecutor {
		/**
		 * Flush interval in addBatch calls, counted across all statements; the no-argument
		 * constructor also uses 100.
		 */
		private int splitSize = 100;
		private ISqlManager sqlManager;
		private String optionString;
		private IOnlineContext onlineCtx;
		private Log log;
		/**
		 * Total number of addBatch calls that reached the SQL manager without throwing, across
		 * every statement name.
		 */
		private long addTotalCount;
		/**
		 * Per resolved statement name counts. AtomicLong serves as a mutable holder so a count can
		 * be bumped without re-putting it in the map.
		 */
		private Map<String, AtomicLong> addCountMap = new HashMap<String, AtomicLong>();
		/**
		 * Records whether startSession completed, so endSession closes only a session that was
		 * actually opened.
		 */
		private boolean sessionStarted;
		
		protected DbBatchModeExecutor() {
			this(100);
		}
		
		/**
		 * @param splitSize 얼마의 addBatch() 수행마다 dbExecuteBatch를 재수행할 지 정의 <br>
		 * 0 이하로 설정하면 dbExecuteBatch를 중간에 재수행하지 않는다.
		 */
		protected DbBatchModeExecutor(int splitSize) {
			this.splitSize = splitSize;
		}
		
		protected abstract void execute();
		
		protected final long getAddCountTotal() {
			return addTotalCount;
		}
		
		/**
		 * The name is resolved first, so callers may pass the same unresolved name they gave to
		 * addBatch. It returns -1, not 0, for a statement never added.
		 */
		protected final long getAddCount(String stmtName) {
			stmtName = _resolveStatementName(onlineCtx, stmtName);
			AtomicLong l = addCountMap.get(stmtName);
			if(l == null) {
				return -1;
			}
			return l.longValue();
		}
		
		/**
		 * Queues one statement on the open batch through the SQL manager's update call. It may
		 * only be called from within execute(), since init must have set the SQL manager, context
		 * and log.
		 */
		protected final void addBatch(String stmtName, Object param) {
			OnlineContextHelper.checkTransactionValidation(onlineCtx);
			
			try {
				stmtName = _resolveStatementName(onlineCtx, stmtName);
				_prepareSqlLog(onlineCtx, stmtName);
				
				sqlManager.update(stmtName, _resolveParam(onlineCtx, param), onlineCtx);
				
				// Counted only after update returns, so a failed add is not counted and does not
				// advance the flush schedule.
				incrementAddCount(stmtName);
				
				if(log.isDebugEnabled()) {
					log.debug(new ExtendedLogMessage("D", stmtName, onlineCtx,
										_makeSqlApiString("addBatch", optionString), "\nIn=\n", param, "\nAddTotalCount=" + addTotalCount, "AddCountMap=", addCountMap));
				}
				
				// With splitSize 100 the batch is flushed and reopened after the 100th, 200th and
				// later adds, counting all statements together. With splitSize 0 or less, only the
				// final endBatch in run flushes.
				if(splitSize > 0 && addTotalCount % splitSize == 0) {
					sqlManager.endBatch();
					if(log.isDebugEnabled()) {
						log.debug(new ExtendedLogMessage("D", "", onlineCtx,
								_makeSqlApiString("dbExecuteBatch", optionString), "\nAddTotalCount=" + addTotalCount, "AddCountMap=", addCountMap));
					}
					sqlManager.beginBatch();
				}
			} catch (DataException e) {
				// An error entry is written only when debug logging is off; with debug on, the
				// failure itself is not logged here. A DataException thrown by the intermediate
				// endBatch is reported under the current statement name.
				if(!log.isDebugEnabled() && log.isErrorEnabled()) {
					log.error(new ExtendedLogMessage("E", stmtName, onlineCtx,
							_makeSqlApiString("addBatch",optionString), "\nIn=\n", param));
				}
				throw e;
			} finally {
				_releaseSqlLog(onlineCtx, stmtName);
			}
		}
		
		private void incrementAddCount(String stmtName) {
			++addTotalCount;
			
			AtomicLong l = addCountMap.get(stmtName);
			if(l == null) {
				l = new AtomicLong();
				addCountMap.put(stmtName, l);
			}
			l.incrementAndGet(); 
		}
		
		/**
		 * Stores the SQL manager chosen by the outer call together with the option and context;
		 * the logger comes from getLog for this context.
		 */
		private void init(ISqlManager sqlManager, String optionString , IOnlineContext onlineCtx) {
			this.sqlManager = sqlManager;
			this.optionString = optionString;
			this.onlineCtx = onlineCtx;
			this.log = getLog(onlineCtx);
		}
		
		/**
		 * Batch mode is flagged before the session opens, and the finally block clears both even
		 * if execute throws. In that case the closing endBatch is skipped, so statements queued
		 * since the last intermediate flush are not flushed by this method.
		 */
		private void run() {
			try {
				startExecuteBatchMode(onlineCtx);
				startSession();
				
				sqlManager.beginBatch();
				execute();
				sqlManager.endBatch();
			}finally {
				endExecuteBatchMode(onlineCtx);
				endSession();
			}
		}
		
		private void startSession() {
			sqlManager.startSession();
			sessionStarted = true;
		}
		
		private void endSession() {
			if(sessionStarted) {
				sqlManager.endSession();
				sessionStarted = false;
			}
		}
	}
	
	/**
	 * Wraps the per-record hook so that every selected record gets common resolution first; the
	 * caller's resolver then sees the already resolved record.
	 */
	protected class InternalRecordResolver implements IRecordResolver {
		private IOnlineContext onlineCtx;
		private IRecordResolver userRecordResolver;
		/**
		 * Looked up once when the wrapper is created, not on each record.
		 */
		private IDBAccessableResolver commonResolver
				= ServiceResolverFactory.getInstance().getDBAccessableResolver();
		
		protected InternalRecordResolver(IOnlineContext onlineCtx) {
			this(onlineCtx, null);
		}
		
		protected InternalRecordResolver(IOnlineContext onlineCtx, IRecordResolver userRecordResolver) {
			this.onlineCtx = onlineCtx;
			this.userRecordResolver = userRecordResolver;
		}

		/**
		 * Called for each fetched record. Either resolver may be absent, in which case its step is
		 * skipped.
		 */
		public void resolve(IRecord record) {
			if(commonResolver != null) {
				commonResolver.resolveSelectResult(onlineCtx, record);
			}
			if(userRecordResolver != null) {
				userRecordResolver.resolve(record);
			}
		}
	}
}
