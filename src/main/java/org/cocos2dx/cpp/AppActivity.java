package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.library.ActivityAction;
import com.library.gcmandroid.Notification;
import com.library.gcmandroid.NotifyAction;

/**
 * Stands in for the game engine's activity, which is not rebuilt here: it starts the push
 * notifications, listens for the install referrer and logs what it hears.
 */
public class AppActivity extends Activity implements NotifyAction, ActivityAction.DbtorEvent {

    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityAction.dbtorEvent = this;
        Log.d(TAG, Notification.onCreate(this, this));
        String notify = getIntent().getStringExtra("notify");
        if (notify != null) {
            Log.d(TAG, "notify: " + notify);
        }
    }

    @Override
    public void OnRegisterIdReceived(String regId) {
        Log.d(TAG, "OnRegisterIdReceived: " + regId);
    }

    @Override
    public void OnDebug(String message) {
        Log.d(TAG, "OnDebug: " + message);
    }

    @Override
    public void OnDbtorReceived(String dbtor, String medium) {
        Log.d(TAG, "OnDbtorReceived: " + dbtor + ", " + medium);
    }
}
