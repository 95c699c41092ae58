package brariza.framework.coreext.pojo.biz;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.BaseRuntimeException;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.file.ExcelFileFactory;
import brariza.framework.core.file.IExcelFileBuilder;
import brariza.framework.core.file.IExcelFileHandler;
import brariza.framework.core.file.UploadedFile;
import brariza.framework.core.file.UploadedFileReference;
import brariza.framework.core.file.UploadedFileUtils;
import brariza.framework.core.log.LoggingUtils;
import brariza.framework.core.log.impl.ExtendedLogMessage;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.core.util.ByteArrayWrap;
import brariza.framework.coreext.pojo.biz.base.BaseBizUnit;
import brariza.framework.coreext.pojo.biz.base.BizBatchCaller;
import brariza.framework.coreext.pojo.biz.base.BizComponentCaller;
import brariza.framework.coreext.pojo.data.DataSetTransformOption;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * function 업무유닛 class
 */
public abstract class FunctionUnit extends BaseBizUnit {

  /**
   * <pre>
   * 업무유닛 조회
   * </pre>
   * 
   * @param fuClass 업무유닛 클래스
   * @return 업무유닛
   */
  protected final FunctionUnit lookupFunctionUnit(Class<?> fuClass) {

    // The result is cast to FunctionUnit, so a class that resolves to another unit type fails with
    // ClassCastException.
    return (FunctionUnit) bizLogicProvider.lookupBizUnit(fuClass);

  }

  /**
   * <pre>
   * 데이터유닛 조회
   * </pre>
   * 
   * @param duClass 데이터유닛 클래스
   * @return 데이터유닛
   */
  protected final DataUnit lookupDataUnit(Class<?> duClass) {

    // Data units may be looked up only when the component resolver allows this unit to call them
    // from an internal component. Otherwise no lookup is made and the call fails with
    // SystemRuntimeException code SKFS4059.
    if (ServiceResolverFactory.getInstance().getBizComponentResolver().isCallableDataUnitFromInternalComponent(this)) {

      // Cast to DataUnit; a class resolving to another unit type fails with ClassCastException.
      return (DataUnit) bizLogicProvider.lookupBizUnit(duClass);

    } else {

      throw new SystemRuntimeException("SKFS4059", null, null);

    }

  }

