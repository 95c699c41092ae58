package brariza.framework.coreext.pojo.resolver.impl;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import brariza.framework.core.component.IMethodMetaData;
import brariza.framework.core.data.Channel;
import brariza.framework.core.data.IChannel;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IOnlineContextAttributeCloneable;
import brariza.framework.core.data.IOnlineContextAttributeRecoverable;
import brariza.framework.core.data.IRuntimeContext;
import brariza.framework.core.data.ITerminal;
import brariza.framework.core.data.ITransaction;
import brariza.framework.core.data.LinkServiceType;
import brariza.framework.core.data.OnlineContext;
import brariza.framework.core.data.RuntimeContext;
import brariza.framework.core.data.Terminal;
import brariza.framework.core.data.Transaction;
import brariza.framework.core.data.user.IUserInfo;
import brariza.framework.core.data.user.UserInfo;
import brariza.framework.core.util.BrariZaServiceUtil;
import brariza.framework.coreext.pojo.resolver.IOnlineContextResolver;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * IOnlineContext의 복제, 복구시 그 동작을 정의하고 복제, 복구를 수행한다.
 */
public class DefaultOnlineContextResolver implements IOnlineContextResolver {
    // ------------------------------------------------------
    // Default Resolver
    // ------------------------------------------------------
    /**
     * Default Resolver를 생성하여 반환한다
     * @return Default Resolver
     */
    public static IOnlineContextResolver createDefault() {
        // No init call is made here; init has nothing to do.
        return new DefaultOnlineContextResolver();
    }

    // ------------------------------------------------------
    // Init
    // ------------------------------------------------------
    /**
     * Resolver를 초기화한다.
     */
    public void init() {
        // Nothing
    }

    // ------------------------------------------------------
    // Clone
    // ------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public IOnlineContext clone(IOnlineContext callerOnlineCtx, String targetTxId, LinkServiceType linkType) {
        // 호출수 증가
        if (!LinkServiceType.NONE.equals(linkType)) {
            // The caller's count is raised before cloneTransaction reads it, so the callee's
            // callIndex is the new count. For example, a caller at 2 becomes 3 and the callee gets
            // callIndex 3. NONE links leave the count as it is.
            callerOnlineCtx.getTransaction().plusCallTotalCount();
        }
        // Clone 수행
        ITransaction transaction = cloneTransaction(callerOnlineCtx, targetTxId, linkType);
        IChannel channel = cloneChannel(callerOnlineCtx, targetTxId, linkType);
        ITerminal terminal = cloneTerminal(callerOnlineCtx, targetTxId, linkType);
        IRuntimeContext runtimeContext = cloneRuntimeContext(callerOnlineCtx, targetTxId, linkType);
        IUserInfo userInfo = cloneUserInfo(callerOnlineCtx, targetTxId, linkType);
        // Attributes are cloned last, after cloneAdditional has had the assembled callee context.
        // Attributes that are not cloneable are not carried over.
        IOnlineContext calleeOnlineCtx = new OnlineContext(transaction, userInfo, runtimeContext, channel, terminal);
        // 추가 Clone 수행
        cloneAdditional(callerOnlineCtx, calleeOnlineCtx, linkType);
        // 속성 복제( Cloneable 객체만 )
        cloneAttributes(callerOnlineCtx, calleeOnlineCtx, linkType);

