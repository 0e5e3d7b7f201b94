/*
 * Application subclass holding one mutable isPad flag, readable through the public field or its
 * accessors.
 */
package com.zj.appframework.model;

import android.app.Application;

public class AppScreenInfo extends Application
{
	public boolean isPad;

	public boolean getIsPad()
	{
		return isPad;
	}

	public void setIsPad(boolean isPad)
	{
		this.isPad = isPad;
	}
}
