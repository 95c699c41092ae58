/*
 * Drives a batch caller object that is reached only through reflection. init first builds the
 * caller from an "ip:port" scheduler address, unless one was already injected, and then looks up
 * four methods on its runtime class and caches them. Each public operation checks that the caller
 * and its method exist, invokes the method, and rethrows any reflection failure as a
 * RuntimeException. Setup failures are only logged, so they surface as RuntimeExceptions on the
 * first call. callBatchJob lets subclasses rewrite parameters and temporarily replace context
 * attributes through two protected hooks.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.util.AppUtils;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.coreext.pojo.resolver.IBatchResolver;

/**
 * IBatchResolver의 기본 구현
 * 
 */
public class DefaultBatchResolver implements IBatchResolver {
	/**
	 * Null until createBatchCaller succeeds or setBatchCaller supplies one; while it is null,
	 * checkAvailable makes every public operation throw.
	 */
	private Object batchCaller;
	private String schedulerAddress;

	/**
	 * Cached by parseBatchCaller from the caller's runtime class; each stays null if its lookup
	 * failed, and the matching public method then throws instead of invoking.
	 */
	private Method methodCallBatchJob;
	private Method methodWaitJobEnd;
	private Method methodGetJobReturnCode;
	private Method methodGetJobReturnValues;

	/**
	 * 기본 구현 인스턴스를 생성한다.
	 * 
	 * @return IBatchResolver
	 */
	public static IBatchResolver createDefault() {
		// Because init runs here before any setter can be called, a resolver made this way takes
		// its scheduler address from the property lookup in createBatchCaller.
		DefaultBatchResolver resolver = new DefaultBatchResolver();
		resolver.init();
		return resolver;
	}
	
	/**
	 * 초기화를 수행한다.
	 */
	public void init() {
		// The order matters: parseBatchCaller inspects batchCaller's class, so the caller must
		// exist first. When setBatchCaller was called before init, creation is skipped and that
		// object is inspected instead.
		createBatchCaller();
		parseBatchCaller();
	}

	/**
	 * BatchCaller 인스턴스를 설정한다.
	 * 
	 * @param batchCaller
	 */
	public void setBatchCaller(Object batchCaller) {
		// The Method handles are filled only by init, so this must be set before init for its
		// methods to be found.
		this.batchCaller = batchCaller;
	}

	/**
	 * 배치 스케줄러 IP:Port를 설정한다.
	 * 사용자가 배치 스케줄러 주소를 명시적으로 설정하는 경우에만 필요.
	 * 
	 * @param schedulerAddress
	 */
	public void setSchedulerAddress(String schedulerAddress) {
		this.schedulerAddress = schedulerAddress;
	}

