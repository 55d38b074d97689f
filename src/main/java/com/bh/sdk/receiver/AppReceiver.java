/*
 * Forwards each received broadcast intent to a Handler as the obj of a new Message, so the intent
 * is handled on that Handler's thread rather than inside onReceive.
 */
package com.bh.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

//把收到的广播交给 Handler 处理
public class AppReceiver extends BroadcastReceiver {
    private final Handler handler;

    public AppReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // obtainMessage sets this handler as the message's target, which sendToTarget needs.
        Message msg = handler.obtainMessage();
        msg.obj = intent;
        msg.sendToTarget();
    }
}
