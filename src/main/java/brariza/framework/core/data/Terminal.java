/*
 * Immutable holder of a terminal's ID, branch code and agent type, all set once by the constructor
 * and only read through getters.
 */
package brariza.framework.core.data;

/**
 * 기본 단말 정보
 */
public class Terminal implements ITerminal {

    private static final long serialVersionUID = 1L;

    private final String terminalId;

    private final String branchCode;

    private final String agentType;

    public Terminal(String terminalId, String branchCode, String agentType) {
        this.terminalId = terminalId;
        this.branchCode = branchCode;
        this.agentType = agentType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public String getAgentType() {
        return agentType;
    }
}
