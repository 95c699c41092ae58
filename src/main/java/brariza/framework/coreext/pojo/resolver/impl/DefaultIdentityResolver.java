package brariza.framework.coreext.pojo.resolver.impl;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.core.util.StringUtils;
import brariza.framework.coreext.pojo.resolver.IIdentityResolver;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * IIdentityResolver 기본 구현으로 규칙은 다음과 같다. 
 * <ul>
 * <li>newGlobalId : yyyyMMdd(8byte) + 시스템명(8byte) + HHmmssSSS(9byte) + 일련번호(5byte) + 표준전문번호(3byte, 000으로 고정)의 조합</li>
 * <li>newAsyncKey : yyyyMMddHHmmssSSS + 일련번호(2byte) + "_" + 프레임워크ID + "_" + 현재 거래ID + "_" + 대상 거래ID + "_" + 요청ID</li>
 * <li>getFilePathByAsyncKey : 비동기키의 앞 8자리(연월일 부분)를 기반으로 연/월/일/비동기키 형태로 결정</li>
 * </ul>
 */
public class DefaultIdentityResolver implements IIdentityResolver
{

    /**
     * 디폴트 인스턴스를 생성한다.
     */
    public static IIdentityResolver createDefault()
    {
        // These values match the field defaults: 5-digit global and 2-digit async sequences.
        return new DefaultIdentityResolver(99999, 99);
    }

    /** 전역 일련번호의 최대구간 */
    private int    globalSequenceMax  = 99999;

    /** 비동기 일련번호의 최대구간 */
    private int    asyncSequenceMax   = 99;

    /** 전역 일련번호 */
    private int    globalSequence     = 0;

    /** 전역ID 생성을 위해 사용하는 시스템명 */
    private String tlmsgCrtSysNm      = null;

    /** 년월일시분초 포맷 */
    private FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmssSSS");

    /** 비동기키 사용하는 일련번호 */
    private int    asyncSequence      = 0;

    /**
     * 기본 생성자
     */
    public DefaultIdentityResolver()
    {
    }

    /**
     * 전역 일련번호 최대구간과 비동기 일련번호 최대구간을 지정하는 생성자.
     */
    public DefaultIdentityResolver(int globalSequenceMax, int asyncSequenceMax)
    {
        this.globalSequenceMax = globalSequenceMax;
        this.asyncSequenceMax = asyncSequenceMax;
    }
    
    /** {@inheritDoc} */
    public int getGlobalSequenceMax()
    {
        return globalSequenceMax;
    }

    /** {@inheritDoc} */
    public void setGlobalSequenceMax(int globalSequenceMax)
    {
        this.globalSequenceMax = globalSequenceMax;
    }

    /** {@inheritDoc} */
    public int getAsyncSequenceMax()
    {
        return asyncSequenceMax;
    }

    /** {@inheritDoc} */
    public void setAsyncSequenceMax(int asyncSequenceMax)
    {
        this.asyncSequenceMax = asyncSequenceMax;
    }
    
    /**
     * 전역 일련번호를 얻는다. 일련번호가 최대 값을 넘으면 다시 0 부터 시작한다.
     * @return 전역 일련번호
     */
    protected final synchronized int getGlobalSequence()
    {
        // The sequence is pre-incremented, so the first value is 1. After the maximum it wraps to
        // 0, not 1. With the default 99999 it runs ..., 99998, 99999, 0, 1.
        if (++globalSequence > globalSequenceMax) globalSequence = 0;
        return globalSequence;
    }

    /**
     * 일련번호를 얻는다. 일련번호가 최대 값을 넘으면 다시 0 부터 시작한다.
     * @return 일련번호
     */
    protected final synchronized int getAsyncSequence()
    {
        // The async sequence wraps the same way. With the default 99 it runs ..., 98, 99, 0, 1.
        if (++asyncSequence > asyncSequenceMax) asyncSequence = 0;
        return asyncSequence;
    }
    
