package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.AlertDialog;
import android.os.Looper;

import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import taskserver.TaskServer;

import static org.robolectric.Shadows.shadowOf;

final class TestSupport {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the task server stand-in at the address that the build's setting gives the app
    static HttpServer taskServer(File tasks, File photos) throws IOException {
        return TaskServer.start(URI.create(SplashScreen.taskServerUrl).getPort(), tasks, photos);
    }

    // idles the main looper until the condition holds, for work that a background thread posts
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        return condition.call();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence latestDialogTitle() {
        return latestDialog() == null ? null : shadowOf(latestDialog()).getTitle();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    // signs the Facebook stand-in's account in or out for the tests that follow
    static void account(String name, String id) {
        if (name == null) {
            System.clearProperty("facebook.stub.name");
            System.clearProperty("facebook.stub.id");
        } else {
            System.setProperty("facebook.stub.name", name);
            System.setProperty("facebook.stub.id", id);
        }
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
            idle();
        }
    }
}
