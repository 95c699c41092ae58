package brariza.framework.coreext.pojo.biz;

/** Fixture online component "test.ProbeOnline". */
public class ProbeOnlineComponent extends OnlineBizComponent {
}
