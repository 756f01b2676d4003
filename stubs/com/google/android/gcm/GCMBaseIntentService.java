/*
 * Stand-in for Google's GCM client helper library (com.google.android.gcm), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Dispatches the GCM broadcasts that GCMBroadcastReceiver hands on to the app's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * Called on SERVICE_NOT_AVAILABLE; true registers again.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * Called when the server deleted pending messages; total is how many.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error)) {
                    // This stub registers again at once. Google's library instead schedules the
                    // retry through AlarmManager with a growing backoff.
                    GCMRegistrar.register(context, mSenderIds);
                }
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(intent.getAction())) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null) {
                onMessage(context, intent);
            } else if ("deleted_messages".equals(messageType)) {
                // A missing or non-numeric count throws in this stub. Google's library logs it and
                // skips the callback.
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                Log.e(TAG, "Unknown message type: " + messageType);
            }
        }
    }
}
