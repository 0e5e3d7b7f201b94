package com.zj.appframework.event;

/**
 * APP安装正在开始
 */
public class AppInstallingEvent extends UiEvent {
}
