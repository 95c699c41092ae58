package brariza.framework.integration.ibatis;

/**
 * 조회 결과를 한 행씩 받아 처리한다.
 */
public interface IRowHandler {

    /**
     * @param valueObject 한 행 (getResultType()에 맞춘 것, null이면 statement가 매핑한 그대로: 보통 Map)
     */
    void handleRow(Object valueObject);

    /**
     * @return 받고 싶은 행 타입. null이 아니면(IRecord) Map 행을 Record로 바꾸어 넘긴다. null이면 그대로
     */
    Class<?> getResultType();
}
