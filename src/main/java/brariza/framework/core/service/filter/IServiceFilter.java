package brariza.framework.core.service.filter;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseException;

/**
 * 서비스 필터. 요청을 처리하고 chain.doFilter()로 다음 필터(끝에는 서비스의 컴포넌트 메서드)를 호출한다.
 */
public interface IServiceFilter {

    IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx, IServiceFilterChain chain) throws BaseException;

    String getFilterId();

    String getDescription();
}
