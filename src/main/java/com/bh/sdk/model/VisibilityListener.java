/*
 * Two callbacks that a watcher receives when something turns visible or invisible.
 */
package com.bh.sdk.model;

public interface VisibilityListener {
    void onVisible();

    void onInvisible();
}
