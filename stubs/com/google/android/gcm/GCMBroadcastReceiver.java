/*
 * Stand-in for Google's GCM client helper library (com.google.android.gcm), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM broadcast to the app's intent service.
 */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context,
                getGCMIntentServiceClassName(context)));
    }

    /**
     * Names the service that handles GCM messages.
     */
    protected abstract String getGCMIntentServiceClassName(Context context);
}
