/*
 * Carries an int index; AppGridFragment posts it with a tab item's view id.
 */
package com.zj.appframework.event;

public class TabPageChangeEvent {
    public int index;

    public TabPageChangeEvent(int index) {
        this.index = index;
    }
}