  /**
   * <pre>
   * 공유 업무컴포넌트 메소드 호출
   * 업무컴포넌트 호출시 transaction 속성 : DIRECT
   * </pre>
   * 
   * @param componentFqId 컴포넌트id
   * @param methodName 컴포넌트메소드명
   * @param requestData 전송데이터
   * @param onlineCtx onlineContext
   * @return 응답데이터
   */
  protected final IDataSet callSharedBizComponentByDirect(String componentFqId, String methodName, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // The location tags the start, end and failure traces of one call. For example, componentFqId
    // "cmp.A" and methodName "save" give "SHARED_DIRECT-cmp.A@save". The prefix tells the four
    // transaction modes apart in the logs.
    String location = "SHARED_DIRECT-" + componentFqId + '@' + methodName;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // Unlike the REQUIRES_NEW, REQUIRED and NOT_SUPPORTED variants, this one uses the
      // two-argument lookupSharedBizComponent form; the others pass false as a third argument.
      // This unit's own component id goes to both the lookup and the call.
      IDataSet responseData = BizComponentCaller.callBizComponentByDirect(this.getComponentFqId(), BizComponentCaller.lookupSharedBizComponent(this.getComponentFqId(), componentFqId), methodName,
          requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "responseData =", responseData);

      return responseData;

    } catch (BaseRuntimeException e) {

      // Only BaseRuntimeException is caught, so any other exception leaves the start trace without
      // a matching end entry. The request data is logged again because there is no response to
      // log.
      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      // Rethrown unchanged, so the caller sees the original exception and not a wrapper.
      throw e;

    }
    
  }

  /**
   * <pre>
   * 공유 업무컴포넌트 메소드 호출
   * 업무컴포넌트 호출시 transaction 속성 : REQUIRES_NEW
   * </pre>
   * 
   * @param componentFqId 컴포넌트id
   * @param methodName 컴포넌트메소드명
   * @param requestData 전송데이터
   * @param onlineCtx onlineContext
   * @return 응답데이터
   */
  protected final IDataSet callSharedBizComponentByRequiresNew(String componentFqId, String methodName, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SHARED_REQUIRES_NEW-" + componentFqId + '@' + methodName;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // The shared component runs under the REQUIRES_NEW attribute, so its transaction is separate
      // from the caller's.
      IDataSet responseData = BizComponentCaller.callBizComponentByRequiresNew(this.getComponentFqId(), BizComponentCaller.lookupSharedBizComponent(this.getComponentFqId(), componentFqId, false), methodName,
          requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "responseData =", responseData);

      return responseData;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }
    
  }

  /**
   * <pre>
   * 공유 업무컴포넌트 메소드 호출
   * 업무컴포넌트 호출시 transaction 속성 : REQUIRED
   * </pre>
   * 
   * @param componentFqId 컴포넌트id
   * @param methodName 컴포넌트메소드명
   * @param requestData 전송데이터
   * @param onlineCtx onlineContext
   * @return 응답데이터
   */
  protected final IDataSet callSharedBizComponentByRequired(String componentFqId, String methodName, IDataSet requestData, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SHARED_REQUIRED-" + componentFqId + '@' + methodName;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // The shared component runs under the REQUIRED attribute.
      IDataSet responseData = BizComponentCaller.callBizComponentByRequired(this.getComponentFqId(), BizComponentCaller.lookupSharedBizComponent(this.getComponentFqId(), componentFqId, false), methodName,
          requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "responseData =", responseData);

      return responseData;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }
    
  }

  /**
   * <pre>
   * 공유 업무컴포넌트 메소드 호출
   * 업무컴포넌트 호출시 transaction 속성 : NOT_SUPPORTED
   * </pre>
   * 
   * @param componentFqId 컴포넌트id
   * @param methodName 컴포넌트메소드명
   * @param requestData 전송데이터
   * @param onlineCtx onlineContext
   * @return 응답데이터
   */
  protected final IDataSet callSharedBizComponentByNotSupported(String componentFqId, String methodName, IDataSet requestData, IOnlineContext onlineCtx) {
   
    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    String location = "SHARED_NOT_SUPPORTED-" + componentFqId + '@' + methodName;

    try {

      LoggingUtils.bizTraceStart(onlineCtx, location, "requestData =", requestData);

      // The shared component runs under the NOT_SUPPORTED attribute.
      IDataSet responseData = BizComponentCaller.callBizComponentByNotSupported(this.getComponentFqId(), BizComponentCaller.lookupSharedBizComponent(this.getComponentFqId(), componentFqId, false), methodName,
          requestData, onlineCtx);

      LoggingUtils.bizTraceEndOk(onlineCtx, location, "responseData =", responseData);

      return responseData;

    } catch (BaseRuntimeException e) {

      LoggingUtils.bizTraceEndFail(onlineCtx, location, e, "requestData =", requestData);

      throw e;

    }

  }

  /**
   * <pre>
   * Batch job 실행
   * </pre>
   * 
   * @param jobId Job 아이디
   * @param inParam Input parameters
   * @param onlineCtx onlineContext
   * 
   * @return Job execution ID
   */
  protected final String callBatchJob(String jobId, Map<String, String> inParam, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // Batch job 실행
    String jobExecutionId = BizBatchCaller.callBatchJob(jobId, inParam, onlineCtx);

    // This runs only after the job has started. If callBatchJob throws, nothing is logged here.
    getLog(onlineCtx).info(new ExtendedLogMessage("I", "BATCH_JOB-" + jobId, onlineCtx, "jobExecutionId=", jobExecutionId, "\ninParam =", inParam));
    
    return jobExecutionId;

  }

  /**
   * <pre>
   * Batch job 처리시 job 종료를 기다림
   * </pre>
   * 
   * @param jobExecutionId Job execution Id
   * @param timeout timeout
   */
  protected final void waitBatchJobEnd(String jobExecutionId, long timeout) {

    // The batch helpers below take no online context and skip the transaction check.
    BizBatchCaller.waitJobEnd(jobExecutionId, timeout);

  }

  /**
   * <pre>
   * Batch job 처리시 job 종료 return code
   * </pre>
   * 
   * @param jobExecutionId Job execution Id
   * @return return code
   */
  protected final int getJobReturnCode(String jobExecutionId) {
    
    return BizBatchCaller.getJobReturnCode(jobExecutionId);

  }

  /**
   * <pre>
   * Batch job 처리시 job 종료 return values
   * </pre>
   * 
   * @param jobExecutionId Job execution Id
   * @return return values
   */
  protected final Properties getBatchJobResultValue(String jobExecutionId) {
    
    return BizBatchCaller.getJobReturnValues(jobExecutionId);

  }

  /**
   * <pre>
   * IO 레이아웃별 바이트배열을 데이터셋 변환
   * </pre>
   *
   * @param ioLayoutId IO레이아웃ID
   * @param byteArrayWrap 바이트배열
   * @param onlineCtx onlineContext
   * @return 데이터셋
   */
  protected final IDataSet transformDataSetForIoLayout(String ioLayoutId, ByteArrayWrap byteArrayWrap, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // The same check runs again in the four-argument overload, so on this path it executes twice
    // and must tolerate being repeated.
    return this.transformDataSetForIoLayout(ioLayoutId, byteArrayWrap, DataSetTransformOption.DEFAULT, onlineCtx);
    
  }

  /**
   * <pre>
   * IO 레이아웃별 바이트배열을 데이터셋 변환
   * </pre>
   *
   * @param ioLayoutId IO레이아웃ID
   * @param byteArrayWrap 바이트배열
   * @param transformOption 데이터셋 변환 옵션
   * @param onlineCtx onlineContext
   * @return 데이터셋
   */
  protected final IDataSet transformDataSetForIoLayout(String ioLayoutId, ByteArrayWrap byteArrayWrap, DataSetTransformOption transformOption, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // The IO layout transforms pass this component's id to the resolver; the txId-based transforms
    // below do not.
    return ServiceResolverFactory.getInstance().getFlatTransformResolver().transformDataSetForIoLayout(this.getComponentFqId(), ioLayoutId, byteArrayWrap, transformOption, onlineCtx);
    
  }

  /**
   * <pre>
   * IO 레이아웃별 데이터셋을 바이트배열로 변환
   * </pre>
   *
   * @param ioLayoutId IO레이아웃ID
   * @param dataSet 데이터셋
   * @param onlineCtx onlineContext
   * @return 바이트배열
   */
  protected final ByteArrayWrap transformByteArrayForIoLayout(String ioLayoutId, IDataSet dataSet, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ServiceResolverFactory.getInstance().getFlatTransformResolver().transformByteArrayForIoLayout(this.getComponentFqId(), ioLayoutId, dataSet, onlineCtx);
    
  }

  /**
   * <pre>
   * input 전문별 데이터셋을 바이트배열로 변환
   * </pre>
   *
   * @param txId 전문ID
   * @param dataSet 데이터셋객체
   * @param onlineCtx onlineContext
   * @return 바이트배열
   */
  protected final ByteArrayWrap transformByteArrayForTxIn(String txId, IDataSet dataSet, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // Keyed by txId alone; no component id is passed.
    return ServiceResolverFactory.getInstance().getFlatTransformResolver().transformByteArrayForTxIn(txId, dataSet, onlineCtx);
    
  }

  /**
   * <pre>
   * input 전문별 바이트배열을 데이터셋으로 변환
   * </pre>
   * 
   * @param txId 전문ID
   * @param byteArrayWrap 바이트배열
   * @param onlineCtx onlineContext
   * @return 데이터셋객체
   */
  protected final IDataSet transformDataSetForTxIn(String txId, ByteArrayWrap byteArrayWrap, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return this.transformDataSetForTxIn(txId, byteArrayWrap, DataSetTransformOption.DEFAULT, onlineCtx);
    
  }

  /**
   * <pre>
   * input 전문별 바이트배열을 데이터셋으로 변환
   * </pre>
   * 
   * @param txId 전문ID
   * @param byteArrayWrap 바이트배열
   * @param transformOption 데이터셋 변환 옵션
   * @param onlineCtx onlineContext
   * @return 데이터셋객체
   */
  protected final IDataSet transformDataSetForTxIn(String txId, ByteArrayWrap byteArrayWrap, DataSetTransformOption transformOption, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ServiceResolverFactory.getInstance().getFlatTransformResolver().transformDataSetForTxIn(txId, byteArrayWrap, transformOption, onlineCtx);
    
  }

  /**
   * <pre>
   * output 전문별 데이터셋을 바이트배열로 변환
   * </pre>
   * 
   * @param txId 전문ID
   * @param dataSet 데이터셋객체
   * @param onlineCtx onlineContext
   * @return 바이트배열
   */
  protected final ByteArrayWrap transformByteArrayForTxOut(String txId, IDataSet dataSet, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ServiceResolverFactory.getInstance().getFlatTransformResolver().transformByteArrayForTxOut(txId, dataSet, onlineCtx);
    
  }

  /**
   * <pre>
   * output 전문별 바이트배열을 데이터셋으로 변환
   * </pre>
   * 
   * @param txId 전문ID
   * @param byteArrayWrap 바이트배열
   * @param onlineCtx onlineContext
   * @return 데이터셋객체
   */
  protected final IDataSet transformDataSetForTxOut(String txId, ByteArrayWrap byteArrayWrap, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return this.transformDataSetForTxOut(txId, byteArrayWrap, DataSetTransformOption.DEFAULT, onlineCtx);
    
  }

  /**
   * <pre>
   * output 전문별 바이트배열을 데이터셋으로 변환
   * </pre>
   * 
   * @param txId 전문ID
   * @param byteArrayWrap 바이트배열
   * @param transformOption 데이터셋 변환 옵션
   * @param onlineCtx onlineContext
   * @return 데이터셋객체
   */
  protected final IDataSet transformDataSetForTxOut(String txId, ByteArrayWrap byteArrayWrap, DataSetTransformOption transformOption, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ServiceResolverFactory.getInstance().getFlatTransformResolver().transformDataSetForTxOut(txId, byteArrayWrap, transformOption, onlineCtx);
    
  }

  /**
   * <pre>
   * uploaded file list 조회
   * </pre>
   * 
   * @param onlineCtx onlineContext
   * @return uploaded file list
   */
  protected final UploadedFileReference[] getUploadedFileReferences(IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);
    
    List<UploadedFileReference> list = UploadedFileUtils.getUploadedFileReferences(onlineCtx);
    
    // A null list from the utility is turned into an empty array, so callers never receive null.
    if (list != null) {

      return list.toArray(new UploadedFileReference[list.size()]);

    } else {

      return new UploadedFileReference[0];
      
    }

  }

  /**
   * <pre>
   * uploaded file get
   * </pre>
   * 
   * @param fileId file Id
   * @param onlineCtx onlineContext
   * @return upload file 객체
   */
  protected final UploadedFile getUploadedFile(String fileId, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return UploadedFileUtils.getFile(fileId, onlineCtx);

  }

  /**
   * <pre>
   * uploaded file delete
   * </pre>
   * 
   * @param fileId file Id
   * @param onlineCtx onlineContext
   * @return 처리여부
   */
  protected final boolean deleteUploadedFile(String fileId, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    boolean removed = UploadedFileUtils.deleteFile(fileId, onlineCtx);

    // Logged on both outcomes, so a false result is recorded too.
    getLog(onlineCtx).info(new ExtendedLogMessage("I", "UPLOAD_FILE_DEL-" + fileId, onlineCtx, "removed =", removed));

    return removed;

  }

  /**
   * <pre>
   * generate a new uploaded file
   * </pre>
   * 
   * @param keyPath a directory key path to be used in making upload file path
   * @param onlineCtx online context
   * @return uploaded file
   */
  protected final UploadedFile createUploadedFile(String keyPath, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // onlineCtx serves only the transaction check; the utility receives just keyPath.
    return UploadedFileUtils.createUploadFile(keyPath);

  }

  /**
   * <pre>
   * generate a new temporary file 
   * </pre>
   * 
   * @param keyPath a directory key path to be used in making temporary file path
   * @param onlineCtx online context
   * @return temporary file
   */
  protected final UploadedFile createTempFile(String keyPath, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // As with createUploadedFile, only keyPath reaches the utility.
    return UploadedFileUtils.createTempFile(keyPath);

  }

  /**
   * <pre>
   * get excel file handler of xlsx version
   * </pre>
   * 
   * @param uploadedFile uploaded file
   * @param onlineCtx online context
   * @return excel file handler
   */
  protected final IExcelFileHandler getExcelFileHandler(UploadedFile uploadedFile, IOnlineContext onlineCtx) {

    // Defaults to XLSX. Use the boolean overload with false for XLS files.
    return this.getExcelFileHandler(uploadedFile, true, onlineCtx);

  }

  /**
   * <pre>
   * get excel file handler
   * </pre>
   * 
   * @param uploadedFile uploaded file
   * @param isXlsx is xlsx
   * @param onlineCtx online context
   * @return excel file handler
   */
  protected final IExcelFileHandler getExcelFileHandler(UploadedFile uploadedFile, boolean isXlsx, IOnlineContext onlineCtx) {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    // false selects XLS. The context is checked before the handler is created.
    return ExcelFileFactory.getHandler((isXlsx ? ExcelFileFactory.VERSION.XLSX : ExcelFileFactory.VERSION.XLS), uploadedFile, onlineCtx);

  }

  /**
   * <pre>
   * get excel file handler of xlsx version
   * </pre>
   * 
   * @param file file
   * @param onlineCtx online context
   * @return excel file handler
   * @throws FileNotFoundException if file is not exist
   */
  protected final IExcelFileHandler getExcelFileHandler(File file, IOnlineContext onlineCtx) throws FileNotFoundException {

    // Same XLSX default. The File overloads declare FileNotFoundException, but the UploadedFile
    // handler overloads do not.
    return this.getExcelFileHandler(file, true, onlineCtx);

  }

  /**
   * <pre>
   * get excel file handler
   * </pre>
   * 
   * @param file file
   * @param isXlsx is xlsx
   * @param onlineCtx online context
   * @return excel file handler
   * @throws FileNotFoundException if file is not exist
   */
  protected final IExcelFileHandler getExcelFileHandler(File file, boolean isXlsx, IOnlineContext onlineCtx) throws FileNotFoundException {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ExcelFileFactory.getHandler((isXlsx ? ExcelFileFactory.VERSION.XLSX : ExcelFileFactory.VERSION.XLS), file, onlineCtx);

  }

  /**
   * <pre>
   * get excel file builder of xlsx version
   * </pre>
   * 
   * @param uploadedFile uploaded file
   * @param onlineCtx online context
   * @return excel file builder
   * @throws FileNotFoundException if file is not exist
   */
  protected final IExcelFileBuilder getExcelFileBuilder(UploadedFile uploadedFile, IOnlineContext onlineCtx) throws FileNotFoundException {

    // Defaults to XLSX. Unlike the handler, the UploadedFile builder overloads declare
    // FileNotFoundException.
    return this.getExcelFileBuilder(uploadedFile, true, onlineCtx);

  }

  /**
   * <pre>
   * get excel file builder
   * </pre>
   * 
   * @param uploadedFile uploaded file
   * @param isXlsx is xlsx
   * @param onlineCtx online context
   * @return excel file builder
   * @throws FileNotFoundException if file is not exist
   */
  protected final IExcelFileBuilder getExcelFileBuilder(UploadedFile uploadedFile, boolean isXlsx, IOnlineContext onlineCtx) throws FileNotFoundException {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ExcelFileFactory.getBuilder((isXlsx ? ExcelFileFactory.VERSION.XLSX : ExcelFileFactory.VERSION.XLS), uploadedFile, onlineCtx);

  }

  /**
   * <pre>
   * get excel file builder of xlsx version
   * </pre>
   * 
   * @param file file
   * @param onlineCtx online context
   * @return excel file builder
   * @throws FileNotFoundException if file is not exist
   */
  protected final IExcelFileBuilder getExcelFileBuilder(File file, IOnlineContext onlineCtx) throws FileNotFoundException {

    return this.getExcelFileBuilder(file, true, onlineCtx);

  }

  /**
   * <pre>
   * get excel file builder
   * </pre>
   * 
   * @param file file
   * @param isXlsx is xlsx
   * @param onlineCtx online context
   * @return excel file builder
   * @throws FileNotFoundException if file is not exist
   */
  protected final IExcelFileBuilder getExcelFileBuilder(File file, boolean isXlsx, IOnlineContext onlineCtx) throws FileNotFoundException {

    // 서비스 유효성 검증
    OnlineContextHelper.checkTransactionValidation(onlineCtx);

    return ExcelFileFactory.getBuilder((isXlsx ? ExcelFileFactory.VERSION.XLSX : ExcelFileFactory.VERSION.XLS), file, onlineCtx);

  }

  /**
   * <pre>
   * response data 에 다운로드 정보 설정
   * </pre>
   * 
   * @param responseData response data
   * @param fileId upload file id
   * @param originalFileName 다운로드시 사용자에게 전달될 파일이름(확장자 포함)
   * @param isDeleteOnDownload 다운로드 이후 파일 삭제 여부
   */
  protected final void setFileDownloadSettings(IDataSet responseData, String fileId, String originalFileName, boolean isDeleteOnDownload) {
    
    // A null responseData throws NullPointerException here. No online context is taken, so no
    // transaction check runs.
    responseData.putField("nc_uploaded_file_id", fileId);
    responseData.putField("nc_uploaded_file_name", originalFileName);
    // The flag is stored as the string "true" or "false", not as a Boolean.
    responseData.putField("nc_uploaded_file_delete_on_download", isDeleteOnDownload ? "true" : "false");
    
  }

}
