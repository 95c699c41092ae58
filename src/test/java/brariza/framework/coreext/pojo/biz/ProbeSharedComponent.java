package brariza.framework.coreext.pojo.biz;

/** Fixture shared component "test.ProbeShared". */
public class ProbeSharedComponent extends SharedBizComponent {
}