    /**
     * 현재시간에 대해 년월일시분초(소수점 3자리) 형식의 문자열을 얻는다.
     */
    protected String getYyyyMMddHHmmssSSS()
    {
        return fdf.format(System.currentTimeMillis());
    }

    /** {@inheritDoc} */
    public String newGlobalId(IOnlineContext onlineCtx)
    {
        int seq = getGlobalSequence();
        String yyyyMMddHHmmssSSS = fdf.format(System.currentTimeMillis());
        
        // The expected length is 8 + 8 + 9 + 5 + 3 = 33 characters, which fits the initial
        // capacity of 35.
        StringBuilder buff = new StringBuilder(35);
        buff.append(yyyyMMddHHmmssSSS.substring(0, 8)); // YYYYMMDD
        buff.append(createSysNm());  // 8 Byte 시스템명
        // Characters 8 onward of the timestamp are HHmmssSSS, 9 characters. The sequence is
        // left-padded with '0' to 5, so 42 becomes "00042".
        buff.append(yyyyMMddHHmmssSSS.substring(8)).append(StringUtils.lpadByte(String.valueOf(seq), '0', 5)); // HHMMSSsss + 채번
        buff.append("000"); // standardMessageNumber 표준 메시지 번호 항상 000
        
        return buff.toString();
    }

    /**
     * 아래 규칙에 따라 비동기키를 생성한다.
     * <pre>
     * yyyyMMddHHmmssSSS + 일련번호(2Byte) + "_" + 프레임워크ID + "_" + 현재 거래ID + "_" + 비동기 호출할 거래ID + "_" + 요청ID
     * </pre>
     * @param onlineCtx 온라인 컨텍스트
     * @param targetTxId 비동기 호출할 거래ID
     */
    public String newAsyncKey(IOnlineContext onlineCtx, String targetTxId)
    {
        int seq = getAsyncSequence();
        
        StringBuilder buff = new StringBuilder(80);
        buff.append(fdf.format(System.currentTimeMillis())); // year + month + day + hour + minute + second + millisecond
        // The sequence is left-padded to two places, so 7 becomes "07".
        buff.append(StringUtils.lpadByte(String.valueOf(seq), '0', 2)); // 일련번호는 두자리
        buff.append("_");
        buff.append(BaseUtils.getFwkId()); // 프레임워크ID
        buff.append("_");
        buff.append(onlineCtx.getTransaction().getTxId()); // 현재 거래ID
        buff.append("_");
        buff.append(targetTxId); // 비동기 호출할 거래ID
        buff.append("_");
        buff.append(onlineCtx.getTransaction().getRequestId()); // 요청ID
        
        return buff.toString();
    }
    
    /**
     * 비동기키 앞부분의 연월일을 이용해 연/월/일/비동기키 형태의 파일 경로를 결정한다.
     * @param asyncKey 비동기키
     * @see #newAsyncKey(IOnlineContext, String)
     */
    public String getFilePathByAsyncKey(String asyncKey)
    {
        StringBuilder buff = new StringBuilder();
        // This relies on the key beginning with yyyyMMdd, as newAsyncKey produces. A key shorter
        // than 8 characters throws StringIndexOutOfBoundsException.
        buff.append(asyncKey.substring(0, 4)); // year
        buff.append("/");
        buff.append(asyncKey.substring(4, 6)); // month
        buff.append("/");
        buff.append(asyncKey.substring(6, 8)); // day
        buff.append("/");
        buff.append(asyncKey);
        
        return buff.toString();
    }
    
    /**
     * "F" + 프레임워크ID 를 8byte 가 되도록 'X' 로 우측 패딩한 시스템명을 얻는다.
     * @return 전역ID 생성에 사용하는 시스템명
     */
    private String createSysNm()
    {
        // The system name is built once and cached, so the framework ID is read only on the first
        // call.
        if (tlmsgCrtSysNm == null)
        {
            tlmsgCrtSysNm = StringUtils.rpadByte("F" + BaseUtils.getFwkId(), 'X', 8);
        }
        return tlmsgCrtSysNm;
    }
}
