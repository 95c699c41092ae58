package brariza.framework.core.data.user;

import java.io.Serializable;
import java.util.Map;

/**
 * 사용자 정보 (이름 -> 값)
 */
public interface IUserInfo extends Map<String, Object>, Serializable {
}
