/*
 * Passes each request of this ProcessUnit to Probe.runIn, which calls the request's probe with
 * this unit as receiver.
 */
package brariza.framework.coreext.pojo.biz;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;

/** Fixture unit: runs the request's probe. */
public class ProbeProcessUnit extends ProcessUnit {

    public IDataSet process(IDataSet in, IOnlineContext ctx) throws Exception {
        return Probe.runIn(this, in, ctx);
    }
}