	/**
	 * 배치 수행(비동기)을 호출한다.
	 * 
	 * @param jobId
	 * @param jobParameters 배치 수행 파라미터 
	 * @param onlineCtx OnlineContext
	 * @return 배치 수행 ID
	 */
	public String callBatchJob(String jobId, Map<String, String> jobParameters, IOnlineContext onlineCtx) {
		checkAvailable();
		
		if(methodCallBatchJob == null)
			throw new RuntimeException("Can not support BatchCall. BatchCaller.callBatchJob() not found.");

		// Saved before either hook runs so that the finally block restores the original attributes
		// even when a hook or the invoke throws; filtered attributes apply only for the duration
		// of the call.
		Map<String, Object> onlineCtxAttrTemp = onlineCtx.getAttributesAll();
		try {
			Map<String, String>jobParametersNew= resolveCallBatchJobParam(jobId, jobParameters, onlineCtx);
			Map<String, Object> newOCAttributes = filterOnlineContextAttributes(onlineCtx);
			// The default filter returns null, so the context is left untouched unless a subclass
			// supplies a map.
			if (newOCAttributes != null) {
				onlineCtx.setAttributesAll(newOCAttributes);
			}
			
			// The possibly rewritten parameters are passed to the caller, while the error messages
			// below report the original jobParameters.
			return (String)methodCallBatchJob.invoke(batchCaller, jobId, jobParametersNew, onlineCtx);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("BatchCaller.callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("BatchCaller.callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, e);
		} catch (InvocationTargetException e) {
			// The cause is unwrapped so that the rethrown exception carries the caller's own
			// failure rather than the reflection wrapper.
			Throwable te = e.getTargetException();
			if(te != null)
				throw new RuntimeException("BatchCaller.callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, te);
			throw new RuntimeException("BatchCaller.callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, e);
		} finally {
			onlineCtx.setAttributesAll(onlineCtxAttrTemp);
		}
	}

	/**
	 * 배치 수행 종료를 대기한다.
	 * 
	 * @param jobExecutionId
	 * @param timeout
	 */
	public void waitJobEnd(String jobExecutionId, long timeout) {
		checkAvailable();
		
		if(methodWaitJobEnd == null)
			throw new RuntimeException("Can not support BatchCall. BatchCaller.waitJobEnd() not found.");
		
		try {
			// The long timeout is boxed for invoke and unboxed again to match the looked-up
			// (String, long) signature.
			methodWaitJobEnd.invoke(batchCaller, jobExecutionId, timeout);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("BatchCaller.waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("BatchCaller.waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, e);
		} catch (InvocationTargetException e) {
			Throwable te = e.getTargetException();
			if(te != null)
				throw new RuntimeException("BatchCaller.waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, te);
			throw new RuntimeException("BatchCaller.waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, e);
		}
	}

	/**
	 * 배치 수행 Return Code를 획득한다.
	 * 
	 * @param jobExecutionId
	 * @return Return Code
	 */
	public int getJobReturnCode(String jobExecutionId) {
		checkAvailable();
		
		if(methodGetJobReturnCode == null)
			throw new RuntimeException("Can not support BatchCall. BatchCaller.getJobReturnCode() not found.");
		
		try {
			// The reflective result is cast to Integer and then unboxed to the int return type.
			return (Integer)methodGetJobReturnCode.invoke(batchCaller, jobExecutionId);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("BatchCaller.getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("BatchCaller.getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, e);
		} catch (InvocationTargetException e) {
			Throwable te = e.getTargetException();
			if(te != null)
				throw new RuntimeException("BatchCaller.getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, te);
			throw new RuntimeException("BatchCaller.getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, e);
		}
	}

	/**
	 * 배치 수행 ReturnValue를 획득한다.
	 * 
	 * @param jobExecutionId
	 * @return ReturnValue
	 */
	public Properties getJobReturnValues(String jobExecutionId) {
		checkAvailable();
		
		if(methodGetJobReturnValues == null)
			throw new RuntimeException("Can not support BatchCall. BatchCaller.getJobReturnValues() not found.");
		
		try {
			return (Properties)methodGetJobReturnValues.invoke(batchCaller, jobExecutionId);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("BatchCaller.getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("BatchCaller.getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, e);
		} catch (InvocationTargetException e) {
			Throwable te = e.getTargetException();
			if(te != null)
				throw new RuntimeException("BatchCaller.getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, te);
			throw new RuntimeException("BatchCaller.getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, e);
		}
	}
	
	
	private void createBatchCaller() {
		// An injected caller is kept as is, and no address lookup happens.
		if(batchCaller == null) {
			//설정되어 있지 않다면 property값으로 부터 추출한다.
			if(schedulerAddress == null) 
				setSchedulerAddress(AppUtils.getProperty("brariza.ondemand.batch.scheduler." + BaseUtils.getFwkId()));

			String ip = null;
			int port = 0;
			
			String[] array = null;						
			if(schedulerAddress != null) {
				array = schedulerAddress.split(":");
			}

			// Example: "batchhost:7001" splits into two parts, giving ip "batchhost" and port
			// 7001. Text with no colon or with more than one colon leaves ip null, so the check
			// below logs and returns. A non-numeric port throws NumberFormatException out of init.
			if(array != null && array.length == 2) {
				ip = array[0];
				port = Integer.parseInt(array[1].trim());
			}
			
			// A port of 0 or below is rejected the same way as a missing host.
			if (ip == null || port < 1) {
				LogManager.getFwkLog().error("Batch Scheduler Address is not defined."); 
				return;
			}
			
			//BatchCaller 클래스를 로드한다.
			Class<?> clazz = null;
			try {
				// The class is loaded by name, so its absence is logged and leaves batchCaller
				// null instead of failing construction.
				clazz = Class.forName("brariza.framework.bat.controller.client.BatchCallerOnlineContextAware");
			} catch (ClassNotFoundException e) {
				LogManager.getFwkLog().error("BatchCaller not found.", e);
				return; //완전무시
			}
			
			//클래스가 있다면 생성자를 구한다.
			if(clazz != null) {
				Constructor<?> constructor;
				try {
					// A public (String, int) constructor is required; every failure below is only
					// logged, and batchCaller stays null.
					constructor = clazz.getConstructor(String.class, int.class);
					batchCaller = constructor.newInstance(ip, port);
				} catch (InvocationTargetException e) {
					LogManager.getFwkLog().error("BatchCaller c\'tor create fail.", e); 
				} catch (InstantiationException e) {
					LogManager.getFwkLog().error("BatchCaller c\'tor create fail.", e); 
				} catch (IllegalArgumentException e) {
					LogManager.getFwkLog().error("BatchCaller c\'tor create fail.", e); 
				} catch (IllegalAccessException e) {
					LogManager.getFwkLog().error("BatchCaller c\'tor create fail.", e); 
				} catch (SecurityException e) {
					LogManager.getFwkLog().error("BatchCaller c\'tor create fail.", e); 
				} catch (NoSuchMethodException e) {
					LogManager.getFwkLog().error("BatchCaller c\'tor not found.", e); 
				}
			}
		}
	}
	
	/**
	 * Each lookup is independent, so one missing method disables only its own operation. getMethod
	 * finds only public methods, including inherited ones.
	 */
	private void parseBatchCaller() {
		if(batchCaller != null) {
			try {
				// The parameter types must match the declared signature exactly, as Map and
				// IOnlineContext, not their implementations.
				methodCallBatchJob = batchCaller.getClass().getMethod("callBatchJob", String.class, Map.class, IOnlineContext.class);
			} catch (SecurityException e) {
				LogManager.getFwkLog().error("BatchCaller.callBatchJob() lookup fail.", e); 
			} catch (NoSuchMethodException e) {
				LogManager.getFwkLog().error("BatchCaller.callBatchJob() not found.", e); 
			}
			
			try {
				methodWaitJobEnd = batchCaller.getClass().getMethod("waitJobEnd", String.class, long.class);
			} catch (SecurityException e) {
				LogManager.getFwkLog().error("BatchCaller.waitJobEnd() lookup fail.", e); 
			} catch (NoSuchMethodException e) {
				LogManager.getFwkLog().error("BatchCaller.waitJobEnd() not found.", e); 
			}
			
			try {
				methodGetJobReturnCode = batchCaller.getClass().getMethod("getJobReturnCode", String.class);
			} catch (SecurityException e) {
				LogManager.getFwkLog().error("BatchCaller.getJobReturnCode() lookup fail.", e); 
			} catch (NoSuchMethodException e) {
				LogManager.getFwkLog().error("BatchCaller.getJobReturnCode() not found.", e); 
			}

			try {
				methodGetJobReturnValues = batchCaller.getClass().getMethod("getJobReturnValues", String.class);
			} catch (SecurityException e) {
				LogManager.getFwkLog().error("BatchCaller.getJobReturnValues() lookup fail.", e); 
			} catch (NoSuchMethodException e) {
				LogManager.getFwkLog().error("BatchCaller.getJobReturnValues() not found.", e); 
			}
		}
	}

	/**
	 * This is the first guard in every public operation, so calls made after a failed setup fail
	 * here.
	 */
	private void checkAvailable() {
		if(batchCaller == null)
			throw new RuntimeException("Can not support BatchCall. BatchCaller not found.");
	}

	/**
	 * 배치 스케줄러 요청 파라미터의 예외처리용 hook.
	 * 
	 * <p>batchcontroller가 요구하는 형식에 맞게 요청 파라미터를 재설정할 경우 사용한다.
	 * <br>기본구현은 요청 파라미터를 그대로 반환한다.
	 * <br>overide를 통해서 변경 가능
	 * 
	 * @param jobId 배치 Job Key
	 * @param attributes 요청 파라미터
	 * @param onlineCtx OnlineContext
	 * @return 새로운 요청 파라미터
	 */
	protected Map<String,String> resolveCallBatchJobParam(String jobId, Map<String, String> attributes,IOnlineContext onlineCtx){
		// The returned map is what gets passed to the batch caller, so an override can add, drop
		// or reformat entries per jobId.
		return attributes;
	}
	
	
	/**
	 * 배치 스케줄러 요청 파라미터 설정시, 설정에 방해가 되는 OnlineContext 속성을 찾아서
	 * 새로운 속성맵을 설정한다.
	 * 
	 * <p>batchcontroller가 요구하는 형식에 맞게 요청 파라미터를 재설정할 경우 사용한다.
	 * <br>기본구현은 null을 주어 OnlineContext값을 변경하지 않는다.,
	 * <br>overide를 통해서 속성을 재설정할 수 있음. 
	 * <br>필터링된 속성은 배치스케줄러 호출 이후에 원복된다.
	 * 
	 * @param onlineCtx OnlineContext
	 * @return OnlineContext 속성 맵. null이면 기존의 속성 맵이 유지된다.
	 */
	protected Map<String, Object> filterOnlineContextAttributes(IOnlineContext onlineCtx){
		// Any non-null map replaces the context attributes only during the invoke; callBatchJob
		// puts the saved map back afterwards.
		return null;
	}
}
