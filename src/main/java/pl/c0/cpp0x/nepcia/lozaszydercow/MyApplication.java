/*
 * When the application process starts, and before any activity, this asks FontsOverride to point
 * the DEFAULT, MONOSPACE, SERIF and SANS_SERIF typeface names at one bundled font asset.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/creteround-regular.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/creteround-regular.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/creteround-regular.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/creteround-regular.ttf");
    }
}
