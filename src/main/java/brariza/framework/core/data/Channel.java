/*
 * Immutable holder for the requesting channel: four strings fixed at construction and exposed
 * through the IChannel getters.
 */
package brariza.framework.core.data;

/**
 * 기본 채널 정보
 */
public class Channel implements IChannel {

    private static final long serialVersionUID = 1L;

    private final String channelXd;

    private final String requestSystemXd;

    private final String protocolType;

    private final String messageType;

    /**
     * No argument is checked, so any field may be null, and serialization relies on all four being
     * strings.
     */
    public Channel(String channelXd, String requestSystemXd, String protocolType, String messageType) {
        this.channelXd = channelXd;
        this.requestSystemXd = requestSystemXd;
        this.protocolType = protocolType;
        this.messageType = messageType;
    }

    public String getChannelXd() {
        return channelXd;
    }

    public String getRequestSystemXd() {
        return requestSystemXd;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public String getMessageType() {
        return messageType;
    }
}
