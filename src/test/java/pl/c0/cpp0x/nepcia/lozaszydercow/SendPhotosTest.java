/*
 * Runs SendPhotos against a real UploadPhotoService instance and a local HTTP task server that
 * saves received photos in a temporary folder. open() registers the service's binder for
 * bindService and idles the main looper, so the connection arrives before any click. The tests
 * cover the pick, preview and upload path end to end, clicks made before binding, the preview
 * taken from an expansion file, and a denied storage permission.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.c0.cpp0x.nepcia.lozaszydercow.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class SendPhotosTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Read access is granted by default; the denial test withdraws it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Starts the task server with the tasks file and the photos folder it saves uploads in;
        // tearDown stops it with no delay.
        server = taskServer(new File("stubs/tasks.txt"), folder.newFolder("photos"));
        // An empty expansion path means there is no fallback image, so the preview stays empty
        // until a photo is picked.
        MainActivity.expansionFilePath = "";
        // The saved account gives the upload its id and name, which the server puts at the front
        // of the saved file's name.
        app.getSharedPreferences(MainActivity.USERNAMEID_PREFS, 0).edit()
                .putString(MainActivity.usernameKey, "Jan Kowalski").putString(MainActivity.idKey, "42").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // SendPhotos with UploadPhotoService bound to it, as the host binds a service of the manifest
    private SendPhotos open() {
        UploadPhotoService service = Robolectric.buildService(UploadPhotoService.class).create().get();
        // Robolectric hands this binder to whoever binds that component, so the activity talks to
        // the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadPhotoService.class), service.onBind(null));
        SendPhotos screen = Robolectric.setupActivity(SendPhotos.class);
        // Delivers the queued service connection, so the activity has its service before the test
        // clicks.
        idle();
        return screen;
    }

    private static byte[] jpeg(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black JPEG 30 pixels high; its width lets a test tell which image the preview shows.
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    private static int previewWidth(SendPhotos screen) {
        ImageView preview = screen.findViewById(R.id.send_photos_image_preview);
        // 0 stands for no preview at all.
        return preview.getDrawable() == null ? 0 : ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void galleryPhotoIsPreviewedAndUploadedToTheTaskServer() throws Exception {
        final SendPhotos screen = open();
        // The activity also starts the service, not only binds it, so an upload can outlive the
        // screen.
        assertEquals(UploadPhotoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0, previewWidth(screen));
        // Upload with no photo chosen asks the user to pick one first.
        screen.findViewById(R.id.send_photos_upload_photo_button).performClick();
        assertEquals(screen.getString(R.string.send_photos_select_photo_dialog_title), latestDialogTitle());

        // the gallery holds the photo that the user picks
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "impreza.jpeg");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The gallery's data column gives the file path of the inserted image; the JPEG is written
        // there so the picked Uri points at real bytes.
        Cursor cursor = app.getContentResolver().query(picked, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        byte[] photo = jpeg(40);
        File file = new File(cursor.getString(0));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);
        cursor.close();

        screen.findViewById(R.id.send_photos_select_photo_button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning the picked Uri as a successful ACTION_PICK result shows its preview and sets
        // the chosen status.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(previewWidth(screen) > 0);
        final TextView status = screen.findViewById(R.id.send_photos_status_text);
        assertEquals(screen.getString(R.string.send_photos_status_chosen), status.getText().toString());

        // Without the privacy checkbox ticked, the upload stops at the privacy dialog.
        screen.findViewById(R.id.send_photos_upload_photo_button).performClick();
        assertEquals(screen.getString(R.string.send_photos_privacy_policy_dialog_title), latestDialogTitle());

        screen.findViewById(R.id.send_photos_privacy_checkbox).performClick();
        screen.findViewById(R.id.send_photos_upload_photo_button).performClick();
        assertEquals(screen.getString(R.string.send_photos_status_uploading), status.getText().toString());
        // While the upload runs, picking a new photo is refused with a wait dialog.
        screen.findViewById(R.id.send_photos_select_photo_button).performClick();
        assertEquals(screen.getString(R.string.send_photos_wait_for_upload_dialog_title), latestDialogTitle());

        // The upload runs on a real thread, so the test waits for the sent status instead of
        // idling the looper.
        assertTrue(await(() -> status.getText().toString().equals(screen.getString(R.string.send_photos_status_sent))));
        File[] received = new File(folder.getRoot(), "photos").listFiles();
        assertEquals(1, received.length);
        // The file name starts with the id and the name, with the space turned into an underscore,
        // and the saved bytes must match the JPEG exactly.
        assertTrue(received[0].getName().startsWith("42_Jan_Kowalski_"));
        assertArrayEquals(photo, Files.readAllBytes(received[0].toPath()));

        screen.findViewById(R.id.send_photos_back_to_home_button).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(WhoUsesAppActivity.class.getName(), home.getComponent().getClassName());
        // Clear top drops the screens above the existing home screen and single top reuses it
        // instead of creating another.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    @Test
    public void buttonsTappedBeforeTheServiceIsBoundDoNothing() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadPhotoService.class),
                Robolectric.buildService(UploadPhotoService.class).create().get().onBind(null));
        // Pausing the main looper holds back the service connection, so the screen runs with no
        // service yet.
        shadowOf(Looper.getMainLooper()).pause();
        SendPhotos screen = Robolectric.buildActivity(SendPhotos.class).create().start().resume().get();
        screen.findViewById(R.id.send_photos_select_photo_button).performClick();
        screen.findViewById(R.id.send_photos_upload_photo_button).performClick();
        // Without the service neither button starts anything or shows a dialog.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(latestDialog());
    }

    @Test
    public void withoutAPhotoThePreviewComesFromTheExpansionFile() throws Exception {
        File zip = folder.newFile("main.obb");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Seven entries under upload-imgs, entry n being 10·n pixels wide, so a preview width that
        // is a multiple of 10 from 10 to 70 shows one of them was loaded.
        for (int n = 1; n <= 7; n++) {
            out.putNextEntry(new ZipEntry("upload-imgs/" + n + ".jpeg"));
            out.write(jpeg(10 * n));
        }
        out.close();
        MainActivity.expansionFilePath = zip.getPath();
        int width = previewWidth(open());
        assertTrue("width " + width, width % 10 == 0 && width >= 10 && width <= 70);
    }

    @Test
    public void withoutStorageAccessTheScreenExplainsAndCloses() {
        // The denial overrides the grant made in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SendPhotos screen = open();
        AlertDialog denied = latestDialog();
        assertEquals(screen.getString(R.string.send_photos_access_denied_dialog_title), latestDialogTitle());
        // Confirming the explanation closes the screen.
        click(denied, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }
}
