/*
 * Shows the about screen, with an HTML-styled title and version line in the centre and a footer
 * made by formatting the about_footer string with SplashScreen.dbversion.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.AboutTextCenter)).setText(Html.fromHtml("<big><b>Loża szyderców</b></big><br/>v 1.0.7"));
		((TextView) findViewById(R.id.AboutTextBottom)).setText(String.format(getResources().getString(R.string.about_footer),SplashScreen.dbversion));
	}
}
