package brariza.framework.core.log;

import brariza.framework.core.data.IOnlineContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 프레임워크 로거를 제공한다.
 * <ul>
 * <li>프레임워크 로그 : {@value #FWK_LOG}</li>
 * <li>개발자(업무) 로그 : {@value #DEV_LOG}, 거래별이면 {@value #DEV_LOG}.&lt;txId&gt;</li>
 * <li>전문 변환 로그 : {@value #TRANSFORM_LOG}</li>
 * </ul>
 */
public final class LogManager {

    public static final String FWK_LOG = "brariza.fwk";

    public static final String DEV_LOG = "brariza.dev";

    public static final String TRANSFORM_LOG = "brariza.transform";

    private LogManager() {
    }

    /**
     * 프레임워크 로그를 구한다.
     * 
     * @return 프레임워크 로그
     */
    public static Log getFwkLog() {
        return LogFactory.getLog(FWK_LOG);
    }

    /**
     * 개발자 로그를 구한다.
     * 
     * @param onlineCtx 온라인 컨텍스트 (null 가능)
     * @param perTransaction true이면 거래(txId)별 로그, false이면 공통 개발자 로그
     * @return 개발자 로그
     */
    public static Log getDevLog(IOnlineContext onlineCtx, boolean perTransaction) {
        String txId = null;
        if (perTransaction && onlineCtx != null && onlineCtx.getTransaction() != null) {
            txId = onlineCtx.getTransaction().getTxId();
        }
        return LogFactory.getLog(txId == null ? DEV_LOG : DEV_LOG + "." + txId);
    }

    /**
     * 전문 변환 로그를 구한다.
     * 
     * @return 전문 변환 로그
     */
    public static Log getTransformLogger() {
        return LogFactory.getLog(TRANSFORM_LOG);
    }
}
