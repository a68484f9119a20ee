/*
 * Shows one random challenge whose difficulty and category match the static difficulty and
 * category fields, with a video link and a camera shortcut. The first creation reads the private
 * file dbfile into the static tasksArray. Every creation filters those lines through properTask
 * and picks from the matches with a shuffled index list kept in static fields, so no position
 * repeats within one pass. The camera button counts MediaStore images before launching the camera,
 * and onActivityResult counts again; a rise offers to send photos through SendPhotos. Storage-read
 * permission is tracked in permission_state, which loadCursor refreshes and
 * onRequestPermissionsResult updates.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShowChallengeDetails extends AppCompatActivity implements View.OnClickListener {

    /**
     * One parsed task line: its title, description (possibly with choices in braces) and link,
     * where "nil" means no link.
     */
    private class taskData {
        public String title;
        public String desc;
        public String link;
    }

    /**
     * Only lines whose difficulty word maps to this value through getDifficulty are shown, so it
     * must be 0, 1 or 2 for any task to match.
     */
    public static int difficulty;
    /**
     * Compared as text against each line's place field in correctPlace.
     */
    public static int category;
    // context player count - not used now
    public static int players;

    /**
     * Raw dbfile lines after the version header; null until the first onCreate loads them, then
     * kept across instances of this activity.
     */
    static ArrayList<String> tasksArray = null;
    /**
     * Number of lines loaded, which is also the length of every shuffled pass.
     */
    static int maxindex;
    /**
     * Next position to read in indexlist; when it equals maxindex, a new shuffle is due.
     */
    static int lastindex;

    /**
     * A random permutation of 0 to maxindex-1, consumed from position lastindex.
     */
    static ArrayList<Integer> indexlist = new ArrayList<Integer>();
    static Random random = new Random();

    /**
     * Set from the chosen task's link; null when no task matched.
     */
    private String youtubeUri;
    /**
     * Number of MediaStore images before the camera launched, or -1 when they could not be
     * counted.
     */
    private int image_count_before_intent;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_RES = 177;
    private enum Permission_state { GRANTED, WAITING, DENIED };
    /**
     * Stays null until loadCursor runs; the camera button calls loadCursor before its switch, so
     * the switch never sees null.
     */
    Permission_state permission_state = null;

    /**
     * An unknown word gives -1, which drops the line while difficulty is 0 to 2.
     */
    private int getDifficulty(String com) {
        switch(com) {
            case "easy": return 0;
            case "medium": return 1;
            case "hard": return 2;
            default: return -1;
        }
    }

    // place "0" fits every category
    private boolean correctPlace(String place) {
        // A substring test, so category 3 matches a place field of "13" as well as "2,3".
        return place.equals("0") || place.contains(Integer.toString(category));
    }

    /**
     * Expects "difficulty|place|title|description|link". For "easy|0|Title|Desc|nil" with
     * difficulty 0, this yields title "Title", description "Desc" and link "nil". It returns null
     * on a difficulty or place mismatch, and also when a separator is missing: indexOf then gives
     * -1, substring(0, -1) throws, and the line is logged.
     */
    private taskData properTask(String src) {
        taskData t = new ShowChallengeDetails.taskData();

        // keep the original line for the error log
        String fulltask = src;

        try {
            // parse the string
            if(getDifficulty(src.substring(0, src.indexOf("|"))) != difficulty) {
                return null;
            }
            // Everything after the fourth separator becomes the link, so further "|" characters
            // stay inside it.
            src = src.substring(src.indexOf("|") + 1); //  remove difficulty section from the line
            if(!correctPlace(src.substring(0, src.indexOf("|")))) {
                return null;
            }
            src = src.substring(src.indexOf("|") + 1); //  remove place section from the line
            // now retrieve title
            t.title = src.substring(0, src.indexOf("|"));
            src = src.substring(src.indexOf("|") + 1); //  remove the title from string
            // retrieve description
            t.desc = src.substring(0, src.indexOf("|"));
            src = src.substring(src.indexOf("|") + 1); //  remove the desc from string
            // retrieve link to youtube
            t.link = src;
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(getResources().getString(R.string.app_name), "Error in task: " + fulltask);
            return null;
        }

        return t;
    }

    /**
     * Only the first {...} group is handled; it is split on ";" and one part is kept at random.
     * "Do {5;10} pushups" becomes "Do 5 pushups" or "Do 10 pushups"; a group without ";" keeps its
     * single value.
     */
    private String combinedDescription(String in) {
        if(in.contains("{") && in.contains("}")) {
            ArrayList<String> dlist = new ArrayList<String>();
            String values = in.substring(in.indexOf("{") + 1, in.indexOf("}"));
            String before = in.substring(0, in.indexOf("{"));
            String after = in.substring(in.indexOf("}") + 1);
            while(values.contains(";")) {
                dlist.add(values.substring(0, values.indexOf(";")));
                values = values.substring(values.indexOf(";") + 1);
            }
            dlist.add(values);
            in = before + dlist.get(new Random().nextInt(dlist.size())) + after;
        }
        // Turns the two characters backslash and n from the file into real line breaks.
        return in.replace("\\n", "\n");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_challenge_details);
        Button youtubeButton = (Button) findViewById(R.id.challenge_youtube_button);
        Button cameraButton = (Button) findViewById(R.id.challenge_camera_button);

        youtubeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        // if there is no task retrieved from DBfile, do it now
        if(tasksArray == null) {
            // A read error leaves this list empty rather than null, so loading is not retried and
            // the not-found text is shown. After a successful read, lastindex is set to maxindex,
            // which forces a fresh shuffle on the first pick.
            tasksArray = new ArrayList<String>();
            maxindex = 0;

            try {
                InputStream in = openFileInput("dbfile");
                // prepare the file to get the version from the head
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                // The first line is the version header that SplashScreen.getLocalVersion parses.
                br.readLine(); // drop version
                String tmpline;
                while ((tmpline = br.readLine()) != null) {
                    // add it to table and set upper boundary
                    tasksArray.add(tmpline);
                    maxindex++;
                }

                // close the stream
                in.close();
                // set the db read status to last possible
                lastindex = maxindex;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Rebuilt on every creation, so a changed difficulty or category takes effect the next
        // time the activity opens.
        ArrayList<taskData> taskList = new ArrayList<taskData>();
        // all strings from db file go now to arraylist of taskdata if satisfies the conditions
        for(String tmp: tasksArray) {
            taskData x = properTask(tmp);
            if(x != null) {
                taskList.add(x);
            }
        }

        TextView title = (TextView) findViewById(R.id.challenge_details_title_text);
        TextView desc = (TextView) findViewById(R.id.challenge_details_description_text);
        if(taskList.size() > 0) {
            // load data from arraylist properly
            int rand;
            // Walks the shuffled positions and reshuffles when a pass runs out, until a position
            // falls inside taskList. Positions cover all maxindex lines but only the first
            // taskList.size() are valid; with 10 lines and 3 matches, positions 3 to 9 are
            // skipped. Each pass contains 0 and taskList is not empty, so the loop ends within the
            // rest of one pass plus one full pass.
            do {

                if(lastindex == maxindex) {
                    lastindex = 0;
                    // ordered sequence
                    List<Integer> l = new ArrayList<Integer>(maxindex);
                    for(int i=0; i<maxindex; i++) {
                        l.add(i);
                    }
                    // shuffle the indexes
                    indexlist.clear();
                    // Draws one remaining entry uniformly and removes it, giving a uniform random
                    // permutation.
                    for(int l_size=l.size(); l_size > 0; l_size--) {
                        rand = random.nextInt(l_size);
                        indexlist.add(l.get(rand));
                        l.remove(rand);
                    }
                }
                // lastindex is static, so the next opening continues the same pass.
                rand = indexlist.get(lastindex);
                lastindex++;
            } while(rand >= taskList.size());
            taskData t = taskList.get(rand);
            title.setText(t.title);
            desc.setText(combinedDescription(t.desc));
            youtubeUri = t.link;
            // INVISIBLE hides the button but keeps its layout space.
            if(youtubeUri.equals("nil")) {
                youtubeButton.setVisibility(View.INVISIBLE);
            } else {
                youtubeButton.setVisibility(View.VISIBLE);
            }
        } else {
            title.setText(getResources().getString(R.string.challenge_details_notfound_title));
            desc.setText(getResources().getString(R.string.challenge_details_notfound_desc));
            youtubeUri = null;
            youtubeButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.challenge_youtube_button: {
                // ACTION_VIEW opens whichever installed app handles the link.
                Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUri));
                startActivity(youtube);
                break;
            }
            case R.id.challenge_camera_button: {
                // get image count before intent
                Cursor cursor = loadCursor();
                // loadCursor also refreshes permission_state and may show the system permission
                // prompt; its cursor serves only for the count.
                if(cursor != null) {
                    image_count_before_intent = cursor.getCount();
                    cursor.close();
                } else {
                    // -1 makes any later count larger, so a successful capture still offers
                    // sending.
                    image_count_before_intent = -1;
                }
                // WAITING has no case, so nothing happens until the prompt is answered and the
                // button is tapped again.
                switch(permission_state) {
                    case GRANTED:
                        runCameraIntent();
                        break;
                    case DENIED:
                        // Without read access the camera still opens after the explanation, but
                        // onActivityResult will not offer to send photos while the state is
                        // DENIED.
                        new AlertDialog.Builder(this).setTitle(R.string.challenge_details_dialog_denied_title).setMessage(R.string.challenge_details_dialog_denied_text)
                                .setPositiveButton(R.string.answer_understand, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        runCameraIntent();
                                    }
                                }).setCancelable(true).create().show();
                        break;
                }
                break;
            }
        }
    }

    private void runCameraIntent() {
        // camera
        Intent camera =  new Intent("android.media.action.STILL_IMAGE_CAMERA");
        // The camera result carries no photo here; new pictures are detected by counting
        // MediaStore images instead.
        this.startActivityForResult(camera, CAPTURE_IMAGES_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_challenge_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.challenge_details_menu_send_photos_item) {
            startActivity(new Intent(this, SendPhotos.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static final int CAPTURE_IMAGES_ACTIVITY_REQUEST_CODE = 200;

    /**
     * Yes opens SendPhotos, No just closes, and the neutral button explains why photos are wanted
     * without closing the dialog.
     */
    private void displayPostDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.challenge_details_sent_photos_title);
        builder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // send photos here

                Intent intent = new Intent(ShowChallengeDetails.this, SendPhotos.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.answer_no, null);
        builder.setNeutralButton(R.string.challenge_details_sent_photos_why, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The listener goes on after show because getButton returns null earlier; replacing the
        // button's listener also stops it from closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder miniBuilder = new AlertDialog.Builder(ShowChallengeDetails.this);
                miniBuilder.setTitle(R.string.challenge_details_why_sent_photos_header).setMessage(R.string.challenge_details_why_sent_photos_description);
                miniBuilder.setPositiveButton(R.string.answer_understand, null);
                miniBuilder.create().show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case CAPTURE_IMAGES_ACTIVITY_REQUEST_CODE:
                // RESULT_CANCELED falls through to the count check, so photos taken before leaving
                // the camera still trigger the offer; any other failure shows a toast, is logged
                // and stops here.
                if (resultCode != Activity.RESULT_OK) {
                    // a cancelled capture is not logged, only real errors are reported
                    if(resultCode != Activity.RESULT_CANCELED) {
                        Toast.makeText(this, R.string.challenge_details_camera_error, Toast.LENGTH_LONG).show();

                        Log.e(getPackageName(), getResources().getString(R.string.challenge_details_camera_error) + " " + (data == null ? null : data.getData()));
                        break;
                    }
                }
                // check whether new photos were taken
                Cursor cursor = loadCursor();
                int diff;
                if(cursor != null) {
                    // E.g. 10 images before and 12 now gives 2, so the dialog is offered.
                    diff = cursor.getCount() - image_count_before_intent;
                    cursor.close();
                } else {
                    // With no cursor the images cannot be counted, so a new photo is assumed; the
                    // DENIED check below still blocks the offer.
                    diff = 1;
                }
                if(diff > 0 && permission_state != Permission_state.DENIED) {
                    displayPostDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Below API 23 the permission is granted at install time. From 23 on, if the user refused
     * before, the state is DENIED without asking again. Otherwise it requests the permission and
     * returns WAITING, and the answer arrives in onRequestPermissionsResult.
     */
    private Permission_state getReadPermission() {

        Permission_state result;

        // Ensure application has permission to read device storage
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                boolean shouldrationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (shouldrationale)
                {
                    // user refused before, the storage access has to be explained
                    result = Permission_state.DENIED;
                }
                else
                {
                    // After a refusal with "don't ask again", the rationale check is false too,
                    // and the system denies at once through onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_RES);
                    result = Permission_state.WAITING;
                }
            } else {
                result = Permission_state.GRANTED;
            }
        } else {
            result = Permission_state.GRANTED;
        }

        return result;
    }

    /**
     * Returns null unless the permission is GRANTED; callers use only the row count, and each
     * caller closes the cursor.
     */
    public Cursor loadCursor() {
        Cursor result = null;
        permission_state = getReadPermission();
        if(permission_state == Permission_state.GRANTED) {
            String[] CONTENT_PROJECTION = new String[] {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID };
            // The query lists all external images ordered by DATE_ADDED; query can itself return
            // null, which callers handle like a missing permission.
            result = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    CONTENT_PROJECTION,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RES:
                // Empty results mean the prompt was interrupted, which is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permission_state = Permission_state.GRANTED;
                } else {
                    permission_state = Permission_state.DENIED;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
