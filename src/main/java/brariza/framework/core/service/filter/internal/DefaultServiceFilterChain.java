/*
 * Runs an ordered filter array and then the component method mapped to the current transaction's
 * txId. Each doFilter call starts a fresh Position at index 0. A Position hands filter i a new
 * Position(i + 1) as its chain. A filter continues the chain by calling that object, and stops it
 * by returning without doing so. When the index reaches the array length, invokeComponentMethod
 * resolves the metadata and component through bizClassLoadManager.
 */
package brariza.framework.core.service.filter.internal;

import brariza.framework.core.component.IBizClassLoadManager;
import brariza.framework.core.component.IMethodMetaData;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseException;
import brariza.framework.core.exception.FwkRuntimeException;
import brariza.framework.core.service.filter.IServiceFilter;
import brariza.framework.core.service.filter.IServiceFilterChain;
import brariza.framework.core.util.BrariZaServiceUtil;

/**
 * 필터들을 차례로 실행하고, 끝에서 현재 트랜잭션 txId에 매핑된 컴포넌트 메서드를 호출하는 체인.
 * <p>
 * 호출마다 위치를 가진 새 체인을 넘기므로 여러 스레드에서 같이 써도 된다.
 */
public class DefaultServiceFilterChain implements IServiceFilterChain {

    /**
     * Empty by default, so a chain with no filters set goes straight to the component method.
     */
    private IServiceFilter[] filters = new IServiceFilter[0];

    private IBizClassLoadManager bizClassLoadManager;

    public void setFilters(IServiceFilter[] filters) {
        this.filters = filters;
    }

    public void setBizClassLoadManager(IBizClassLoadManager bizClassLoadManager) {
        this.bizClassLoadManager = bizClassLoadManager;
    }

    public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx) throws BaseException {
        return new Position(0).doFilter(requestData, onlineCtx);
    }

    /**
     * 현재 트랜잭션 txId의 컴포넌트 메서드를 호출한다.
     */
    protected IValueObject invokeComponentMethod(IValueObject requestData, IOnlineContext onlineCtx) {
        // The txId comes from the online context's transaction; an ID without method metadata
        // fails with SKFS4057.
        String txId = onlineCtx.getTransaction().getTxId();
        IMethodMetaData methodMetaData = BrariZaServiceUtil.getMethodMetaData(txId);
        if (methodMetaData == null) {
            throw new FwkRuntimeException("SKFS4057", new String[] { txId });
        }
        // The component is looked up by the fully qualified ID of the component owning the method;
        // a null object fails with SKFS4056.
        String compFqId = methodMetaData.getComponentMetaData().getFqId();
        Object component = bizClassLoadManager.getComponentObject(compFqId);
        if (component == null) {
            throw new FwkRuntimeException("SKFS4056", new String[] { compFqId });
        }
        return bizClassLoadManager.invokeComponentMethod(component, methodMetaData.getId(), (IDataSet) requestData, onlineCtx);
    }

    /** 체인의 한 위치: 그 위치의 필터, 필터가 끝났으면 컴포넌트 메서드 */
    private class Position implements IServiceFilterChain {

        private final int index;

        Position(int index) {
            this.index = index;
        }

        public IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx) throws BaseException {
            if (index < filters.length) {
                // With two filters, Position(0) calls filters[0] with Position(1), and that calls
                // filters[1] with Position(2). Index 2 equals the length, so the component runs.
                // Positions are immutable, so calling one again reruns everything after it.
                return filters[index].doFilter(requestData, onlineCtx, new Position(index + 1));
            }
            return invokeComponentMethod(requestData, onlineCtx);
        }
    }
}
