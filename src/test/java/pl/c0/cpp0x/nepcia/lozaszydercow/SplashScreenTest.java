/*
 * Robolectric tests of how SplashScreen sets up the local task database at startup and then opens
 * MainActivity, run against a loopback task server that serves stubs/tasks.txt as the remote
 * database. Each test starts a fresh server in setUp and stops it in tearDown. The tests seed the
 * app's dbfile, run the splash screen through start(), then compare the stored file and the static
 * SplashScreen.dbversion with what they expect.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.c0.cpp0x.nepcia.lozaszydercow.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Relative to the working directory; the assertions expect this served file to carry version
     * 3.
     */
    private final File tasks = new File("stubs/tasks.txt");
    /**
     * The file in the app's files directory that SplashScreen reads and replaces; tests seed it
     * through openFileOutput under the same name.
     */
    private final File dbfile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dbfile");

    @Before
    public void setUp() throws Exception {
        // The port comes from SplashScreen.taskServerUrl, and photo uploads land in the temporary
        // folder, which is removed after each test.
        server = taskServer(tasks, folder.getRoot());
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port, so the next test's setUp can bind it again.
        server.stop(0);
    }

    // runs the start until SplashScreen hands over to the next screen
    private Intent start() throws Exception {
        final SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // The download finishes on another thread, so the main looper is polled up to 500 times at
        // 20 ms, about ten seconds; peek leaves the intent in place for the call below.
        assertTrue(await(() -> shadowOf(splash).peekNextStartedActivity() != null));
        idle();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newerRemoteDatabaseIsStoredWholeThenMainActivityOpens() throws Exception {
        Intent next = start();
        // The stored copy is expected without the whitespace at the ends of the served file.
        assertEquals(read(tasks).trim(), read(dbfile));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        assertEquals(3, SplashScreen.dbversion);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void olderRemoteDatabaseLeavesTheLocalOne() throws Exception {
        // A local first line of "v9" is newer than the remote version 3, so the file must stay as
        // it is and no toast appears.
        RuntimeEnvironment.getApplication().openFileOutput("dbfile", Context.MODE_PRIVATE).write("v9\nlocal".getBytes());
        start();
        assertEquals("v9\nlocal", read(dbfile));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(9, SplashScreen.dbversion);
    }

    @Test
    public void emptyOrMalformedLocalDatabaseIsReplaced() throws Exception {
        // Both an empty file and a first line of "wersja" count as having no usable version; each
        // pass rewrites dbfile and runs the splash screen again.
        for (String local : new String[]{"", "wersja\nlocal"}) {
            RuntimeEnvironment.getApplication().openFileOutput("dbfile", Context.MODE_PRIVATE).write(local.getBytes());
            start();
            assertEquals(read(tasks).trim(), read(dbfile));
            assertEquals(3, SplashScreen.dbversion);
        }
    }

    @Test
    public void withoutADatabaseMainActivityOnlyOffersToClose() {
        // Setting the static version directly stands for a missing database without running the
        // splash screen.
        SplashScreen.dbversion = 0;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.localfile_version0_error), shadowOf(dialog).getMessage());
        // Because the dialog can't be cancelled, its positive button is the only way out, and it
        // closes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
