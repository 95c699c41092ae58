package brariza.framework.coreext.pojo.resolver.impl;

import brariza.framework.core.biz.IBizUnit;
import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.biz.DataUnit;
import brariza.framework.coreext.pojo.biz.ProcessUnit;
import brariza.framework.coreext.pojo.biz.base.BizServiceHelper;
import brariza.framework.coreext.pojo.resolver.IBizComponentResolver;

/**
 * IBizComponentResolver 기본 구현
 * 
 */
public class DefaultBizComponentResolver implements IBizComponentResolver {
    /**
     * When false, afterInvoke requires every non-dummy Process Unit response to carry a
     * ResultMessage.
     */
    private boolean ignoreResultMessage;
    private String defaultOkResultMessageId;

    public static IBizComponentResolver createDefault() {
        return new DefaultBizComponentResolver();
    }

    /**
     * A unit's kind is decided by whether its runtime class is assignable to these roots. The
     * setters replace them by class name.
     */
    private Class<?> processUnitParentClass = ProcessUnit.class;
    private Class<?> sharedDataUnitParentClass = DataUnit.class; 
    /**
     * Both call checks default to allowing the call.
     */
    private boolean callableDataUnitFromProcessUnit = true;
    private boolean callableSharedDataUnitFromOtherComponent = true;
    
    public void setIgnoreResultMessage(boolean ignoreResultMessage) {
        this.ignoreResultMessage = ignoreResultMessage;
    }

    /**
     * ResultMessage가 존재하지 않을 경우 기본 OK ResultMessageId를 설정한다.
     * 
     * @param defaultOkResultMessageId default ok result message id
     */
    public void setDefaultOkResultMessageId(String defaultOkResultMessageId) {
        this.defaultOkResultMessageId = defaultOkResultMessageId;
    }

    /**
     * Process Unit 루트 객체 Class Name을 설정한다.
     * 
     * @param className Process Unit Parent Class Name
     * @throws ClassNotFoundException
     */
    public void setProcessUnitParentClassName(String className) throws ClassNotFoundException {
        // A null or blank name keeps the current root. An unknown name throws
        // ClassNotFoundException and leaves the root unchanged.
        if(className != null && className.trim().length() > 0)
        	processUnitParentClass = Class.forName(className);
    }
    
    /**
     * Shared Data Unit 루트 객체 Class Name을 설정한다.
     * 
     * @param className Shared Data Unit Parent Class Name
     * @throws ClassNotFoundException
     */
    public void setSharedDataUnitParentClassName(String className) throws ClassNotFoundException {
        if(className != null && className.trim().length() > 0)
        	sharedDataUnitParentClass = Class.forName(className);
    }

    /**
     * Process Unit에서 Data Unit 호출을 허용할지 설정한다.
     * <p>false일 경우에는 Service Component에서만 Data Unit 호출 허용
     * 
     * @param callableDataUnitFromProcessUnit 기본값은 true
     */
    public void setCallableDataUnitFromProcessUnit(boolean callableDataUnitFromProcessUnit) {
        this.callableDataUnitFromProcessUnit = callableDataUnitFromProcessUnit;
    }
    
    /**
     * Other Component에서 Shared Data Unit 호출을 허용할지 설정한다.
     * <p>false일 경우에는 현재 Component에서만 Shared Data Unit 호출 허용
     * 
     * @param callableSharedDataUnitFromOtherComponent 기본값은 true
     */
    public void setCallableSharedDataUnitFromOtherComponent(boolean callableSharedDataUnitFromOtherComponent) {
        this.callableSharedDataUnitFromOtherComponent = callableSharedDataUnitFromOtherComponent;
    }
      
    /**
     * Unit 메소드 호출 전에 동적처리한다.
     * 
     * @param methodName
     * @param bizUnit Biz Unit 객체
     * @param requestData 요청 데이터
     * @param onlineCtx OnlineContext
     */
    public void beforeInvoke(
            String methodName, IBizUnit bizUnit,
            IDataSet requestData, IOnlineContext onlineCtx) {
    }

