package brariza.example.audit;

import brariza.framework.coreext.pojo.biz.SharedBizComponent;

/** Shared component "example.Audit", run after each account service by a DefaultPrePostProcessor. */
public class AuditComponent extends SharedBizComponent {
}
