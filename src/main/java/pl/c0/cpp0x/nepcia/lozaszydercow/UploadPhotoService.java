/*
 * Holds the chosen photo's Uri and posts the file to the task server from a worker thread,
 * reporting each step as a string resource id. An activity binds through LocalBinder and sets
 * activityCaller; from then on each setStatus call is forwarded to it, and onActivityResume
 * replays the last id after a rebind. onImageSelected must come before uploadPhoto. uploadPhoto
 * keeps canChange and serviceClosable false until the worker's result is posted back to the main
 * looper.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps the photo chosen in SendPhotos and uploads it to the task server on a background thread,
 * so that an upload goes on while the activity is away. The bound activity hears each status.
 */
public class UploadPhotoService extends Service {

    /**
     * Returned from onBind; getService hands a client in the same process this very service
     * instance, so it calls the service's methods directly.
     */
    public class LocalBinder extends Binder {
        UploadPhotoService getService() {
            return UploadPhotoService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // the bound activity, null while none is bound
    public SendPhotos activityCaller;
    private Uri imagePath;
    /**
     * True from the start of uploadPhoto until the worker's result runs on the main looper.
     */
    private boolean uploading = false;
    // string id of the current status, 0 before any
    private int statusTextId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onImageSelected(Uri uri) {
        imagePath = uri;
        setStatus(R.string.send_photos_status_chosen);
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public boolean canChange() {
        return !uploading;
    }

    public boolean serviceClosable() {
        return !uploading;
    }

    // a newly bound activity gets the current status
    public void onActivityResume() {
        if (statusTextId != 0) {
            setStatus(statusTextId);
        }
    }

    public void uploadPhoto() {
        uploading = true;
        setStatus(R.string.send_photos_status_uploading);
        // Read before the thread starts, so a photo chosen later does not change which file this
        // upload sends; imagePath must already be set.
        final String photo = imagePath.getPath();
        final SharedPreferences uid = getSharedPreferences(MainActivity.USERNAMEID_PREFS, 0);
        new Thread() {
            public void run() {
                int result = R.string.send_photos_status_failed;
                try {
                    // Id and name come from the saved account prefs and are URL-encoded; a missing
                    // one is sent as an empty string.
                    URL url = new URL(SplashScreen.taskServerUrl + "upload?id="
                            + URLEncoder.encode(uid.getString(MainActivity.idKey, ""), "UTF-8")
                            + "&name=" + URLEncoder.encode(uid.getString(MainActivity.usernameKey, ""), "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    InputStream in = new FileInputStream(photo);
                    OutputStream out = connection.getOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of file, which ends the loop; each chunk of up to
                    // 8192 bytes is written as it is read.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();
                    // Only HTTP 200 turns the result into sent; any other code, or an IOException
                    // anywhere above, keeps the failed id.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = R.string.send_photos_status_sent;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // the status tells that the upload failed
                }
                final int finished = result;
                // uploading and the status are set on the main looper rather than on this worker
                // thread, so the activity's callback runs on the thread its views belong to.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploading = false;
                        setStatus(finished);
                    }
                });
            }
        }.start();
    }

    /**
     * The id is stored even with no activity bound, which is what lets onActivityResume replay it
     * later.
     */
    private void setStatus(int text) {
        statusTextId = text;
        if (activityCaller != null) {
            activityCaller.onStatusTextChange(text);
        }
    }
}
