package com.elleza.bancaanxu2017;

import android.content.Context;

/**
 * Receives GCM messages and hands them to this application's
 * {@link GCMIntentService}.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	/**
	 * Points the GCM library at this package's GCMIntentService; this name must follow that class
	 * if it is renamed or moved.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return getDefaultIntentServiceClassName(context);
	}

	/**
	 * Gets the class name of the service that handles GCM messages.
	 */
	static final String getDefaultIntentServiceClassName(Context context) {
		return "com.elleza.bancaanxu2017.GCMIntentService";
	}

}
