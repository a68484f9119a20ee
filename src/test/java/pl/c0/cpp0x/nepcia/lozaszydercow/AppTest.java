/*
 * Checks under Robolectric that, once the application has started, each of the four default
 * Typeface constants records the asset font's path as its family name.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // MyApplication, started by the host from the manifest, sets the asset font everywhere
    @Test
    public void startSetsTheAppFontAsEveryDefaultTypeface() {
        for (Typeface typeface : new Typeface[]{Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SERIF, Typeface.SANS_SERIF}) {
            assertEquals("fonts/creteround-regular.ttf", shadowOf(typeface).getFontDescription().getFamilyName());
        }
    }
}
