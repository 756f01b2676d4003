/*
 * Captures the Play Store install-referrer broadcast, parses its query string into UTM parameters
 * and saves them in a private SharedPreferences file. The source value is also copied to a private
 * file. onReceive stores the parsed map, then reads source and medium back through the static
 * retrieve methods. It rewrites Facebook sources to a fixed tag and hands source and medium to the
 * static ActivityAction.dbtorEvent listener. If that listener is not set yet, a background thread
 * waits up to five seconds and tries once more; for the source only, the retrieve path falls back
 * to the copied file when preferences hold nothing.
 */
package com.library.Distributor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.library.ActivityAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DbtorReceiver extends BroadcastReceiver {
    private static final String FOLDER_NAME = "GameCnf";
    /**
     * The map-based store and retrieve methods write and read only these five keys, so any other
     * referrer parameter is dropped.
     */
    private static final String[] EXPECTED_PARAMETERS = {"utm_source","utm_medium","utm_term","utm_content","utm_campaign"};
    private static final String PREFS_FILE_NAME = "ReferralParamsFile";
    public static final String TAG = "DbtorReceiver";
    public static final String TRACKING_FACEBOOK = "facebook";
    public static final String SOURCE_KEY = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_CAMPAIGN = "utm_campaign";




    @Override
    public void onReceive(final Context context, Intent intent) {
        try{
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Reading a key makes the bundle unpack its contents, so extras that cannot be
                // unpacked throw here and the broadcast is dropped before any work is done.
                extras.containsKey(null);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return;
        }


        Map<String, String> referralParams = new HashMap<String, String>();

        // Only the install-referrer action is handled; for any other action the method leaves
        // storage untouched.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0) {
                return;
            }

            try {
                // The whole referrer is decoded before splitting, so
                // utm_source%3Dgoogle%26utm_medium%3Dcpc becomes utm_source=google&utm_medium=cpc
                // and yields the map {utm_source=google, utm_medium=cpc}.
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            String[] params = referrer.split("&");
            for(String param : params) {
                // A pair with no value is skipped, and a value that itself contains '=' keeps only
                // the text before it, so a=b=c stores a with value b.
                String[] keyValue = param.split("=");
                if (keyValue.length < 2) {
                    continue;
                }
                referralParams.put(keyValue[0], keyValue[1]);
            }
            DbtorReceiver.storeReferralParams(context,referralParams);


            // Source and medium are read back from preferences, not from the map, so a referrer
            // without utm_source can still reuse a source stored by an earlier broadcast.
            String dbtorchannel = DbtorReceiver.retrieveReferralSource(context);
            final String campaign_medium_param  = DbtorReceiver.retrieveReferralMedium(context);
            if(dbtorchannel != null && dbtorchannel.length()> 0)
            {
                // A source containing facebook.com is replaced by XD and saved as XD@facebook;
                // retrieveReferralSource cuts everything from the '@', so later readers see XD.
                // Any other source is saved unchanged, which also writes it to the copied file.
                if (dbtorchannel.contains("facebook.com")) {
                    dbtorchannel = "XD";
                    DbtorReceiver.storeReferralParams(context, dbtorchannel+"@" + TRACKING_FACEBOOK);
                } else {
                    DbtorReceiver.storeReferralParams(context, dbtorchannel);
                }
                if (ActivityAction.dbtorEvent != null) {
                    ActivityAction.dbtorEvent.OnDbtorReceived(dbtorchannel,campaign_medium_param);
                } else {
                    //-- No listener yet: wait 5s for it to be registered, then retry once.
                    final String dbtor = dbtorchannel;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // wait() needs the monitor of the object it is called on, hence the
                            // synchronized block on the same constant string. The thread pauses up
                            // to 5000 ms, less if that object is notified; an interrupt just ends
                            // the pause early.
                            synchronized (TAG) {
                                try {
                                    TAG.wait(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }


                            // The listener is checked only this once; if it is still unset,
                            // nothing is delivered, though source and medium stay in storage.
                            if (ActivityAction.dbtorEvent != null)
                                ActivityAction.dbtorEvent.OnDbtorReceived(dbtor, campaign_medium_param);
                        }
                    }).start();
                }
            }

        }
    }

    /**
     * Writes only the expected keys present in the map and leaves other stored keys as they were;
     * commit() finishes the write before returning.
     */
    public static void storeReferralParams(Context context, Map<String, String> referralParams) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for(String key : EXPECTED_PARAMETERS) {
            String value = referralParams.get(key);
            if(value != null) {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    /**
     * Overwrites the stored utm_source and copies the same value to the file; null or empty input
     * changes nothing.
     */
    public static void storeReferralParams(Context context, String source) {
        if (source == null || source.length() == 0) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SOURCE_KEY, source);
        editor.commit();

        storeReferralParamsToFile(context,source);
    }
    public static void storeReferralParamsToFile(Context context, String source) {
        if (source == null || source.length() == 0) return;
        // Must match the file name read in retrieveReferralSource.
        String fileName = "dbtor_c_f_n";
        File baseDir = context.getDir(FOLDER_NAME, Context.MODE_PRIVATE);

        if(!baseDir.exists()) {
            baseDir.mkdirs();
        }
        File cacheResultFile = new File(baseDir.getPath(), fileName);
        try {
            if (!cacheResultFile.exists())
                cacheResultFile.createNewFile();
            // Opened without append, so the file always holds only the latest source.
            FileWriter writer = new FileWriter(cacheResultFile, false);
            writer.append(source);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String retrieveReferralSource(Context context) {

        String result = null;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        result = prefs.getString(SOURCE_KEY, null);

        // Values are kept as source or source@sub_source, and only the text before the first '@'
        // is returned, e.g. XD@facebook gives XD.
        if (result != null) {
            int sepIndex = result.indexOf('@'); // source@sub_source
            if (sepIndex != -1) {
                result = result.substring(0, sepIndex);
            }
        } else {
            // The file is consulted only when preferences hold no source; a missing folder or
            // file, or a read error, returns an empty string instead of null.
            String folderPath = context.getDir(FOLDER_NAME, Context.MODE_PRIVATE)
                    .getAbsolutePath() + File.separator;
            File f = new File(folderPath);

            if (!f.exists())
                // if directory not exists return empty
                return "";

            File file = new File(folderPath, "dbtor_c_f_n");
            try {
                if (!file.exists()) {
                    // if file not exists return empty
                    return "";
                }
                BufferedReader br = new BufferedReader(new FileReader(file), (int) file.length());
                // Only the first line is used, matching the single value storeReferralParamsToFile
                // writes.
                result = br.readLine();
                br.close();

                int sepIndex = result.indexOf('@'); // source@sub_source
                if (sepIndex != -1) {
                    result = result.substring(0, sepIndex);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return "";
            }
        }

        return result;
    }

    public static String retrieveReferralMedium(Context context) {

        String result = null;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Unlike the source, the medium has no file fallback and no '@' handling.
        result = prefs.getString(UTM_MEDIUM, null);

        if (result == null) {
            return  "";
        }

        return result;
    }

    /**
     * Returns the stored value for any key, or an empty string when none is stored.
     */
    private static String getUTM(Context context,String key_utm) {

        String result = null;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        result = prefs.getString(key_utm, null);

        if(result == null){ return "";}

        return result;
    }

    /**
     * The map holds only expected keys that have a stored value; an empty map means no referrer
     * parameters were saved.
     */
    public static Map<String, String> retrieveReferralParams(Context context) {

        Map<String, String> result = new HashMap<String, String>();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        for(String key : EXPECTED_PARAMETERS) {
            String value = prefs.getString(key, null);
            if(value != null) {
                result.put(key, value);
            }
        }

        return result;
    }
}
