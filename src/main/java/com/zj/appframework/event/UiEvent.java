/*
 * Package-private abstract base giving its subclasses a public Context field and an empty
 * callback.
 */
package com.zj.appframework.event;

import android.content.Context;

/**
 * 用于与UI有关的Event
 */
abstract class UiEvent {
    public Context context;

    public void callback(){
        
    }
}
