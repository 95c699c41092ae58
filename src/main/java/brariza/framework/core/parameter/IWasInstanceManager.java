package brariza.framework.core.parameter;

import java.util.List;

/**
 * 서비스를 호출할 수 있는 WAS 인스턴스 목록을 제공한다.
 */
public interface IWasInstanceManager {

    /**
     * @return 모든 WAS 인스턴스 (없으면 빈 목록)
     */
    List<WasInstance> getAllWasInstances();
}
