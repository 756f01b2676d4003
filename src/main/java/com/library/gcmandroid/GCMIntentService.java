/*
 * Receives GCM callbacks in a background intent service and forwards them to the Notification
 * helper. A new registration id goes to the static Notification.nAction listener, and an
 * unregistration is reported through ServerUtilities. Each incoming message has its extras
 * flattened into one JSON string, which Notification.showNotification parses into a visible
 * notification.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.elleza.bancaanxu2017.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The sender id given to the base class must be the same literal that
        // Notification.onCreate registers with.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "Device registered: regId = " + registrationId);
        if (Notification.nAction != null)
            Notification.nAction.OnRegisterIdReceived(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "Device unregistered");
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Every extra becomes a top-level JSON field: extras title=Hi and short_desc=Win give
        // {"title":"Hi","short_desc":"Win"}. That is the shape showNotification needs, plus an
        // optional cmd string holding nested JSON.
        Iterator<String> it = extras.keySet().iterator();

        JSONObject jobj = new JSONObject();
        while (it.hasNext()) {
            String key = it.next();
            if (Notification.nAction != null)
                Notification.nAction.OnDebug("Extra key: " + key);

            try {
                jobj.put(key, extras.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String message = jobj.toString();
        if (Notification.nAction != null)
            Notification.nAction.OnDebug(message);

        // No listener is passed, so whether the notification is shown does not depend on nAction.
        Notification.showNotification(context, message,null);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.d(TAG, "Received deleted messages notification");
        getString(R.string.gcm_deleted, total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.d(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.d(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

}
