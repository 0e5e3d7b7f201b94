/*
 * Serializable bundle of shared app state: current user, user list, app lists grouped under string
 * keys, string-keyed lock keys and an expiry flag.
 */
package com.zj.appframework.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AppSharedDataEntity implements Serializable
{
	private static final long serialVersionUID = 91289425219703008L;
	public UserEntity current;
	public Map<String, List<AppEntity>> apps;
	public UserListEntity users;
	public String lastedUserEditInput;
	public Map<String, String> gestureLockKeys;
	/**
	 * Starts false, so a freshly built instance is not marked expired.
	 */
	public Boolean isExpired=false;
}
