package brariza.framework.core.data;

/**
 * 연계 호출 시 피호출 OnlineContext로 복제되는 속성
 */
public interface IOnlineContextAttributeCloneable {

    Object cloneAttribute();
}
