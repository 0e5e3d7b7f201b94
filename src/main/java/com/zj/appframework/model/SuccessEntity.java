/*
 * Serializable reply carrying a success flag, a status and a message.
 */
package com.zj.appframework.model;

import java.io.Serializable;

public class SuccessEntity implements Serializable
{
	static final long serialVersionUID = 4714957430130725672L;
	public Boolean success;
	public String status;
	public String msg;
}