    /**
     * Unit 메소드 정상 호출 후에 동적처리한다.
     * 
     * @param methodName
     * @param bizUnit Biz Unit 객체
     * @param requestData 요청 데이터
     * @param responseData 리턴 응답데이터
     * @param onlineCtx OnlineContext
     */
    public void afterInvoke(
            String methodName, IBizUnit bizUnit,
            IDataSet requestData, IDataSet responseData, 
            IOnlineContext onlineCtx) {
        // Only Process Units are checked; responses from other units pass through untouched.
        if(isProcessUnit(bizUnit)) {
            // Under a dummy return, a missing response or ResultMessage is filled in with an empty
            // OK message instead of failing.
            if(BizServiceHelper.isDummyReturn(onlineCtx)) {
                if(responseData == null)
                    responseData = new DataSet();
                if(responseData.getResultMessage() == null)
                    responseData.setOkResultMessage("", null);
            }
            else {
                if(responseData == null)
                    throw new RuntimeException("Response Data (IDataSet) is null.");
                // The default OK id is applied first, so a configured id satisfies the
                // ResultMessage check below. A blank id counts as unset.
                if(responseData.getResultMessage() == null && defaultOkResultMessageId != null && defaultOkResultMessageId.trim().length() > 0)
                    responseData.setOkResultMessage(defaultOkResultMessageId, null);
                // A null response always fails. A response without a message fails unless
                // ignoreResultMessage is true.
                if(!ignoreResultMessage && responseData.getResultMessage() == null)
                    throw new RuntimeException("Response Data (IDataSet) must have a ResultMessage.");
            }
        }
    }

    /**
     * Unit 메소드가 예외 발생시 동적처리한다.
     * 
     * @param methodName
     * @param bizUnit Biz Unit 객체
     * @param requestData 요청 데이터
     * @param onlineCtx OnlineContext
     * @param exception 예외
     */
    public void handleException(
            String methodName, IBizUnit bizUnit,
            IDataSet requestData, IOnlineContext onlineCtx,
            Exception exception) {
        if(isProcessUnit(bizUnit)) {
            // The dummy-return flag is cleared on failure only when the context asked for release
            // on fail.
            if(BizServiceHelper.isDummyReturnReleaseOnFail(onlineCtx))
                BizServiceHelper.setDummyReturn(onlineCtx, false);
        }
    }

    /**
     * Unit 메소드가 반드시 실행되는 동적처리를 한다.
     * 
     * @param methodName
     * @param bizUnit Biz Unit 객체
     * @param requestData 요청 데이터
     * @param responseData 리턴 응답데이터
     * @param onlineCtx OnlineContext
     * @param exception 예외
     */
    public void handleFinally(
            String methodName, IBizUnit bizUnit,
            IDataSet requestData, IDataSet responseData,
            IOnlineContext onlineCtx, 
            Exception exception) {
    }
    
	protected boolean isProcessUnit(IBizUnit bizUnit) {
		// Uses the runtime class, so subclasses of the configured root count too.
		return processUnitParentClass.isAssignableFrom(bizUnit.getClass());
	}
    
	protected boolean isSharedDataUnit(IBizUnit bizUnit) {
		return sharedDataUnitParentClass.isAssignableFrom(bizUnit.getClass());
	}

    public boolean isCallableDataUnitFromInternalComponent(IBizUnit callerBizUnit) {
        // Returns false only when the setting is off and the caller is a Process Unit; every other
        // caller may call Data Units.
        if(!callableDataUnitFromProcessUnit && isProcessUnit(callerBizUnit))
            return false;
        return true;
    }
    
    public boolean isCallableSharedDataUnitFromOtherComponent(IBizUnit calleeBizUnit) {
        // Returns false only when the setting is off and the callee is a Shared Data Unit.
        if(!callableSharedDataUnitFromOtherComponent && isSharedDataUnit(calleeBizUnit))
            return false;
        return true;
    }
}
