package brariza.framework.coreext.pojo.resolver.impl;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.service.delayasync.IDelayAsyncManager;
import brariza.framework.coreext.pojo.resolver.IDelayAsyncServiceResolver;

/**
 * IDelayAsyncServiceResolver에 대한 기본 구현
 * 
 */
public class DefaultDelayAsyncServiceResolver implements IDelayAsyncServiceResolver {
    /**
     * Set through the setter or looked up from ComponentRegistry on first use. This is why init
     * has nothing to do.
     */
    private IDelayAsyncManager delayAsyncManager;

    /**
     * 계정지연처리 리졸버 기본구현 인스턴스를 생성한다.
     * 
     * @return 계정지연처리 리졸버
     */
    public static IDelayAsyncServiceResolver createDefault() {
        return new DefaultDelayAsyncServiceResolver();
    }

    /**
     * 계정지연처리 Manager를 설정한다.
     * 
     * @param delayAsyncManager
     */
    public void setDelayAsyncManager(IDelayAsyncManager delayAsyncManager) {
        this.delayAsyncManager = delayAsyncManager;
    }

    /**
     * 초기화 처리
     * 
     * 외부에서 설정을 하거나 Ioc를 활용하거나 Lazy-Loading 구조이므로 별도의 처리가 불필요하다.
     */
    public void init() {
    }
    
    /**
     * JobSchedule을 등록한다.
     * 
     * @param txId 타겟 서비스 Tx ID
     * @param requestData 서비스 요청데이터
     * @param onlineCtx OnlineContext
     * @param delaySeconds 지연초
     * @return 계정지연처리 키
     */
    public String register(String txId, IDataSet requestData, IOnlineContext onlineCtx, int delaySeconds) {
        prepare();
        // The manager takes delaySeconds first. The returned key is what remove and
        // getResponseData expect.
        return delayAsyncManager.add(delaySeconds, txId, requestData, onlineCtx);
    }
    
    /**
     * 계정지연처리 작업을 삭제처리한다.
     * 
     * @param delayAsyncKey 계정지연처리 키
     * @return 삭제여부
     */
    public boolean remove(String delayAsyncKey) {
        prepare();
        return delayAsyncManager.cancel(delayAsyncKey);
    }
    
    /**
     * 계정지연처리 ResponseData를 획득한다.
     * 
     * @param delayAsyncKey 계정지연처리 키
     * @return ResponseData
     */
    public IDataSet getResponseData(String delayAsyncKey) {
        prepare();
        return delayAsyncManager.readResponseData(delayAsyncKey);
    }
    
    
    protected void prepare() {
        // The registry is consulted only while the field is null, so an injected manager is never
        // replaced.
        if(delayAsyncManager == null)
            delayAsyncManager = (IDelayAsyncManager)ComponentRegistry.lookup("nc.core.DelayAsyncManager");
    }
}
