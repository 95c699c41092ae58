/*
 * Identifies the requesting terminal, its branch code and agent type.
 */
package brariza.framework.core.data;

import java.io.Serializable;

/**
 * 요청 단말 정보
 */
public interface ITerminal extends Serializable {

    String getTerminalId();

    String getBranchCode();

    String getAgentType();
}
