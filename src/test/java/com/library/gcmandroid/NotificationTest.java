/*
 * Covers the tap target of a basic notification, which forwards to the launch activity and
 * finishes. Also covers logToSdcard, which appends entries to a file on external storage.
 */
package com.library.gcmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void basicNotificationTapOpensTheApp() {
        Activity activity = Robolectric.buildActivity(EmptyTranslucentActivity.class).setup().get();
        assertEquals(AppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logToSdcardAppendsDatedEntries() throws Exception {
        Notification.logToSdcard("First", "default file", new IllegalStateException("boom"));
        // Both calls land in LOG_FILE_NAME, so the three-argument form writes to that file too.
        Notification.logToSdcard("Second", "named file", null, Notification.LOG_FILE_NAME);

        File file = new File(Environment.getExternalStorageDirectory(), Notification.LOG_FILE_NAME);
        String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        int first = log.indexOf("TAG:First\ndefault file\njava.lang.IllegalStateException: boom");
        int second = log.indexOf("TAG:Second\nnamed file\n");
        // An entry opens with two newlines, asterisks and today's date. The file therefore starts
        // with the first header, and both bodies follow it in call order.
        assertTrue(log, log.startsWith("\n\n**************** " + Notification.getDateString("dd/MM/yyyy")));
        assertTrue(log, first > 0 && second > first);
    }
}
