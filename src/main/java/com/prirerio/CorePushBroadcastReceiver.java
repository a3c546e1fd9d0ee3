/*
 * Routes received GCM messages to the CorePushIntentService class in this package, named by a
 * fixed string.
 */
package com.prirerio;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CorePushBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.prirerio.CorePushIntentService";
    }
}
