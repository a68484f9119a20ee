/* Stand-in for the Facebook Android SDK's AppEventsLogger: nothing is logged or sent. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
