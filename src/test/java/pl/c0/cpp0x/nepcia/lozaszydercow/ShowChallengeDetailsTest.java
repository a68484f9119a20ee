/*
 * Feeds ShowChallengeDetails a small task database written to its private dbfile, then checks
 * which challenges it draws and how it fills the screen. After a version line, each line holds
 * difficulty, category, title, description and a link or nil. setUp clears the static tasks and
 * picks category bar with difficulty 0. The later tests cover the camera button, the offer to send
 * the new photo, and the explanation shown when storage access is missing.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.c0.cpp0x.nepcia.lozaszydercow.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class ShowChallengeDetailsTest {
    private static final String LINK = "https://www.youtube.com/results?search_query=taniec";

    @Before
    public void setUp() throws Exception {
        // Cleared so that no test starts with tasks left over from an earlier one.
        ShowChallengeDetails.tasksArray = null;
        ShowChallengeDetails.category = ChooseScoffCategory.bar;
        ShowChallengeDetails.difficulty = 0;
        // For bar and difficulty 0, three lines match: category 1, category 0 and 124. The hard
        // line and the category 2 line don't match, as the draws below expect.
        RuntimeEnvironment.getApplication().openFileOutput("dbfile", Context.MODE_PRIVATE).write(String.join("\n",
                "v2",
                "easy|1|Wybór|Zrób {to;tamto}\\ndalej|nil",
                "hard|1|Trudne|opis|nil",
                "easy|2|Plener|opis|nil",
                "easy|0|Wszędzie|opis|" + LINK,
                "easy|124|Kilka miejsc|opis|nil").getBytes("UTF-8"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawsEachMatchingChallengeOnceAndFillsItIn() {
        Set<String> titles = new HashSet<String>();
        // Three draws give three different titles, so no challenge repeats within these three
        // draws.
        for (int draw = 0; draw < 3; draw++) {
            ShowChallengeDetails screen = Robolectric.setupActivity(ShowChallengeDetails.class);
            String title = text(screen, R.id.challenge_details_title_text);
            titles.add(title);
            View youtube = screen.findViewById(R.id.challenge_youtube_button);
            if (title.equals("Wybór")) {
                String desc = text(screen, R.id.challenge_details_description_text);
                // The braces hold choices split by semicolons, one of which is kept, and the
                // escaped \n written to the file becomes a real line break.
                assertTrue(desc, desc.equals("Zrób to\ndalej") || desc.equals("Zrób tamto\ndalej"));
                // A nil link hides the YouTube button; a real link shows it, and the button opens
                // that link.
                assertEquals(View.INVISIBLE, youtube.getVisibility());
            } else if (title.equals("Wszędzie")) {
                assertEquals(View.VISIBLE, youtube.getVisibility());
                youtube.performClick();
                assertEquals(LINK, shadowOf(screen).getNextStartedActivity().getDataString());
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("Wybór", "Wszędzie", "Kilka miejsc")), titles);
    }

    @Test
    public void withNoMatchingChallengeItSaysNoneWasFound() {
        // Difficulty 1 matches none of the lines written in setUp, not even the hard one, so the
        // not-found texts appear.
        ShowChallengeDetails.difficulty = 1;
        ShowChallengeDetails screen = Robolectric.setupActivity(ShowChallengeDetails.class);
        assertEquals(screen.getString(R.string.challenge_details_notfound_title), text(screen, R.id.challenge_details_title_text));
        assertEquals(screen.getString(R.string.challenge_details_notfound_desc), text(screen, R.id.challenge_details_description_text));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.challenge_youtube_button).getVisibility());
    }

    @Test
    public void photoFromTheCameraIsOfferedForSending() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShowChallengeDetails screen = Robolectric.setupActivity(ShowChallengeDetails.class);
        screen.findViewById(R.id.challenge_camera_button).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera is opened for a result, so the screen can look for a new photo when the
        // camera returns.
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());

        // No new image has reached the gallery since the camera opened, so no offer appears.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertNull(latestDialog());

        // the camera app stores the photo in the gallery
        screen.findViewById(R.id.challenge_camera_button).performClick();
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "1.jpeg");
        screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // Now the gallery holds a new image, and the result brings up the offer to send it.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        AlertDialog offer = latestDialog();
        assertEquals(screen.getString(R.string.challenge_details_sent_photos_title), latestDialogTitle());
        // The neutral button shows the reasons for sending; the offer's positive button opens
        // SendPhotos, and so does the menu item.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(screen.getString(R.string.challenge_details_why_sent_photos_header), latestDialogTitle());
        click(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SendPhotos.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.challenge_details_menu_send_photos_item));
        assertEquals(SendPhotos.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStorageIsExplainedBeforeTheCameraAndNoSendingIsOffered() {
        ShowChallengeDetails screen = Robolectric.setupActivity(ShowChallengeDetails.class);
        // Storage is not granted here, and the rationale flag makes the camera button explain that
        // first instead of starting the camera.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        screen.findViewById(R.id.challenge_camera_button).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(screen.getString(R.string.challenge_details_dialog_denied_title), latestDialogTitle());
        AlertDialog denied = latestDialog();
        // Confirming the explanation still opens the camera, but without storage access its result
        // offers nothing, so the latest dialog stays the same.
        click(denied, AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(denied, latestDialog());
    }
}
