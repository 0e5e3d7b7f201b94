/*
 * Serializable result of an app check: a success flag plus the app entry.
 */
package com.zj.appframework.model;

import java.io.Serializable;

public class AppCheckEntity implements Serializable
{
	private static final long serialVersionUID = -4104292029517432128L;
	public Boolean success;
	public AppEntity app;
}
