package brariza.framework.coreext.pojo.biz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;

public class SmokeTest {

    @Test
    public void serviceRunsThroughFacadeAndCallsSharedComponent() {
        IDataSet out = TestApp.probe("TPROBE_P", (ProbeProcessUnit u, IDataSet in, brariza.framework.core.data.IOnlineContext ctx) -> {
            DataSet req = new DataSet();
            req.putField("probe", (Probe<ProbeDataUnit>) (d, i, c) -> {
                DataSet r = new DataSet();
                r.putField("v", "from " + d.getComponentFqId());
                return r;
            });
            IDataSet r = u.callSharedBizComponentByDirect("test.ProbeShared", "data", req, ctx);
            r.setOkResultMessage("OK0001", null);
            return r;
        });
        assertEquals("from test.ProbeShared", out.getField("v"));
    }
}
