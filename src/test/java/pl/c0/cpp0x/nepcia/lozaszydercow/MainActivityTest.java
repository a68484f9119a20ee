/*
 * Drives MainActivity under Robolectric: login and logout, a failing profile request, the
 * expansion file check, the rate-me prompt schedule, the info dialog and the About screen. Each
 * test builds a fresh activity with setupActivity. It then reads the results from views, toasts,
 * dialogs, started intents and the shared preferences the activity writes. Static state outlives a
 * test, so setUp and tearDown reset the account and the database version.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.c0.cpp0x.nepcia.lozaszydercow.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // dbversion is static and the info test sets it to 7, so each test starts from a known
        // value.
        SplashScreen.dbversion = 1;
        // A null name and id leave no account to log in with, which is what
        // loginWithoutAnAccountFails relies on; tests that need an account set one first.
        account(null, null);
    }

    @After
    public void tearDown() {
        account(null, null);
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void loginCachesTheAccountAndLogoutClearsIt() {
        account("Jan Kowalski", "42");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button login = activity.findViewById(R.id.main_activity_facebook_login_button);
        View next = activity.findViewById(R.id.main_activity_next_button);
        SharedPreferences cache = activity.getSharedPreferences(MainActivity.USERNAMEID_PREFS, 0);

        // The same button toggles: the first click logs in and the second logs out, as its changed
        // text shows.
        login.performClick();
        idle();
        assertEquals("Jan Kowalski", cache.getString(MainActivity.usernameKey, null));
        assertEquals("42", cache.getString(MainActivity.idKey, null));
        assertEquals(text(R.string.main_activity_logged_as) + "Jan Kowalski", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(text(R.string.main_activity_facebook_logout_button_text), login.getText().toString());

        login.performClick();
        idle();
        assertFalse(cache.contains(MainActivity.usernameKey));
        assertFalse(cache.contains(MainActivity.idKey));
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(text(R.string.main_activity_facebook_login_button_text), login.getText().toString());
    }

    @Test
    public void loginWithoutAnAccountFails() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.main_activity_facebook_login_button).performClick();
        idle();
        assertEquals(text(R.string.main_activity_not_logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_activity_next_button).getVisibility());
    }

    @Test
    public void failedProfileRequestStopsWaiting() {
        account("Jan Kowalski", "42");
        // The property makes the profile request fail; it is cleared in finally so later tests get
        // a working login.
        System.setProperty("facebook.stub.offline", "true");
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            activity.findViewById(R.id.main_activity_facebook_login_button).performClick();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Runs at most 20 main-looper tasks, so an activity that kept waiting or retrying
            // would fail at isIdle instead of hanging the run.
            for (int task = 0; task < 20 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            assertTrue(looper.isIdle());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_activity_waiting_for_FB_Progress).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_activity_next_button).getVisibility());
        } finally {
            System.clearProperty("facebook.stub.offline");
        }
    }

    @Test
    public void expansionFileIsKeptOnlyWhenStorageIsMountedAndTheFileIsThere() throws Exception {
        // Unmounted storage shows one dialog and mounted storage without the file shows another;
        // both leave expansionFilePath empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(text(R.string.main_activity_sdcard_not_mounted), shadowOf(latestDialog()).getMessage());
        assertEquals("", MainActivity.expansionFilePath);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(text(R.string.main_activity_expansion_file_not_avaliable), shadowOf(latestDialog()).getMessage());
        assertEquals("", MainActivity.expansionFilePath);

        String pkg = "pl.c0.cpp0x.nepcia.lozaszydercow";
        // Creates an empty file at the obb path the activity looks for; the third launch then
        // records that path.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.10." + pkg + ".obb");
        assertTrue(obb.getParentFile().mkdirs() && obb.createNewFile());
        AlertDialog before = latestDialog();
        Robolectric.setupActivity(MainActivity.class);
        // The same dialog object as before means the third launch opened no dialog.
        assertEquals(before, latestDialog());
        assertEquals(obb.getPath(), MainActivity.expansionFilePath);
    }

    @Test
    public void rateMePromptsFromTheSixthRunUntilRatedOrIgnored() {
        String title = text(R.string.main_activity_rateme_dialog_title);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.RATEME_PREFS, 0);
        // Runs one to five never prompt; the sixth does, with a dialog that cancelling can't
        // dismiss.
        for (int run = 1; run <= 5; run++) {
            Robolectric.setupActivity(MainActivity.class);
            assertNotEquals(title, latestDialogTitle());
        }
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(title, latestDialogTitle());
        assertFalse(shadowOf(latestDialog()).isCancelable());
        int now = (int) (System.currentTimeMillis() / 1000);
        // The neutral button postpones: the run count restarts at 1 and the start date becomes
        // now, so the prompt waits again.
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, sp.getInt(MainActivity.runCountKey, 0));
        assertTrue(sp.getInt(MainActivity.dateKey, 0) >= now);

        // five days after the first run the count does not matter
        sp.edit().putInt(MainActivity.dateKey, now - 432000).commit();
        // 432000 seconds is 5 × 86400, so this run prompts although the count is only 2; the
        // negative button then sets ignore.
        Robolectric.setupActivity(MainActivity.class);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sp.getBoolean(MainActivity.ignoreKey, false));

        // With ignore cleared the next run prompts again; the positive button opens the store link
        // and also sets ignore.
        sp.edit().putBoolean(MainActivity.ignoreKey, false).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(sp.getBoolean(MainActivity.ignoreKey, false));

        // Once the user has rated, a later run shows no prompt.
        Robolectric.setupActivity(MainActivity.class);
        assertNotEquals(title, latestDialogTitle());
    }

    @Test
    public void rateOpensTheWebPageWithoutAStoreApp() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.RATEME_PREFS, 0);
        // A date of 0 puts the first run far in the past, so the first launch already prompts.
        sp.edit().putInt(MainActivity.dateKey, 0).commit();
        // With activity checking on, starting an intent that no activity resolves fails as it
        // would on a device. Only the web intent is registered, so the store link can't open and
        // the activity falls back to the browser link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void infoButtonExplainsTheGameAndTheMenuOpensAboutWithTheDatabaseVersion() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.main_activity_info_button).performClick();
        assertEquals(text(R.string.main_activity_info_dialog_title), latestDialogTitle());

        // The menu's info item opens AboutActivity. dbversion is set to 7 just before that screen
        // is built, and both its version text and its database line show that number.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_info_id));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        SplashScreen.dbversion = 7;
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.AboutTextCenter)).getText().toString().contains("v 1.0.7"));
        assertEquals("Wersja bazy zadań: 7", ((TextView) screen.findViewById(R.id.AboutTextBottom)).getText().toString());
    }
}
