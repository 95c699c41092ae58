/*
 * Default context. The transaction, user, runtime, channel and terminal are fixed at construction,
 * while the attribute map stays mutable and can be replaced outright. Business units receive it
 * through AbsDynamicBizComp together with their input data set.
 */
package brariza.framework.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import brariza.framework.core.data.user.IUserInfo;

/**
 * 기본 OnlineContext
 */
public class OnlineContext implements IOnlineContext {

    private static final long serialVersionUID = 1L;

    private final ITransaction transaction;

    private final IUserInfo userInfo;

    private final IRuntimeContext runtimeContext;

    private final IChannel channel;

    private final ITerminal terminal;

    /**
     * Attributes are kept in insertion order, and setAttributesAll swaps the whole map instead of
     * copying its entries.
     */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public OnlineContext(ITransaction transaction, IUserInfo userInfo, IRuntimeContext runtimeContext, IChannel channel, ITerminal terminal) {
        this.transaction = transaction;
        this.userInfo = userInfo;
        this.runtimeContext = runtimeContext;
        this.channel = channel;
        this.terminal = terminal;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    public Map<String, Object> getAttributesAll() {
        // Returns the held map itself, so changes made through it act directly on this context's
        // attributes.
        return attributes;
    }

    public void setAttributesAll(Map<String, Object> attributes) {
        // After this call the context and the caller share one map, so later changes by either
        // side are visible to both.
        this.attributes = attributes;
    }

    public ITransaction getTransaction() {
        return transaction;
    }

    public IRuntimeContext getRuntimeContext() {
        return runtimeContext;
    }

    public IChannel getChannel() {
        return channel;
    }

    public ITerminal getTerminal() {
        return terminal;
    }

    public IUserInfo getUserInfo() {
        return userInfo;
    }
}
