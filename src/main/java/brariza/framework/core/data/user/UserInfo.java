/*
 * User information held as a plain HashMap from string keys to any values, with no members of its
 * own.
 */
package brariza.framework.core.data.user;

import java.util.HashMap;

/**
 * 기본 사용자 정보
 */
public class UserInfo extends HashMap<String, Object> implements IUserInfo {

    private static final long serialVersionUID = 1L;
}
