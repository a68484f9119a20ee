package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.UnknownHostException;

public class SplashScreen extends AppCompatActivity {

    private class ActivityStarter extends Thread {
        // parent activity from which you want to start main activity etc...
        public AppCompatActivity parent;

        private void makeToast(final String str) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parent,str,Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void run() {

            // connect to url, check versions and download DBfile on necessity
            try {
                // open connection to 'internet'
                URL url = new URL(taskServerUrl + "tasks");
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

                // read the version of current database - first line always must show it up
                String vstr = br.readLine();

                // compare with the version of the local database
                int ver = getLocalVersion();
                int verOnline = Integer.parseInt(vstr.substring(vstr.indexOf("v") + 1));

                Log.i(getResources().getString(R.string.app_name),"Local  DB: " + ver);
                Log.i(getResources().getString(R.string.app_name),"Remote DB: " + verOnline);

                if(verOnline > ver) {
                    Log.i(getResources().getString(R.string.app_name),"Trying to update...");
                    // we need to download the updated file
                    // bufferedreader already queried - use it
                    String tmpline;
                    StringBuilder strb = new StringBuilder(4096);
                    strb.append(vstr);

                    while ((tmpline = br.readLine()) != null) {
                        strb.append("\n");
                        strb.append(tmpline);
                    }
                    // store the data now
                    OutputStreamWriter osw = new OutputStreamWriter(openFileOutput("dbfile",MODE_PRIVATE));
                    try {
                        osw.write(strb.toString());
                    } finally {
                        osw.close();
                    }
                    makeToast(getResources().getString(R.string.update_success));
                }
                br.close();

            } catch (UnknownHostException e) {
                makeToast(getResources().getString(R.string.update_failed));
            } catch (IOException e) {
                Log.e(getResources().getString(R.string.app_name) + ":SplashScreen", "IOError: " + e);
            } catch (Exception e) {
                Log.e(getResources().getString(R.string.app_name) + ":SplashScreen", e.getMessage());
            }
            dbversion = getLocalVersion();
            Intent intent = new Intent(SplashScreen.this,MainActivity.class);
            startActivity(intent);
            SplashScreen.this.finish();
        }
    }

    // the system property lozaszydercow.taskserver points the app at another task server
    static final String taskServerUrl = System.getProperty("lozaszydercow.taskserver", "http://taskserver.example/db/");
    public static int dbversion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        ActivityStarter starter = new ActivityStarter();
        starter.parent = this;
        starter.start();
    }

    public int getLocalVersion() {
        int result = 0;
        try {
            InputStream in = openFileInput("dbfile");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                // first line always shows version; an empty file or a malformed line counts as 0
                String vstr = br.readLine();
                vstr = vstr.substring(vstr.indexOf("v") + 1);
                result = Integer.parseInt(vstr);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = 0;
        } catch (IOException | NullPointerException | NumberFormatException e) { result = 0; }
        return result;
    }
}
