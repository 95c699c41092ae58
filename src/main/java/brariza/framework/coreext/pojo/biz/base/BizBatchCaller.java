package brariza.framework.coreext.pojo.biz.base;

import java.util.Map;
import java.util.Properties;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * 업무레이어에서 배치를 수행시키기 위한 유틸리티 클래스
 * 
 */
public final class BizBatchCaller {

    /**
     * 배치를 호출한다.
     * 
     * @param jobId 수행시킬 배치 JOB ID
     * @param in 배치 Input
     * @param onlineCtx 온라인 컨텍스트
     * @return jobExecutionId
     */
    public static String callBatchJob(String jobId, Map<String, String> in, IOnlineContext onlineCtx) {
        // The resolver is looked up on every call, so the resolver the factory currently holds is
        // the one used. The returned id is the key for the other methods.
        return ServiceResolverFactory.getInstance().getBatchResolver().callBatchJob(jobId, in, onlineCtx);
    }

    /**
     * 배치가 종료될 때까지 기다린다.
     * 
     * @param jobExecutionId jobExecutionId
     * @param timeout timeout
     */
    public static void waitJobEnd(String jobExecutionId, long timeout) {
        // The timeout is passed unchanged. Its unit and what happens when it runs out are decided
        // by the resolver.
        ServiceResolverFactory.getInstance().getBatchResolver().waitJobEnd(jobExecutionId, timeout);
    }

    /**
     * Job 의 Return Code를 조회한다.
     * 
     * @param jobExecutionId jobExecutionId
     * @return jobReturnCode
     */
    public static int getJobReturnCode(String jobExecutionId) {
        // Expects the id returned by callBatchJob.
        return ServiceResolverFactory.getInstance().getBatchResolver().getJobReturnCode(jobExecutionId);
    }

    /**
     * 배치 수행 후 return value 를 반환한다.
     * 
     * @param jobExecutionId jobExecutionId
     * @return jobReturnValues
     */
    public static Properties getJobReturnValues(String jobExecutionId) {
        return ServiceResolverFactory.getInstance().getBatchResolver().getJobReturnValues(jobExecutionId);
    }
}
