package brariza.example.account;

import brariza.framework.coreext.pojo.biz.OnlineBizComponent;

/** Online component "example.Account": service EXACC001 (deposit). */
public class AccountComponent extends OnlineBizComponent {
}
