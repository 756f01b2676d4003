/*
 * Stand-in for Google's GCM client helper library (com.google.android.gcm), which no registry
 * serves: only the members this app calls, written from its callers. Google's service is not
 * rebuilt; the register request goes to whatever the device has as com.google.android.gsf.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

/**
 * Checks the device and manifest, registers with GCM and keeps the registration id.
 */
public final class GCMRegistrar {

    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Throws when the device lacks Google's service package.
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws when the manifest lacks the C2D_MESSAGE permission or a receiver, guarded by the
     * SEND permission, for each GCM action.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        boolean declared = false;
        try {
            PermissionInfo[] permissions = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS).permissions;
            for (int i = 0; permissions != null && i < permissions.length; i++) {
                declared |= permissionName.equals(permissions[i].name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get permissions for " + packageName);
        }
        if (!declared) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        for (String action : new String[] {INTENT_REGISTRATION, INTENT_RECEIVE}) {
            boolean guarded = false;
            Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
            for (ResolveInfo info : packageManager.queryBroadcastReceivers(intent, 0)) {
                guarded |= PERMISSION_SEND.equals(info.activityInfo.permission);
            }
            if (!guarded) {
                throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND
                        + " for action " + action);
            }
        }
    }

    /**
     * Gives the stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Asks the device's GCM service to register this app for the given senders; the answer comes
     * back as a REGISTRATION broadcast.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_REGISTER).setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
