/*
 * Carries a Context and an AppEntity in two public fields, set by no constructor.
 */
package com.zj.appframework.event;

import android.content.Context;

import com.zj.appframework.model.AppEntity;

public class AppFrameworkUpdateEvent {

	
	public Context context;
	public AppEntity appInfo;

}
