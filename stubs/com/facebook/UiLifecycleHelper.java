/*
 * Stand-in for the Facebook Android SDK's UiLifecycleHelper: makes the active Session and keeps
 * the activity's callback joined to it while the activity is in front.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.activeOrNew();
    }

    public void onResume() {
        Session.activeOrNew().addCallback(callback);
    }

    public void onPause() {
        Session.activeOrNew().removeCallback(callback);
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
