/*
 * Holds one message string, set to a fixed default text unless one is passed.
 */
package com.zj.appframework.event;

public class LoadingNetEvent {
    public String message;
    public LoadingNetEvent(){
        this.message="正在加载中..!";
    }
    public LoadingNetEvent(String str){
        this.message=str;
    }
}
