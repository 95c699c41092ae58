package brariza.framework.core.service.filter;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IValueObject;
import brariza.framework.core.exception.BaseException;

/**
 * 서비스 필터 체인. 다음 필터를, 필터가 더 없으면 서비스의 컴포넌트 메서드를 호출한다.
 */
public interface IServiceFilterChain {

    IValueObject doFilter(IValueObject requestData, IOnlineContext onlineCtx) throws BaseException;
}
