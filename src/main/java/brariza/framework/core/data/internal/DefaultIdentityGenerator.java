/*
 * Builds request IDs from the framework ID, the current local time to the millisecond and an
 * atomic sequence shared by all callers of this instance.
 */
package brariza.framework.core.data.internal;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import brariza.framework.core.data.IIdentityGenerator;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.LinkServiceType;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.core.util.StringUtils;

/**
 * 요청ID 생성기 기본 구현.
 * <p>
 * 요청ID = fwkId + yyyyMMddHHmmssSSS + 일련번호(5자리, 99999 다음은 0). 한 JVM 안에서 1밀리초에 10만 건까지 유일하다.
 */
public class DefaultIdentityGenerator implements IIdentityGenerator {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    private static final int SEQUENCE_MAX = 99999;

    private final AtomicInteger sequence = new AtomicInteger();

    public String generateRequestId(IOnlineContext onlineCtx, LinkServiceType linkType) {
        // getAndUpdate returns the value before the update, so IDs carry 0, 1, ... 99999 and then
        // 0 again. The stored value never reaches 100000.
        int seq = sequence.getAndUpdate(s -> s >= SEQUENCE_MAX ? 0 : s + 1);
        return BaseUtils.getFwkId() + TIMESTAMP.format(LocalDateTime.now()) + StringUtils.lpadByte(String.valueOf(seq), '0', 5);
    }
}
