/*
 * Checks install referrer handling. Each test broadcasts an INSTALL_REFERRER intent and idles the
 * main looper so the receiver runs. It then reads back what DbtorReceiver stored in preferences
 * and in a file, and what the listener in ActivityAction.dbtorEvent was told.
 */
package com.library.Distributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.library.ActivityAction;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DbtorReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void facebookReferrerIsStoredAndToldToTheApp() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        sendReferrer("utm_source=facebook.com&utm_medium=cpc");

        // A facebook.com source is stored as XD@facebook but read back as XD, while the medium is
        // kept as sent.
        assertEquals("XD", DbtorReceiver.retrieveReferralSource(app));
        assertEquals("cpc", DbtorReceiver.retrieveReferralMedium(app));
        Map<String, String> stored = new HashMap<String, String>();
        stored.put("utm_source", "XD@facebook");
        stored.put("utm_medium", "cpc");
        assertEquals(stored, DbtorReceiver.retrieveReferralParams(app));
        // The stored source is also written to dbtor_c_f_n in the app's private GameCnf directory.
        File file = new File(app.getDir("GameCnf", Context.MODE_PRIVATE), "dbtor_c_f_n");
        assertEquals("XD@facebook", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        boolean heard = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            heard |= item.msg.equals("OnDbtorReceived: XD, cpc");
        }
        assertTrue(heard);
    }

    @Test
    public void listenerSetLaterIsToldOnceAfterTheWait() throws Exception {
        // With no listener present when the broadcast arrives, the receiver has to wait. A
        // listener set after sendReferrer returns must still get the call within 8 seconds.
        ActivityAction.dbtorEvent = null;
        sendReferrer("utm_source=google&utm_medium=organic");
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        ActivityAction.dbtorEvent = (dbtor, medium) -> heard.add(dbtor + ", " + medium);

        assertEquals("google, organic", heard.poll(8, TimeUnit.SECONDS));
        assertEquals("google", DbtorReceiver.retrieveReferralSource(app));
    }

    @Test
    public void emptyReferrerStoresNothing() {
        sendReferrer("");
        // An empty referrer leaves no params, and the source falls back to the empty string.
        assertTrue(DbtorReceiver.retrieveReferralParams(app).isEmpty());
        assertEquals("", DbtorReceiver.retrieveReferralSource(app));
    }

    @Test
    public void sourceIsReadFromTheFileWhenPrefsLackIt() {
        // Only the file is written here, so XD can come only from the file, not from preferences.
        DbtorReceiver.storeReferralParamsToFile(app, "XD@facebook");
        assertEquals("XD", DbtorReceiver.retrieveReferralSource(app));
    }

    private void sendReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
