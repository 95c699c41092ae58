/*
 * Fixture unit for the filter tests: every hook method and the shared service body record the
 * method name and its input in static, thread-safe collections, which ServiceFilterTest reads and
 * clears. Failures are injected through the request field "fail", and svc can be slowed with
 * "sleep" or made to answer with a failed status through "st0". All s* service methods share the
 * same body, so the filters attached to each TFLT_* service are the only difference between them.
 */
package brariza.framework.coreext.pojo.filter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import brariza.framework.core.data.DataSet;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.ResultMessage;
import brariza.framework.coreext.pojo.biz.FunctionUnit;

/**
 * Fixture unit of the shared component "test.Flt" (test-filters.xml): the methods the filters call record
 * their input; the s* methods are the filtered services TFLT_*.
 */
public class FltUnit extends FunctionUnit {

    /**
     * Thread-safe because calls can run on other threads, such as the long-running check or a
     * test's slow call, while the test reads the list.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /**
     * Keeps only the latest input for each method name; a repeated call overwrites the one before.
     */
    static final Map<String, IDataSet> IN = new ConcurrentHashMap<>();

    /** Records the call; throws when the request's field "fail" names the method. */
    private static IDataSet rec(String m, IDataSet in) {
        CALLS.add(m);
        IN.put(m, in);
        // When the input wraps the request under "requestDataSet", "fail" is read from the wrapped
        // request.
        IDataSet req = in.getField("requestDataSet") == null ? in : (IDataSet) in.getField("requestDataSet");
        // A substring test: "svc,err" fails both methods, and "pre2" would also fail "pre". With
        // no field, String.valueOf gives "null", which matches no method name.
        if (String.valueOf(req.getField("fail")).contains(m)) {
            // The call has already been recorded, so CALLS lists the failing method too.
            throw new IllegalStateException(m);
        }
        return new DataSet();
    }

    /** The service: field "sleep" (ms) delays it, field "st0" makes a status-0 response. */
    private static IDataSet svc(IDataSet in) throws InterruptedException {
        rec("svc", in);
        if (in.getField("sleep") != null) {
            // "sleep" must hold an Integer, because the cast fails on any other type.
            Thread.sleep((Integer) in.getField("sleep"));
        }
        IDataSet out = new DataSet();
        if (in.getField("st0") != null) {
            // A STATUS_FAIL result message is what the tests call a status-0 response;
            // post-processing skips it.
            out.setResultMessage(new ResultMessage(ResultMessage.STATUS_FAIL, "E0", null, null));
        }
        return out;
    }

    public IDataSet pre(IDataSet i, IOnlineContext c) {
        return rec("pre", i);
    }

    public IDataSet pre2(IDataSet i, IOnlineContext c) {
        return rec("pre2", i);
    }

    public IDataSet post(IDataSet i, IOnlineContext c) {
        return rec("post", i);
    }

    public IDataSet err(IDataSet i, IOnlineContext c) {
        return rec("err", i);
    }

    public IDataSet tc(IDataSet i, IOnlineContext c) {
        return rec("tc", i);
    }

    public IDataSet alert(IDataSet i, IOnlineContext c) {
        return rec("alert", i);
    }

    public IDataSet sPP(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }

    public IDataSet sAT(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }

    public IDataSet sNT(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }

    public IDataSet sTC(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }

    public IDataSet sTC2(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }

    public IDataSet sDL(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }

    public IDataSet sLR(IDataSet i, IOnlineContext c) throws Exception {
        return svc(i);
    }
}
