/*
 * Bindable holder for a View visibility value that starts INVISIBLE; setting it notifies data
 * binding so bound views refresh.
 */
package com.zj.appframework.model;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.view.View;

import com.zj.appframework.BR;

public class DelIconStateModel extends BaseObservable
{
	private int show = View.INVISIBLE;

	public DelIconStateModel()
	{

	}

	@Bindable
	public int getShow()
	{
		return show;
	}

	public void setShow(int show)
	{
		this.show = show;
		// Notifies on every call, even when the value is unchanged.
		notifyPropertyChanged(BR.show);
	}
}
