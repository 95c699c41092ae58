package brariza.framework.integration.db;

import java.util.Map;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.data.IRecordSet;
import brariza.framework.integration.ibatis.IRecordResolver;
import brariza.framework.integration.ibatis.IRowHandler;

/**
 * 한 데이터소스에 대한 SQL 실행. 실패는 DataException(unchecked)으로 알린다.
 */
public interface ISqlManager {

    /**
     * @return 모든 행. 각 행은 recordResolver(null이 아니면)를 거쳐 담긴다
     */
    IRecordSet queryForRecordSet(String stmtName, Object param, IOnlineContext onlineCtx, IRecordResolver recordResolver);

    /**
     * @param pageNo 1부터 시작하는 페이지 번호
     * @param rowPerPage 페이지당 행 수 (0 이하면 전체)
     * @return 해당 페이지의 행
     */
    IRecordSet queryForRecordSet(String stmtName, Object param, int pageNo, int rowPerPage, IOnlineContext onlineCtx,
        IRecordResolver recordResolver);

    /**
     * @return 단 하나의 결과 (없으면 null)
     */
    Object queryForObject(String stmtName, Object param, IOnlineContext onlineCtx);

    /**
     * 각 행을 rowHandler에 넘긴다.
     */
    void queryWithRowHandler(String stmtName, Object param, IOnlineContext onlineCtx, IRowHandler rowHandler);

    /**
     * 각 행을 rowHandler에 넘긴다 (온라인 컨텍스트 없이).
     */
    void queryWithRowHandler(String stmtName, Object param, IRowHandler rowHandler);

    /**
     * @return selectKey 결과 (없으면 null)
     */
    Object insert(String stmtName, Object param, IOnlineContext onlineCtx);

    /**
     * @return 변경된 행 수 (배치 중에는 0)
     */
    int update(String stmtName, Object param, IOnlineContext onlineCtx);

    /**
     * @return 삭제된 행 수 (배치 중에는 0)
     */
    int delete(String stmtName, Object param, IOnlineContext onlineCtx);

    /**
     * 프로시저를 실행한다.
     *
     * @return OUT 파라미터 값이 채워진 param
     */
    Object executeProcedure(String procId, Map param, IOnlineContext onlineCtx);

    /**
     * 현재 스레드의 세션에서 배치를 시작한다 ({@link #startSession()} 이후).
     */
    void beginBatch();

    /**
     * 모은 배치를 실행한다.
     *
     * @return 배치로 변경된 행 수 합계
     */
    int endBatch();

    /**
     * 현재 스레드에 연결 하나를 잡아 두는 세션을 연다. 이후 호출은 {@link #endSession()}까지 이 연결을 쓴다.
     */
    void startSession();

    /**
     * 현재 스레드의 세션을 닫는다.
     */
    void endSession();
}
