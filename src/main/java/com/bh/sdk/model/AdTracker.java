/*
 * Carries touch coordinates, click time, view size and a click id for filling macros in
 * click-tracking URLs, plus a flag for whether the click was reported.
 */
package com.bh.sdk.model;

//点击监测链接的宏替换数据
public final class AdTracker {
    public boolean clickReported = false;
    public int clickDownX, clickDownY, clickUpX, clickUpY;
    public int downX, downY, upX, upY;
    public long clickTime;
    public int width, height;
    public String gdtClickId = "";
}
