/*
 * Serializable read-only view of the requesting channel's identifiers.
 */
package brariza.framework.core.data;

import java.io.Serializable;

/**
 * 요청 채널 정보
 */
public interface IChannel extends Serializable {

    String getChannelXd();

    String getRequestSystemXd();

    String getProtocolType();

    String getMessageType();
}
