package com.library.gcmandroid;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by tapping a basic notification: starts the app and finishes.
 */
public class EmptyTranslucentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
