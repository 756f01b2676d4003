package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example, not part of the test suite: launches the app under Robolectric, as on a
 * device that has Google's service package, and prints what AppActivity logged.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
        Robolectric.buildActivity(AppActivity.class).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            System.out.println("AppActivity: " + item.msg);
        }
    }
}
