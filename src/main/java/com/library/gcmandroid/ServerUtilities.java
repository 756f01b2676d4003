/*
 * Sends the push server a form POST that unregisters a GCM id, using MyHttpClient's background
 * thread. The call returns before the reply arrives, and the reply or the failure is then handled
 * on that thread.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.util.Log;

import com.elleza.bancaanxu2017.MyHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Calls to the push server.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";
    private static final String SERVER_URL = "http://push.example/push_token.php";

    /**
     * Tells the push server that regId is no longer registered. The reply is only logged, and
     * errors are ignored.
     */
    public static void unregister(final Context context, final String regId) {
        ArrayList<MyHttpClient.QueryObject> params = new ArrayList<MyHttpClient.QueryObject>();
        params.add(new MyHttpClient.QueryObject("gcm", regId));
        params.add(new MyHttpClient.QueryObject("unregister", "1"));
        try {
            // getQuery encodes the fields in the order they were added, so regId reg-3 becomes the
            // body gcm=reg-3&unregister=1.
            MyHttpClient.postHttp2(SERVER_URL, MyHttpClient.getQuery(params),
                    new MyHttpClient.DownloadComplete() {

                        @Override
                        public void onError(String urlStr) {
                        }

                        @Override
                        public void onDownloadComplete(byte[] byteArr) {
                            // Runs on MyHttpClient's worker thread, and the reply bytes are
                            // decoded with the platform's default charset.
                            Log.e(TAG, new String(byteArr));
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
