package brariza.framework.coreext.pojo.biz.base;

import brariza.framework.core.biz.IBizUnit;
import brariza.framework.core.biz.dynamic.AbsDynamicBizComp;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.coreext.pojo.resolver.ServiceResolverFactory;

/**
 * 업무 컴포넌트의 기본 클래스다.<br>
 * 서비스 레벨에서 본 클래스를 확장해서 업무 컴포넌트 클래스를 만들면 서비스 레벨의 업무 컴포넌트를 작성할 수 있다.
 */
public abstract class BaseBizComponent extends AbsDynamicBizComp {

    /**
     * 일반적인 업무 컴포넌트의 업무 클래스 invoke 메서드.<br>
     * 서비스 매핑으로 진입하지 않은 호출은 다른 컴포넌트에서 호출 가능한 업무 클래스인 경우에만 허용한다.
     * 
     * @param execute_biz_m 실행할 업무 클래스의 메서드 이름
     * @param inDataSet 업무 클래스의 메서드를 호출할 때 넣어줄 input 데이터셋
     * @param onlineCtx 온라인 컨텍스트
     * @param isService 서비스 매핑되어 진입한 것이면 true, 업무 클래스에서 다른 업무 클래스를 직접 호출한 것이면 false 값이 전달된다.
     * @return 업무 클래스의 메서드가 return하는 output 데이터셋
     */
    @Override
    public IDataSet invokeBizUnitMethod(String execute_biz_m, IDataSet inDataSet, IOnlineContext onlineCtx, boolean isService) {
        // Calls that entered through service mapping skip the shared-unit check entirely.
        if (isService) {
            return super.invokeBizUnitMethod(execute_biz_m, inDataSet, onlineCtx, isService);
        }

        // 호출 대상 업무 클래스가 다른 컴포넌트에서 호출 가능한지 BizComponentResolver로 확인함
        IBizUnit usedBizUnit = lookupBizUnitByMethodName(execute_biz_m);

        // 공유클래스가 아닌데 호출하려고 하면 예외 발생
        if (ServiceResolverFactory.getInstance().getBizComponentResolver().isCallableSharedDataUnitFromOtherComponent(usedBizUnit)) {
            // A direct call from another unit passes only when the resolver marks the target unit
            // as callable from other components.
            return super.invokeBizUnitMethod(execute_biz_m, inDataSet, onlineCtx, isService);
        } else {
            // Message arguments and cause are both null, so the code SKFS4060 alone identifies
            // this refusal.
            throw new SystemRuntimeException("SKFS4060", null, null);
        }
    }

    /**
     * 비즈니스 컴포넌트 레벨 호출 전에 선처리 실행.
     * 필요시에 재정의하여 사용할 수 있다.
     * 
     * @param execute_biz_m 실행할 업무 클래스의 메서드 이름
     * @param srcBizUnit 호출하는 업무 클래스
     * @param inDataSet 업무 클래스의 메서드를 호출할 때 넣어줄 input 데이터셋
     * @param onlineCtx 온라인 컨텍스트
     */
    @Override
    protected void beforeInvoke(String execute_biz_m, IBizUnit srcBizUnit, IDataSet inDataSet, IOnlineContext onlineCtx) {
        // Parent pre-processing runs first, then the resolver hook. afterInvoke reverses this
        // order (resolver first, then parent), so the two nest.
        super.beforeInvoke(execute_biz_m, srcBizUnit, inDataSet, onlineCtx);

        ServiceResolverFactory.getInstance().getBizComponentResolver().beforeInvoke(execute_biz_m, srcBizUnit, inDataSet, onlineCtx);
    }

    /**
     * 업무 클래스 호출 후 후처리를 실행하기위한 메소드.<br>
     * 필요시에 재정의해서 사용할 수 있다.
     * 
     * @param execute_biz_m 실행할 업무 클래스의 메서드 이름
     * @param destBizUnit 업무 클래스
     * @param inDataSet 업무 클래스의 메서드를 호출할 때 넣어줄 input 데이터셋
     * @param outDataSet 업무 클래스의 메서드를 호출한 output 데이터셋
     * @param onlineCtx 온라인 컨텍스트
     */
    @Override
    protected void afterInvoke(String execute_biz_m, IBizUnit destBizUnit, IDataSet inDataSet, IDataSet outDataSet, IOnlineContext onlineCtx) {
        // Checked first, so an invalid transaction throws before either the resolver or the parent
        // post-processing runs.
        OnlineContextHelper.checkTransactionValidation(onlineCtx);
        ServiceResolverFactory.getInstance().getBizComponentResolver().afterInvoke(execute_biz_m, destBizUnit, inDataSet, outDataSet, onlineCtx);
        super.afterInvoke(execute_biz_m, destBizUnit, inDataSet, outDataSet, onlineCtx);
    }

    /**
     * 비즈니스 컴포넌트 레벨 호출시 예외처리 재정의를 위한 메소드
     * 
     * @param execute_biz_m 실행할 업무 클래스의 메서드 이름
     * @param srcBizUnit 업무 클래스
     * @param inDataSet 업무 클래스의 메서드를 호출할 때 넣어줄 input 데이터셋
     * @param onlineCtx 온라인 컨텍스트
     * @param osce 호출시 발생한 Exception
     */
    @Override
    protected void handleException(String execute_biz_m, IBizUnit srcBizUnit, IDataSet inDataSet, IOnlineContext onlineCtx, Exception osce) {
        // The resolver sees the exception before the parent handler does.
        ServiceResolverFactory.getInstance().getBizComponentResolver().handleException(execute_biz_m, srcBizUnit, inDataSet, onlineCtx, osce);
        super.handleException(execute_biz_m, srcBizUnit, inDataSet, onlineCtx, osce);
    }

    /**
     * 비즈니스 컴포넌트 레벨 호출시 Finally처리 재정의를 위한 메소드 (필요시 재정의해서 사용)
     * 
     * @param execute_biz_m 실행할 업무 클래스의 메서드 이름
     * @param srcBizUnit 업무 클래스
     * @param inDataSet 업무 클래스의 메서드를 호출할 때 넣어줄 input 데이터셋
     * @param outDataSet 업무 클래스의 메서드를 호출한 output 데이터셋
     * @param onlineCtx 온라인 컨텍스트
     * @param osce 호출시 발생한 Exception
     */
    @Override
    protected void handleFinally(String execute_biz_m, IBizUnit srcBizUnit, IDataSet inDataSet, IDataSet outDataSet, IOnlineContext onlineCtx,
            Exception osce) {
        // Only delegates. The override exists so subclasses have a place to add finally handling.
        super.handleFinally(execute_biz_m, srcBizUnit, inDataSet, outDataSet, onlineCtx, osce);
    }
}
