package brariza.framework.coreext.pojo.biz;

import brariza.framework.core.biz.IBizUnit;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.log.LoggingUtils;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.coreext.pojo.biz.base.BizServiceAsyncCaller;
import brariza.framework.coreext.pojo.biz.base.BizServiceDelayAsyncCaller;
import brariza.framework.coreext.pojo.biz.base.BizServiceSyncCaller;

/**
 * <pre>
 * 일반 업무유닛 class
 * </pre>
 *
 */
public abstract class NormalUnit extends FunctionDataUnit {

  /**
   * <pre>
   * 업무유닛 조회
   * </pre>
   */
  protected final IBizUnit lookupUnit(Class<?> unitClass) {

    // 자기자신은 조회할 수 없도록함
    if (this.getClass().getName().equals(unitClass.getName())) {

      // The check compares class names, so passing this unit's own class fails here, while a
      // subclass or superclass of it is still looked up. A null unitClass throws
      // NullPointerException at the comparison, before any lookup.
      throw new RuntimeException("You can only lookup unit other than current unit.");

    }

    return bizLogicProvider.lookupBizUnit(unitClass);

  }

  /**
   * <pre>
   * Synchronous 서비스 호출
   * </pre>
   * 
   * @param txId tx Id
   * @param requestData 전송 데이터
   * @param onlineCtx online context
   * @return 응답데이터
   */
  protected final IDataSet callService(String txId, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // For example, txId "T001" gives "SVC_SYNC-T001", shared by the start, end and failure traces
    // of this call.
    String location = "SVC_SYNC-" + txId;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      IDataSet responseData = BizServiceSyncCaller.callService(txId, requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "responseData =", responseData);

      return responseData;

    } catch (BaseRuntimeException e) {

      // Only BaseRuntimeException gets a failure trace, and it is rethrown unchanged.
      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }

  }

  /**
   * <pre>
   * caller 트랜잭션과는 다른 독립적인 트랜잭션에서 서비스 호출
   * </pre>
   * 
   * @param txId tx Id
   * @param requestData 전송 데이터
   * @param onlineCtx online context
   * @return 응답데이터
   */
  protected final IDataSet callServiceByRequiresNew(String txId, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SVC_SYNC_NEW-" + txId;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // Runs in a transaction independent of the caller's, so the callee's outcome is separate
      // from the caller's.
      IDataSet responseData = BizServiceSyncCaller.callServiceByRequiresNew(txId, requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "responseData =", responseData);

      return responseData;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }

  }

  /**
   * <pre>
   * XA 기반 Asynchronous 서비스 호출
   * </pre>
   * 
   * @param txId tx Id
   * @param requestData 전송 데이터
   * @param onlineCtx online context
   * @return 비동기ID
   */
  protected final String callServiceByAsyncXA(String txId, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SVC_ASYNC_XA-" + txId;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // Only an id is returned here; the response is fetched later through getAsyncResponseData.
      String asyncId = BizServiceAsyncCaller.invokeXA(txId, requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "asyncId =", asyncId);

      return asyncId;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }

  }

  /**
   * <pre>
   * Non-XA 기반 Asynchronous 서비스 호출
   * </pre>
   * 
   * @param txId tx Id
   * @param requestData 전송 데이터
   * @param onlineCtx online context
   * @return 비동기ID
   */
  protected final String callServiceByAsyncNonXA(String txId, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SVC_ASYNC_NONXA-" + txId;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // Same flow as the XA variant, but through the non-XA invoker.
      String asyncId = BizServiceAsyncCaller.invokeNonXA(txId, requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "asyncId =", asyncId);

      return asyncId;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }

  }

  /**
   * <pre>
   * 비동기서비스 수행 후 응답전문 조회
   * </pre>
   * 
   * @param asyncKey 비동기Key
   * @return 응답데이터
   */
  protected final IDataSet getAsyncResponseData(String asyncKey) {

    // No transaction check or trace runs here; the key is passed through as is.
    return BizServiceAsyncCaller.getResponseData(asyncKey);

  }

  /**
   * <pre>
   * delay 를 둔 비동기 서비스 등록
   * </pre>
   * 
   * @param txId tx Id
   * @param requestData 전송 데이터
   * @param onlineCtx online context
   * @param delaySeconds 초단위 지연시간
   * @return 지연비동기ID
   */
  protected final String callServiceByDelayAsync(String txId, IDataSet requestData, IOnlineContext onlineCtx, int delaySeconds) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SVC_DELAY_ADD-" + txId;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // delaySeconds is passed through with no range check here.
      String delayAsyncId = BizServiceDelayAsyncCaller.register(txId, requestData, onlineCtx, delaySeconds);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "delayAsyncId =", delayAsyncId);

      return delayAsyncId;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }

  }

  /**
   * <pre>
   * 지연비동기서비스 제거
   * </pre>
   * 
   * @param delayAsyncId 지연비동기ID
   * @return 처리여부
   */
  protected final boolean removeServiceByDelayAsync(String delayAsyncId) {

    // Performs the same removal as the two-argument overload, but writes no trace entries.
    return BizServiceDelayAsyncCaller.remove(delayAsyncId);

  }

  /**
   * <pre>
   * 지연비동기서비스 제거
   * </pre>
   * 
   * @param delayAsyncId 지연비동기ID
   * @param onlineCtx onlineContext
   * @return 처리여부
   */
  protected final boolean removeServiceByDelayAsync(String delayAsyncId, IOnlineContext onlineCtx) {

    // The location carries no id; delayAsyncId goes into the trace arguments instead. No
    // transaction check runs here.
    String location = "SVC_DELAY_DEL";

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "delayAsyncId =", delayAsyncId);

      boolean removed = BizServiceDelayAsyncCaller.remove(delayAsyncId);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "removed =", removed);

      return removed;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "delayAsyncId =", delayAsyncId);

      throw e;

    }

  }

  /**
   * <pre>
   * 지연비동기서비스 수행 후 응답전문 조회
   * </pre>
   * 
   * @param delayAsyncId 지연비동기ID
   * @return 응답데이터
   */
  protected final IDataSet getDelayAsyncResponseData(String delayAsyncId) {

    // No transaction check or trace runs here.
    return BizServiceDelayAsyncCaller.getResponseData(delayAsyncId);

  }
  
}
