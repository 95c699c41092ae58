package brariza.framework.integration.ibatis;

import brariza.framework.core.data.IRecord;

/**
 * 조회한 각 행을 결과에 담기 전에 고친다.
 */
public interface IRecordResolver {

    void resolve(IRecord record);
}
