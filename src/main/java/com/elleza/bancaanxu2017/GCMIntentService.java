/*
 * Handles GCM lifecycle callbacks from the base intent service. On registration it posts the
 * registration id to a push server and tells the Notification library's listener. On
 * unregistration it calls ServerUtilities, and on a message it folds all intent extras into one
 * JSON string for Notification.showNotification. Notification.nAction is a shared static listener
 * that is null-checked before each use, so the service runs without one. Errors are only logged.
 */
package com.elleza.bancaanxu2017;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.library.gcmandroid.Notification;
import com.library.gcmandroid.ServerUtilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service responsible for handling {@code GCM} messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	/**
	 * Creates the service with the application's sender id.
	 */
	public GCMIntentService() {

		super("YOUR_GCM_SENDER_ID");

	}

	/**
	 * The id goes out as a single form parameter named "gcm". The server's reply is only logged
	 * and a request error is ignored, so registration continues whatever the server answers.
	 */
	@Override
	protected void onRegistered(Context context, final String regId) {

		String serverUrl = "http://push.example/push_token.php";

		Log.d(TAG, "Device registered: regId = " + regId);

		ArrayList<MyHttpClient.QueryObject> params = new ArrayList<MyHttpClient.QueryObject>();
		params.add(new MyHttpClient.QueryObject("gcm", regId));
		try {
			String strParams = MyHttpClient.getQuery(params);
			MyHttpClient.postHttp2(serverUrl, strParams,
					new MyHttpClient.DownloadComplete() {
						
						@Override
						public void onError(String urlStr) {
						}

						@Override
						public void onDownloadComplete(byte[] byteArr) {

							Log.e(TAG, new String(byteArr));
						}
					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (Notification.nAction != null) {

			Notification.nAction.OnRegisterIdReceived(regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d(TAG, "Device unregistered");
		ServerUtilities.unregister(context, regId);
	}

	/**
	 * Each extra becomes a JSON property under its own key, so a "title" extra of "Hi" gives
	 * {"title":"Hi"}. A value that JSONObject.put rejects is skipped after its stack trace is
	 * printed, so the message then lacks that key.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.e(TAG, "onMessage = " + intent.toString());

		Bundle extras = intent.getExtras();

		// Collect all extras into one JSON message
		Iterator<String> iter = extras.keySet().iterator();
		JSONObject jobj = new JSONObject();
		while (iter.hasNext()) {
			String key = iter.next();

			// Each key is reported to the listener for debugging before it is added.
			if (Notification.nAction != null) {
				Notification.nAction.OnDebug("Extra key: " + key);
			}

			try {
				jobj.put(key, extras.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String message = jobj.toString();

		if (Notification.nAction != null) {
			Notification.nAction.OnDebug(message);
		}

		Notification.showNotification(context, message, null);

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

	/**
	 * Keeps the base class's answer, which decides how the library handles the recoverable error.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "Received recoverable error: " + errorId);

		return super.onRecoverableError(context, errorId);
	}

}
