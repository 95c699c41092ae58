package brariza.framework.coreext.pojo.resolver.impl;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.LinkServiceType;
import brariza.framework.core.service.delayasync.IDelayAsyncHandler;
import brariza.framework.coreext.pojo.biz.base.BizServiceSyncCaller;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * IDelayAsyncHandler의 기본구현이다.
 * 
 */
public class DefaultDelayAsyncServiceHandler implements IDelayAsyncHandler {
    /**
     * Non Transactional 서비스를 호출한다.
     * 
     * @param txId txId
     * @param requestData 서비스 요청 데이터
     * @param onlineCtx OnlineContext
     * @return 응답데이터
     */
    public IDataSet invoke(String txId, IDataSet requestData, IOnlineContext onlineCtx) {
        // Runs the service synchronously through BizServiceSyncCaller, using the tx id from
        // onlineCtx's transaction.
        return BizServiceSyncCaller.callService(onlineCtx.getTransaction().getTxId(), requestData, onlineCtx, false, false);
    }
    
    /**
     * 계정지연 TargetOnlineContext 생성한다.
     * 
     * @param sourceOnlineCtx SourceOnlineContext
     * @param targetTxId 타겟 서비스 Tx ID
     * @return TargetOnlineContext
     */
    public IOnlineContext createTargetOnlineContext(IOnlineContext sourceOnlineCtx, String targetTxId) {
        // The delayed call gets a context cloned from the source with the target tx id, tagged as
        // a DELAY_ASYNC link.
        return ServiceResolverFactory.getInstance().getOnlineContextResolver().clone(sourceOnlineCtx, targetTxId, LinkServiceType.DELAY_ASYNC);
    }
}
