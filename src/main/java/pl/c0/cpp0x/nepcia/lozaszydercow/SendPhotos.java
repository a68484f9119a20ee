/*
 * Lets the user pick a gallery photo, previews it and hands it to UploadPhotoService for upload,
 * which also needs the privacy checkbox ticked. The service is started in onCreate so it can
 * outlive the binding. It is bound in onStart and unbound in onStop, while stopForPhotoChoose
 * keeps the binding alive across the trip to the photo picker. Once bound, the connection callback
 * hands this activity to the service as activityCaller, tells the service to resume and redraws
 * the preview. A chosen photo is read from its file path and downsampled by getThumbnail; with no
 * choice, a random sample from the expansion archive is shown.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class SendPhotos extends AppCompatActivity implements View.OnClickListener {
    private TextView statusText;
    private ImageView imageView;
    private CheckBox privacyCheckBox;
    /**
     * Set once binding completes; the click handlers treat null as not bound yet and ignore the
     * tap.
     */
    private UploadPhotoService uploadService = null;

    // flag to indicate that activity switched because of image choosing
    // so onStop should not unbind service and also onStart must not bind it again
    private boolean stopForPhotoChoose = false;
    /**
     * Guards onStop so unbindService runs only for a live binding; onServiceConnected sets it, and
     * both onStop and onServiceDisconnected clear it.
     */
    private boolean serviceBound = false;
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get UploadPhotoService instance
            UploadPhotoService.LocalBinder binder = (UploadPhotoService.LocalBinder) service;
            uploadService = binder.getService();
            serviceBound = true;
            // The service gets a reference to this activity here; onStop sets it back to null
            // before unbinding, except when the stop is only for the photo picker.
            uploadService.activityCaller = SendPhotos.this;
            uploadService.onActivityResume();
            // The preview needs the image path held by the service, so it can only be drawn once
            // binding is done, e.g. when the screen comes back with a photo already chosen.
            updatePreview();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this only when the service's process is lost, not after
            // unbindService; uploadService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * text_id must be a string resource id; an unknown id makes getString throw
     * Resources.NotFoundException.
     */
    public void onStatusTextChange(int text_id) {
        statusText.setText(getResources().getString(text_id));
    }

    /**
     * The result fits inside imgvw by imgvh, keeps the aspect ratio and touches the box on one
     * side. One stream is decoded twice: first for bounds only, then for pixels at a power-of-two
     * sample size. A final exact scale follows.
     */
    public static Bitmap getThumbnail(InputStream is, int imgvw, int imgvh) throws IOException {
        // read the size first, then decode halved as long as the image stays larger than the view
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        is = new BufferedInputStream(is);
        // The unlimited mark lets reset rewind after the bounds pass, however much it read; the
        // buffer grows to hold those bytes.
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, null, opts);
        is.reset();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Example: a 4000x3000 photo into a 500x400 view. Sample 1 tests 2000>500 and 1500>400, so
        // it becomes 2. Sample 2 tests 1000>500 and 750>400, so it becomes 4. Sample 4 tests
        // 500>500, which fails, so the image decodes at about 1000x750. Both sides must stay
        // larger, so the decoded bitmap is never smaller than the view.
        while (opts.outWidth / (opts.inSampleSize * 2) > imgvw && opts.outHeight / (opts.inSampleSize * 2) > imgvh) {
            opts.inSampleSize *= 2;
        }
        Bitmap img = BitmapFactory.decodeStream(is, null, opts);
        int w, h;
        float ratio, imgr, viewr;
        w = img.getWidth();
        h = img.getHeight();
        imgr = (float) w / (float) h;
        viewr = (float) imgvw / (float) imgvh;

        // A picture that is wider than the view in proportion is fitted by width, and a taller one
        // by height. For 1000x750 into 500x400, 1.33 >= 1.25, so the ratio is 0.5 and the result
        // is 500x375.
        if (imgr >= viewr) {
            ratio = (float) imgvw / (float) w;
        } else {
            ratio = (float) imgvh / (float) h;
        }
        // The casts truncate, so a side may come out one pixel short of the view.
        w = (int) ((float) w * ratio);
        h = (int) ((float) h * ratio);

        // With filter set to false, scaling uses nearest neighbour, which is faster but coarser
        // than filtered scaling.
        return Bitmap.createScaledBitmap(img, w, h, false);
    }

    /**
     * Reads the image path from uploadService, so it may only run after binding. It picks one of
     * three cases: the chosen photo with a 1.2 s fade, rotate and zoom-in; a random sample from
     * the expansion archive; or an empty view.
     */
    private void updatePreview() {
        Uri uri = uploadService.getImagePath();
        if (uri != null) {
            // We have selected an image
            AnimationSet set = new AnimationSet(true);

            // animation to set on image
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            RotateAnimation rotateAnimation = new RotateAnimation(45.0f, 0.0f, 0.5f, 0.5f);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            alphaAnimation.setDuration(1200);
            rotateAnimation.setDuration(1200);
            scaleAnimation.setDuration(1200);

            set.addAnimation(alphaAnimation);
            set.addAnimation(rotateAnimation);
            set.addAnimation(scaleAnimation);
            // fillAfter keeps the last frame, fully opaque, upright and full size, once the 1200
            // ms run ends.
            set.setFillAfter(true);
            // open image via file from uri to prevent OOM
            try {
                // getPath works because the service holds a file path wrapped in a Uri, as
                // onActivityResult stores it, rather than a content uri.
                InputStream is = new FileInputStream(uri.getPath());
                try {
                    // The thumbnail is sized to the view's current pixel size, so only a small
                    // bitmap stays in memory.
                    imageView.setImageBitmap(getThumbnail(is, imageView.getWidth(), imageView.getHeight()));
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                // the file could not be read, so the view opens the uri as a backup
                imageView.setImageURI(uri);
            }
            imageView.startAnimation(set);
        } else if (!MainActivity.expansionFilePath.equals("")) {
            // No image, but there are expansion files
            try {
                // The sample fades up only to 0.8 opacity, after a 200 ms delay, and stays there.
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.8f);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(200);
                alphaAnimation.setFillAfter(true);

                ZipResourceFile expansionFile = new ZipResourceFile(MainActivity.expansionFilePath);
                // nextInt(expansionfiles) gives 0 to 6 and the +1 shifts it, so one of
                // upload-imgs/1.jpeg to upload-imgs/7.jpeg is chosen.
                InputStream stream = expansionFile.getInputStream("upload-imgs/" + Integer.toString(new Random().nextInt(expansionfiles) + 1) + ".jpeg");
                imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
                if (stream != null) stream.close();
                imageView.startAnimation(alphaAnimation);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // default action, just clear the picture view
            imageView.setImageDrawable(null);
        }
    }

    // if number of files change, also change it here
    private static final int expansionfiles = 7;

    /**
     * Starting the service before binding keeps it alive after unbinding, so an upload can go on
     * while this screen is gone; onStop stops it only when it reports itself closable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photos);
        privacyCheckBox = (CheckBox) findViewById(R.id.send_photos_privacy_checkbox);

        // allow links to be click'able
        privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.send_photos_select_photo_button).setOnClickListener(this);
        findViewById(R.id.send_photos_upload_photo_button).setOnClickListener(this);
        findViewById(R.id.send_photos_back_to_home_button).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.send_photos_image_preview);
        statusText = (TextView) findViewById(R.id.send_photos_status_text);

        // start service
        startService(new Intent(this, UploadPhotoService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // if no intent for selecting image was called, bind to service
        if(!stopForPhotoChoose) {
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // mConnection.
            bindService(new Intent(this, UploadPhotoService.class), mConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Back from the picker, the earlier binding still exists, so the flag is only consumed
            // here.
            stopForPhotoChoose = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // if activity stops not because selecting image, unbind service
        if(!stopForPhotoChoose && serviceBound) {
            // Closability is asked before unbinding, while uploadService is still connected.
            boolean closeService = false;
            if(uploadService.serviceClosable()) {
                closeService = true;
            }
            uploadService.activityCaller = null;
            unbindService(mConnection);
            serviceBound = false;

            if(closeService) {
                // if completed, don't store service in memory
                stopService(new Intent(this, UploadPhotoService.class));
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume but only checks the permission and does not ask for it; without it,
        // a dialog that cannot be cancelled ends the activity, since previews and uploads read
        // files from storage.
        super.onResume();

        // Ensure application has permission to read device storage
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this).setTitle(R.string.send_photos_access_denied_dialog_title)
                        .setMessage(R.string.send_photos_access_denied_dialog_text)
                        .setCancelable(false).setPositiveButton(R.string.answer_understand, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // user cannot use without this permission, so activity is finished
                        finish();
                    }
                }).create().show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.send_photos_select_photo_button: {
                if(uploadService == null) break; // the service is not bound yet
                if(uploadService.canChange()) {
                    // Set before leaving so the stop caused by the picker keeps the binding, and
                    // onStart does not bind a second time.
                    stopForPhotoChoose = true;
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    // The pick result comes back to onActivityResult under this request code.
                    startActivityForResult(photoPickerIntent, PICK_IMAGES_ACTIVITY_REQUEST_CODE);
                } else {
                    // When canChange is false the service will not take a new image now, so the
                    // user is asked to wait.
                    displayWaitForUploadComplete();
                }
                break;
            }
            case R.id.send_photos_back_to_home_button: {
                Intent intent = new Intent(this, WhoUsesAppActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings back an existing WhoUsesAppActivity
                // from the back stack and closes the activities above it, instead of stacking a
                // new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case R.id.send_photos_upload_photo_button: {
                if(uploadService == null) break; // the service is not bound yet
                // Checks run in order: an image must be chosen, then the privacy box ticked; only
                // then does the service upload.
                if(uploadService.getImagePath() == null) {
                    displaySelectImageDialog();
                } else if(!privacyCheckBox.isChecked()) {
                    displayPrivacyDialog();
                } else {
                    uploadService.uploadPhoto();
                }
                break;
            }
        }
    }

    private static final int PICK_IMAGES_ACTIVITY_REQUEST_CODE = 500;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PICK_IMAGES_ACTIVITY_REQUEST_CODE: {
                // A cancelled pick usually gives no intent, which leaves the earlier selection in
                // place.
                if (intent == null) {
                    break;
                }

                // retrieve image path from external storage
                String[] proj = { MediaStore.MediaColumns.DATA };

                CursorLoader loader = new CursorLoader(this, intent.getData(), proj, null, null, null);
                // Calling loadInBackground directly runs the query at once on this thread.
                Cursor cursor = loader.loadInBackground();
                // DATA holds the file path, which is wrapped in a Uri so updatePreview can open it
                // with FileInputStream.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();

                uploadService.onImageSelected(Uri.parse(cursor.getString(column_index)));
                cursor.close();

                // The binding from before the picker was kept, so onServiceConnected will not run
                // again to redraw the preview.
                updatePreview();

                break;
            }
            default:
                break;
        }
    }

    /**
     * Shown when the privacy box is unticked; the null listener just closes the dialog.
     */
    private void displayPrivacyDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.send_photos_privacy_policy_dialog_title)
                .setMessage(R.string.send_photos_privacy_policy_dialog_text)
                .setPositiveButton(R.string.answer_understand, null)
                .create()
                .show();
    }

    /**
     * Shown when upload is tapped before any image is chosen.
     */
    private void displaySelectImageDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.send_photos_select_photo_dialog_title)
                .setMessage(R.string.send_photos_select_photo_dialog_text)
                .setPositiveButton(R.string.answer_understand, null)
                .create()
                .show();
    }

    /**
     * Shown when the service refuses a new image through canChange.
     */
    private void displayWaitForUploadComplete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.send_photos_wait_for_upload_dialog_title)
                .setMessage(R.string.send_photos_wait_for_upload_dialog_text)
                .setPositiveButton(R.string.answer_understand, null)
                .create()
                .show();
    }
}
