/*
 * Plain holder of display metrics, with size defaulting to 480 by 800.
 */
package com.zj.appframework.model;

public class ScreenInfo
{
	public int width = 480;
	public int height = 800;
	public float density;
	public int densityDpi;
}
