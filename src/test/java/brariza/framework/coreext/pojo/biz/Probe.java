package brariza.framework.coreext.pojo.biz;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

/**
 * A test's code, carried in the request as field "probe" and run inside a fixture unit's method,
 * so that it calls the unit's protected API during a real service call.
 */
public interface Probe<U> {

    IDataSet run(U unit, IDataSet in, IOnlineContext ctx) throws Exception;

    @SuppressWarnings("unchecked")
    static IDataSet runIn(Object unit, IDataSet in, IOnlineContext ctx) throws Exception {
        // The cast is unchecked: a probe typed for another unit class fails with
        // ClassCastException when it runs.
        return ((Probe<Object>) in.getField("probe")).run(unit, in, ctx);
    }
}
