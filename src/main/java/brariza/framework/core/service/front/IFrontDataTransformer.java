package brariza.framework.core.service.front;

/**
 * 프론트(채널)와 주고받는 전문 데이터의 변환 설정
 */
public interface IFrontDataTransformer {

    /**
     * @return 전문 문자열 인코딩
     */
    String getEncoding();
}
