/*
 * Main screen that gates the game behind a Facebook login and prepares shared state for later
 * screens. The SDK's session changes reach onSessionStateChange through SessionStatusCallback. It
 * shows the next button only when a username is cached; otherwise it calls updateUsername, which
 * calls back into it once the name is stored. onCreate resolves the expansion file path into the
 * static expansionFilePath and may show the rating prompt, while onResume takes the active session
 * and blocks the screen when SplashScreen.dbversion is 0. The overridden lifecycle callbacks all
 * forward to UiLifecycleHelper.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;

import java.io.File;
import java.util.Collections;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set from Session.getActiveSession in each onResume; while it is null, login clicks do
	 * nothing.
	 */
	private Session session;
	private boolean loggedIn=false;
	private ProgressBar waitingBar;
	private static Toast mToast;
	public static final String USERNAMEID_PREFS = "usernameIDPref";
	public static final String usernameKey = "usernameKey";
	public static final String idKey       = "idKey";
	private static final String ExpansionVersion = "10";
	public static final String RATEME_PREFS = "rateMePref";
	public static final String dateKey = "dateIKey";
	public static final String ignoreKey = "ignoreKey";
	public static final String runCountKey = "runcountKey";
	private Button fbLoginButton;
	private Button nextBtn;
	/**
	 * Holds the full path computed in onCreate, or stays empty when external storage is not
	 * mounted or the expansion file is missing; public and static, so it is readable without an
	 * instance.
	 */
	public static String expansionFilePath="";
	private UiLifecycleHelper uiHelper;
	/**
	 * Receives session state changes both through UiLifecycleHelper and from the open requests
	 * made in onClickLogin.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Cancels the toast still showing, so a new message replaces it at once instead of queuing
	 * behind it.
	 */
	private void sToast(String text,int duration){
		if (mToast!=null)mToast.cancel();
		mToast = Toast.makeText(this, text, duration);
		mToast.show();
	}
	public boolean isLoggedIn() {
	    return session.isOpened();
	}
	/**
	 * Fetches /me and caches name and id, then evaluates the current session state again. On an
	 * empty result, e.g. offline, both keys are removed and the waiting stops, so no new fetch starts.
	 */
	private void updateUsername(){
		Request request = new Request(session, "/me", 
				   null, HttpMethod.GET, 
		    new Request.Callback() {
				public void onCompleted(Response response) {
					GraphObject user = response.getGraphObject();
					SharedPreferences.Editor uidsettings = getSharedPreferences(USERNAMEID_PREFS, 0).edit();
					if (user!=null){
						uidsettings.putString(usernameKey, user.getProperty("name").toString());
						uidsettings.putString(idKey, user.getProperty("id").toString());
					}else{
						uidsettings.remove(usernameKey);
						uidsettings.remove(idKey);
						waitingBar.setVisibility(View.INVISIBLE);
					}
					// apply updates the in-memory preferences immediately, so the
					// onSessionStateChange call below finds the name via contains and takes the
					// logged-in branch instead of fetching again.
					uidsettings.apply();
					if (user!=null) onSessionStateChange(session.getState());
				}
		    });
		  request.executeAsync();
	}
	/**
	 * Brings the UI in line with the session. When the session is open, the button switches to
	 * logout and loggedIn is set; with a cached name the next button appears, and without one the
	 * waiting bar shows and updateUsername runs. Any other state hides the next button and clears
	 * loggedIn.
	 */
	private void onSessionStateChange(SessionState state) {
		if (state.isOpened()) {
			SharedPreferences uidsettings = getSharedPreferences(USERNAMEID_PREFS, 0);
			fbLoginButton.setText(R.string.main_activity_facebook_logout_button_text);
			loggedIn = 	true;
			if (uidsettings.contains(usernameKey)){
				nextBtn.setVisibility(View.VISIBLE);
				waitingBar.setVisibility(View.INVISIBLE);
				sToast(getResources().getString(R.string.main_activity_logged_as)+uidsettings.getString(usernameKey, ""), Toast.LENGTH_SHORT);
			}
			else {
				nextBtn.setVisibility(View.INVISIBLE);
				waitingBar.setVisibility(View.VISIBLE);
				sToast(getResources().getString(R.string.main_activity_updating_username), Toast.LENGTH_LONG);
				updateUsername();
			}
	    } else {
	    	sToast(getResources().getString(R.string.main_activity_not_logged_in), Toast.LENGTH_SHORT);
	    	nextBtn.setVisibility(View.INVISIBLE);
	    	fbLoginButton.setText(R.string.main_activity_facebook_login_button_text);
	    	loggedIn = 	false;
	    }
	}
	/**
	 * Decides whether to show the rating prompt, counting launches in RATEME_PREFS. The first call
	 * only records the time in seconds. Later calls, unless ignoreKey is set, bump the count and
	 * show the dialog once the count read before bumping reaches 5 or the time limit passes. With
	 * no time limit hit, the count reads 1 on the second call, so the dialog first appears on the
	 * sixth onCreate.
	 */
	@SuppressWarnings("deprecation")
	private void rateMe ()
	{
		
		final SharedPreferences sp = getSharedPreferences(RATEME_PREFS, 0);
		if (!sp.contains(dateKey))
		{
			SharedPreferences.Editor editor = sp.edit(); 
			// Seconds since the epoch truncated to int, the same unit the elapsed-time check
			// subtracts.
			int epochTime = (int) (System.currentTimeMillis()/1000);
			editor.putInt(dateKey, epochTime);
			editor.apply();
		}
		else if (!sp.getBoolean(ignoreKey, false))
		{
			final int ACTUALtime = (int) (System.currentTimeMillis()/1000);
			final int RUNtimes = sp.getInt(runCountKey, 1);
			final int LASTtime = sp.getInt(dateKey, 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(runCountKey, RUNtimes+1);
			editor.apply();
			if (RUNtimes >= 5 || ACTUALtime - LASTtime >= 432000)///5 days in seconds
			{
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.main_activity_rateme_dialog_title);
		        builder.setMessage(R.string.main_activity_rateme_dialog_text);
	            builder.setPositiveButton(R.string.main_activity_rateme_dialog_rate_button_text, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	final String appPackageName = getPackageName();
	            		try {
	            			// Tries the store app first; if no activity handles the market scheme,
	            			// opens the store web page for the same package.
	            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	            		} catch (ActivityNotFoundException anfe) {
	            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	            		}
						// Set after the store opens, so the prompt does not return even if the
						// user never rates.
						SharedPreferences.Editor editor = sp.edit();
			            editor.putBoolean(ignoreKey,true);
			            editor.apply();
	                }
	            });
	            builder.setNegativeButton(R.string.main_activity_rateme_dialog_ignore_button_text, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = sp.edit();
			            editor.putBoolean(ignoreKey,true);
			            editor.apply();
	                }
	            });
	            builder.setNeutralButton(R.string.main_activity_rateme_dialog_later_button_text, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
						// Restarts both conditions: the time baseline moves to now and the count
						// resets to 1, so the next prompt needs five more launches or the full
						// interval again.
						SharedPreferences.Editor editor = sp.edit();
						int epochTime = (int) (System.currentTimeMillis()/1000);
						editor.putInt(dateKey, epochTime);
						editor.putInt(runCountKey, 1);
			            editor.apply();
	                }
	            });
	            // With no cancel path the user must pick one of the three buttons, and each one
	            // updates the stored state.
	            builder.setCancelable(false);
	            builder.create().show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		nextBtn=(Button)findViewById(R.id.main_activity_next_button);
		nextBtn.setOnClickListener(this);
		fbLoginButton=(Button)findViewById(R.id.main_activity_facebook_login_button);
		fbLoginButton.setOnClickListener(this);
		waitingBar=(ProgressBar)findViewById(R.id.main_activity_waiting_for_FB_Progress);
		findViewById(R.id.main_activity_info_button).setOnClickListener(this);
		// Runs at every creation; with no mounted storage or no expansion file, an error dialog
		// shows and the path stays empty.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.error)).setMessage(getResources().getString(R.string.main_activity_sdcard_not_mounted)).create().show();
			expansionFilePath="";
			}
			else
			{
				// For package p this gives <external storage>/Android/obb/p/main.10.p.obb, the
				// naming form for a main expansion file of version 10.
				expansionFilePath=Environment.getExternalStorageDirectory()+"/Android/obb/"+getPackageName()+"/main."+ExpansionVersion+"."+getPackageName()+".obb";
				File expf = new File (expansionFilePath);
				if (!expf.exists())
				{
					new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.error)).setMessage(getResources().getString(R.string.main_activity_expansion_file_not_avaliable)).create().show();
					expansionFilePath="";
				}
			}
		rateMe();
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.main_menu_info_id:///it is info
	        {
	        	startActivity(new Intent(this, AboutActivity.class));
	        	return (true);
	        }
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_activity_facebook_login_button:
			onClickLogin();
			break;
		case R.id.main_activity_next_button:
			if (loggedIn)
				startActivity(new Intent(MainActivity.this, WhoUsesAppActivity.class));
			break;
		case R.id.main_activity_info_button:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.main_activity_info_dialog_title).setMessage(R.string.main_activity_info_dialog_text);
				builder.setPositiveButton(R.string.answer_understand, null);
				builder.create().show();
		}
		
	}
    /**
     * Toggles login and does nothing while session is null. An open session is closed with its
     * token cleared, and the cached name and id are removed so the next login fetches them again.
     * A session that is neither open nor closed is opened for read with only public_profile. A
     * closed one cannot reopen, so openActiveSession creates and opens a new active session with
     * the login UI allowed.
     */
    private void onClickLogin() {
        if (session != null) {
            if (session.isOpened()) {
                session.closeAndClearTokenInformation();
                SharedPreferences.Editor uidsettings = getSharedPreferences(USERNAMEID_PREFS, 0).edit();
                uidsettings.remove(usernameKey);
                uidsettings.remove(idKey);
                uidsettings.apply();
            } else {
                if (!session.isClosed()) {
                	session.openForRead(new Session.OpenRequest(this).setPermissions(Collections.singletonList("public_profile")).setCallback(statusCallback));
                } else {
                	Session.openActiveSession(this, true, statusCallback);
                }
            }
        }
    }

    /**
     * Routes the SDK's session callbacks to onSessionStateChange, ignoring the session and
     * exception arguments.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
		@Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(state);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        // Reading the active session on every resume picks up a session created by
        // openActiveSession before the UI sync below.
        session = Session.getActiveSession();
        // Version 0 gets a non-cancelable warning whose only button finishes this activity.
        if (SplashScreen.dbversion==0)
        {
        	AlertDialog.Builder bu = new AlertDialog.Builder(this);
        	bu.setCancelable(false);
        	bu.setTitle(R.string.warning).setMessage(R.string.localfile_version0_error);
        	bu.setPositiveButton(R.string.answer_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	finish();
                }
        	});
        	bu.create().show();
        }
        if (session!=null) {
            onSessionStateChange(session.getState());
        } else {
        	Log.e("MainActivity","session = null");
        }
        // Clears the path if storage was unmounted since onCreate; only onCreate builds the path
        // again.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			expansionFilePath="";
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the SDK finish a login flow whose result returns to this activity.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }
}
