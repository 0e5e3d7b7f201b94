/*
 * Serializable reply carrying a success flag, status, message and user list.
 */
package com.zj.appframework.model;

import java.io.Serializable;
import java.util.List;

public class UserListEntity implements Serializable
{
	public Boolean success;
	public String status;
	public String msg;
	public List<UserEntity> users;
}
