package brariza.framework.core.data;

/**
 * 거래 요청 ID 생성기
 */
public interface IIdentityGenerator {

    String generateRequestId(IOnlineContext onlineCtx, LinkServiceType linkType);
}
