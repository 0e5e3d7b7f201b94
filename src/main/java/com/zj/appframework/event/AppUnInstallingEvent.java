package com.zj.appframework.event;

/**
 * APP卸载正在开始
 */
public class AppUnInstallingEvent extends UiEvent {
}
