/*
 * Per-transaction context passed to every business unit method. It holds a mutable attribute map
 * plus transaction, runtime, channel, terminal and user information; AuditUnit reads the
 * transaction ids from it.
 */
package brariza.framework.core.data;

import java.io.Serializable;
import java.util.Map;

import brariza.framework.core.data.user.IUserInfo;

/**
 * 온라인 거래 하나의 문맥 정보
 */
public interface IOnlineContext extends Serializable {

    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    void removeAttribute(String key);

    Map<String, Object> getAttributesAll();

    void setAttributesAll(Map<String, Object> attributes);

    ITransaction getTransaction();

    IRuntimeContext getRuntimeContext();

    IChannel getChannel();

    ITerminal getTerminal();

    IUserInfo getUserInfo();
}
