/*
 * Base activity that inflates the player-selection layout and then hides the support action bar if
 * one exists.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class AppCompatActivityNoActionBar extends AppCompatActivity {
	@Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.activity_select_players);
	      
	      ActionBar ab = getSupportActionBar();
	      // getSupportActionBar returns null under themes without an action bar, so hide is called
	      // only when there is one.
	      if (ab != null)
	          ab.hide();
	   } 
}