        return calleeOnlineCtx;
    }

    /**
     * {@inheritDoc}
     */
    public void recovery(IOnlineContext callerOnlineCtx, IOnlineContext calleeOnlineCtx, LinkServiceType linkType) {
        // A null callee leaves the caller untouched. Otherwise the caller's call total is
        // overwritten with the callee's, so counts raised during the callee's work are kept.
        if (calleeOnlineCtx != null) {
            // 호출수 복원
            callerOnlineCtx.getTransaction().setCallTotalCount(calleeOnlineCtx.getTransaction().getCallTotalCount());
            // 복원 수행
            recoveryAdditional(callerOnlineCtx, calleeOnlineCtx, linkType);
            // 속성 복원( Recoverable 객체만 )
            recoverAttributes(callerOnlineCtx, calleeOnlineCtx, linkType);
        }
    }

    /**
     * 트랜젝션 정보를 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param targetTxId 서비스 ID( Method ID )
     * @param linkType 연계 서비스 타입
     * @return 트랜젝션 정보
     */
    protected ITransaction cloneTransaction(IOnlineContext callerOnlineCtx, String targetTxId, LinkServiceType linkType) {
        Date startTime = new Date();
        String newRequestId = ServiceResolverFactory.getInstance().getIdentityGenerator().generateRequestId(callerOnlineCtx,
                linkType);
        // A cloned context never describes a main transaction.
        boolean isMainTransaction = false;
        // Only ASYNC and DELAY_ASYNC links mark the new transaction asynchronous.
        boolean isAsyncTransaction = LinkServiceType.ASYNC == linkType || LinkServiceType.DELAY_ASYNC == linkType;
        // 트랜젝션 ID는 대상 서비스 ID를 사용
        Transaction transaction = new Transaction(newRequestId, targetTxId, false, startTime, isMainTransaction,
                isAsyncTransaction);
        // Reads the count already raised in clone(), so the index reflects this linked call.
        transaction.setCallIndex(callerOnlineCtx.getTransaction().getCallTotalCount());
        return transaction;
    }

    /**
     * 채널정보를 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param targetTxId 서비스 ID( Method ID )
     * @param linkType 연계 서비스 타입
     * @return 채널정보
     */
    protected IChannel cloneChannel(IOnlineContext callerOnlineCtx, String targetTxId, LinkServiceType linkType) {
        // A channel that clones itself decides its own copy; otherwise a new Channel is built from
        // its four values. The caller's channel must be non-null, since the else branch reads from
        // it.
        if (callerOnlineCtx.getChannel() instanceof IOnlineContextAttributeCloneable) {
            IOnlineContextAttributeCloneable cloneable = (IOnlineContextAttributeCloneable) callerOnlineCtx.getChannel();
            return (IChannel) cloneable.cloneAttribute();
        } else {
            // 원본 값으로 새 Channel을 생성한다.
            return new Channel(callerOnlineCtx.getChannel().getChannelXd(), callerOnlineCtx.getChannel()
                    .getRequestSystemXd(), callerOnlineCtx.getChannel().getProtocolType(), callerOnlineCtx.getChannel().getMessageType());
        }
    }

    /**
     * 단말 정보를 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param targetTxId 서비스 ID( Method ID )
     * @param linkType 연계 서비스 타입
     * @return 단말정보
     */
    protected ITerminal cloneTerminal(IOnlineContext callerOnlineCtx, String targetTxId, LinkServiceType linkType) {
        // Same rule as for the channel. Self-cloning terminals copy themselves, and others are
        // rebuilt from terminal id, branch code and agent type.
        if (callerOnlineCtx.getTerminal() instanceof IOnlineContextAttributeCloneable) {
            IOnlineContextAttributeCloneable cloneable = (IOnlineContextAttributeCloneable) callerOnlineCtx.getTerminal();
            return (ITerminal) cloneable.cloneAttribute();
        } else {
            // 원본 값으로 새 Terminal을 생성한다.
            return new Terminal(callerOnlineCtx.getTerminal().getTerminalId(), callerOnlineCtx.getTerminal()
                    .getBranchCode(), callerOnlineCtx.getTerminal().getAgentType());
        }
    }

    /**
     * 실행 정보를 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param targetTxId 서비스 ID( Method ID )
     * @param linkType 연계 서비스 타입
     * @return 실행 정보
     */
    protected IRuntimeContext cloneRuntimeContext(IOnlineContext callerOnlineCtx, String targetTxId, LinkServiceType linkType) {
        // The target id may have no metadata. In that case all three ids of the new runtime
        // context are null.
        IMethodMetaData methodMetadata = BrariZaServiceUtil.getMethodMetaData(targetTxId);
        RuntimeContext runtimeContext = new RuntimeContext(
                ((methodMetadata == null) ? null : methodMetadata.getComponentMetaData().getFqId()),
                ((methodMetadata == null) ? null : methodMetadata.getBizUnitId()), ((methodMetadata == null) ? null : methodMetadata
                        .getId()));
        // Call depth is copied unchanged, not increased.
        runtimeContext.setMethodCallDepth(callerOnlineCtx.getRuntimeContext().getMethodCallDepth());
        return runtimeContext;
    }

    /**
     * 사용자 정보를 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param targetTxId 서비스 ID( Method ID )
     * @param linkType 연계 서비스 타입
     * @return 사용자 정보
     */
    protected IUserInfo cloneUserInfo(IOnlineContext callerOnlineCtx, String targetTxId, LinkServiceType linkType) {
        // Self-cloning user info copies itself. Otherwise its entries are copied into a new
        // UserInfo.
        if (callerOnlineCtx.getUserInfo() instanceof IOnlineContextAttributeCloneable) {
            IOnlineContextAttributeCloneable cloneable = (IOnlineContextAttributeCloneable) callerOnlineCtx.getUserInfo();
            return (IUserInfo) cloneable.cloneAttribute();
        } else {
            UserInfo userInfo = new UserInfo();
            userInfo.putAll(callerOnlineCtx.getUserInfo());
            return userInfo;
        }
    }

    /**
     * 추가 정보를 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param calleeOnlineCtx 대상 OnlineContext
     * @param linkType 연계 서비스 타입
     */
    protected void cloneAdditional(IOnlineContext callerOnlineCtx, IOnlineContext calleeOnlineCtx, LinkServiceType linkType) {
        // do nothing
    }

    /**
     * 추가된 속성들을 Clone한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param calleeOnlineCtx 대상 OnlineContext
     * @param linkType 연계 서비스 타입
     */
    private void cloneAttributes(IOnlineContext callerOnlineCtx, IOnlineContext calleeOnlineCtx, LinkServiceType linkType) {
        // A null attribute map clones nothing. Null values and values that are not
        // IOnlineContextAttributeCloneable are left out of the callee.
        Map<String, Object> callerAttributesAll = callerOnlineCtx.getAttributesAll();
        if (callerAttributesAll != null) {
            Iterator<Entry<String, Object>> callerEntrys = callerAttributesAll.entrySet().iterator();
            while (callerEntrys.hasNext()) {
                Entry<String, Object> callerEntry = callerEntrys.next();
                Object callerValue = callerEntry.getValue();
                // Null이거나 IOnlineContextAttributeCloneable을 구현하지 않았다면 Skip한다.
                if (callerValue == null || (callerValue instanceof IOnlineContextAttributeCloneable) == false) {
                    continue;
                }
                // Clone하여 Callee에 추가한다.
                calleeOnlineCtx.setAttribute(callerEntry.getKey(), ((IOnlineContextAttributeCloneable) callerValue).cloneAttribute());
            }
        }
    }

    /**
     * 추가된 속성들을 복원한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param calleeOnlineCtx 대상 OnlineContext
     * @param linkType 연계 서비스 타입
     */
    private void recoverAttributes(IOnlineContext callerOnlineCtx, IOnlineContext calleeOnlineCtx, LinkServiceType linkType) {
        // Recovery writes callee values into the caller's existing objects in place and never adds
        // keys. A key is recovered only when both the callee and the caller hold a non-null
        // IOnlineContextAttributeRecoverable under it.
        Map<String, Object> calleeAttributesAll = calleeOnlineCtx.getAttributesAll();
        if (calleeAttributesAll != null) {
            Iterator<Entry<String, Object>> calleeEntrys = calleeAttributesAll.entrySet().iterator();
            while (calleeEntrys.hasNext()) {
                Entry<String, Object> calleeEntry = calleeEntrys.next();
                String key = calleeEntry.getKey();
                Object calleeValue = calleeEntry.getValue();
                // Null이거나 IOnlineContextAttributeRecoverable을 구현하지 않았다면 Skip한다.
                if (calleeValue == null || (calleeValue instanceof IOnlineContextAttributeRecoverable) == false) {
                    continue;
                }
                // Recovery할 원본 객체를 검색한다.
                Object callerValue = callerOnlineCtx.getAttribute(key);
                // 원본 객체가 Null이거나 IOnlineContextAttributeRecoverable을 구현하지 않았다면 Skip한다.
                if (callerValue == null || (callerValue instanceof IOnlineContextAttributeRecoverable) == false) {
                    continue;
                }
                // Callee의 값으로 원본 객체를 복원한다.
                ((IOnlineContextAttributeRecoverable) callerValue).recoverAttribute((IOnlineContextAttributeRecoverable) calleeValue);
            }
        }
    }

    /**
     * 추가 정보를 복원한다.
     * @param callerOnlineCtx 원본 OnlineContext
     * @param calleeOnlineCtx 대상 OnlineContext
     * @param linkType 연계 서비스 타입
     */
    protected void recoveryAdditional(IOnlineContext callerOnlineCtx, IOnlineContext calleeOnlineCtx, LinkServiceType linkType) {
        // do nothing
    }
}
