/*
 * Sets up GCM registration and turns push payloads into status-bar notifications. onCreate stores
 * the NotifyAction listener in the static nAction field, which GCMIntentService also reads, then
 * either reports an existing registration id or starts registration. showNotification parses the
 * JSON payload and chooses one of two builders. The plain one opens EmptyTranslucentActivity; the
 * extended one opens AppActivity with the payload attached and may show a downloaded thumbnail.
 * logToSdcard appends timestamped entries to a file on external storage.
 */
package com.library.gcmandroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.elleza.bancaanxu2017.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    public static final String TAG = "Notification";
    static final String LOG_FILE_NAME = "notification_log.txt";
    /**
     * Shared static listener, set by onCreate and read by the GCMIntentService callbacks; while it
     * is null, registration ids and debug text are not passed on.
     */
    public static NotifyAction nAction = null;
    /**
     * @description: Get RegisterId for GCM. Notify it to onRegisterIDReceived.
     */
    public static String onCreate(Activity activity, NotifyAction action) {

        sendNotify("Init Action, Context, Handle ... !");
        //Prepare for GCM Notification
        nAction = action;
        sendNotify("Init Action, Context, Handle done !");
        final Context context = activity.getApplicationContext();
        // If the device or manifest check throws, the exception message is returned and neither
        // registration nor the listener call happens.
        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(context);
            //
            // Make sure the manifest was properly set - comment out this line
            // while developing the app, then uncomment it when it's ready.
            GCMRegistrar.checkManifest(context);
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

        String regId = GCMRegistrar.getRegistrationId(context);
        Log.d(TAG, "regId existing: " + regId);
        if (regId == null || regId.equals("")) {
            // Automatically registers application on startup.
            Log.d(TAG, "regId not existing: " + regId);
            // Registration runs asynchronously, so the id read right after is usually still empty;
            // the real id arrives later through GCMIntentService.onRegistered, which calls
            // nAction.
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            regId = GCMRegistrar.getRegistrationId(context);
            Log.d(TAG, "regId not existing: " + regId);
        } else { // Already registered.
            Log.d(TAG, "regId not existing: " + regId);
            if (nAction != null)
                nAction.OnRegisterIdReceived(regId);
        }

        // Status text such as "nAction executed: true, regId = " when registration has just been
        // started and no id is known yet.
        return new StringBuilder("nAction executed: ").append(nAction != null).append(", regId = ").append(regId != null ? regId : "null").toString();
    }

    public static String getGCMId(Context context){
        return GCMRegistrar.getRegistrationId(context);
    }
    //Debug
    public static String sendNotify(String message) {
        // Ignores its argument and returns the same constant, so the calls to it in this class
        // have no effect.
        return "cached";
    }

    public static synchronized void logToSdcard(String tag, String message, Exception ex) {
        logToSdcard(tag, message, ex, LOG_FILE_NAME);
    }

    /**
     * Each entry is two line breaks, a star banner with the time as day/month/year hour:minute, a
     * TAG line, the message and, when ex is given, its stack trace. The file is opened for
     * appending, and the method is synchronized on the class so entries from concurrent callers do
     * not interleave. Write failures reach logcat only.
     */
    public static synchronized void logToSdcard(String tag, String message, Exception ex, String fileName) {

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
        try {
            if (!file.exists()){
                file.createNewFile();

            }

            FileWriter writer = new FileWriter(file, true);
            //separatos
            writer.append(System.getProperty("line.separator"));
            writer.append(System.getProperty("line.separator"));

            //timeline
            writer.append("**************** " + getDateString("dd/MM/yyyy HH:mm") + " *******************");
            writer.append(System.getProperty("line.separator"));

            //TAG
            writer.append("TAG:" + tag);
            writer.append(System.getProperty("line.separator"));

            //message
            writer.append(message);
            writer.append(System.getProperty("line.separator"));

            //stacktrace
            if (ex!=null){
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String stacktrace = sw.toString();
                writer.append(stacktrace);
            }


            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(tag, "Error@logToSdcard:" + e.getMessage());
        }
    }

    public static String getDateString(String format) {

        Date dateNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(dateNow);
    }

    protected static void onDestroy() {
    }

    public static void onLogout() {
    }

    public static void showNotification(final Context context, String message, NotifyAction action) {

        sendNotify("showNotification........");
        final Context mContext = context.getApplicationContext();
        // Bound to the main looper so the thumbnail thread can hand the final notify call back to
        // the main thread.
        final Handler mHandle = new Handler(mContext.getMainLooper());

        sendNotify(new StringBuilder().append("showNotification@Context: ")
                .append(mContext == null ? "null" : mContext)
                .toString());
        sendNotify(new StringBuilder().append("showNotification@mHandle: ")
                .append(mHandle == null ? "null" : mHandle)
                .toString());
        sendNotify(new StringBuilder().append("showNotification@Activity: ")
                .append(context == null ? "null" : context).append(", message: ").append(message)
                .toString());

        final String title, short_desc;
        final JSONObject cmd;
        try {
            // The payload needs string fields title and short_desc; if either is missing, or the
            // message is not JSON, the exception is caught and nothing is shown.
            JSONObject jsonObject = new JSONObject(message);
            title = jsonObject.getString("title");
            short_desc = jsonObject.getString("short_desc");
            if (jsonObject.has("cmd")) {
                // cmd is read as a string and parsed again, so it must carry nested JSON encoded
                // as text, for example {"type":3}.
                cmd = new JSONObject(jsonObject.getString("cmd"));
                if (cmd.has("thumb")) {
                    final String thumbUrl = cmd.getString("thumb");
                    // Download the thumbnail off the main thread, then post the notification on it.
                    new Thread() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = getBitmapFromURL(thumbUrl);
                            mHandle.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showNotificationExtra(context,title,short_desc,bitmap,cmd);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }.start();
                } else{
                    // With no thumb, the extended notification is shown at once without a picture.
                    showNotificationExtra(mContext, title, short_desc, null, cmd);
                }
            }
            else
                showNotificationBasic(mContext, title, short_desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void showNotificationBasic(Context context,String title, String short_desc){
        // The id is always 0, so each basic notification replaces the previous one.
        int mNotificationId = 0;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(short_desc).setAutoCancel(true);

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, EmptyTranslucentActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every basic notification reuse one
        // PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        android.app.Notification noti = mBuilder.build();
        // OR-ing keeps whatever defaults the builder set and adds vibration and sound.
        noti.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        noti.defaults |= android.app.Notification.DEFAULT_SOUND;
        // mId allows you to update the notification later on.
        mNotificationManager.notify(mNotificationId, noti);
    }
    private static void showNotificationExtra(Context context,String title, String short_desc, Bitmap bitmap, JSONObject jextra) throws JSONException {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(short_desc).setAutoCancel(true);
        // A bitmap switches to the big-picture style with maximum priority and an explicit
        // timestamp; without one, only title and text are shown.
        if(bitmap != null){
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap) );
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, AppActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives title, short description and the cmd object, serialized again as
        // one JSON string under the notify extra.
        notifyIntent.putExtra("notify",new JSONObject().put("title",title).put("short_desc",short_desc).put("cmd",jextra).toString());

// Creates the PendingIntent
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is taken from cmd's integer type field: payloads with the same type
        // replace each other, and a missing type throws JSONException to the caller so nothing is
        // shown.
        android.app.Notification noti = mBuilder.build();
        noti.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        noti.defaults |= android.app.Notification.DEFAULT_SOUND;
        // mId allows you to update the notification later on.
        mNotificationManager.notify(jextra.getInt("type"), noti);
    }
    /**
     * Fetches and decodes the image synchronously; returns null when the URL is malformed, the
     * connection fails or the data cannot be decoded as an image.
     */
    private static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap  = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            return bitmap;
        }
    }
}
