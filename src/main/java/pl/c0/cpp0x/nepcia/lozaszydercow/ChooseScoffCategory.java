/*
 * Screen where the player picks a party setting and then a difficulty, storing both in static
 * fields of ShowChallengeDetails before SelectPlayers opens. Tapping any of the three buttons
 * stores the category and shows a list dialog. Picking an item stores its index as the difficulty
 * and starts SelectPlayers, while the dialog's cancel button only closes it.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

public class ChooseScoffCategory extends AppCompatActivity implements View.OnClickListener {
	
	public static final int outdoor=2,bar=1,homeparty=4;
	
	/**
	 * Maps each category constant to its display label; any other value gets a fallback label.
	 */
	public static String getPartyName(int value)
	{
		switch(value){
		case outdoor:
			return("Plener");
		case bar:
			return("W barze");
		case homeparty:
			return("Domówka");
		default:
			return("Spieprzyłeś");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_scoff_category);
		View homepartyButton=findViewById(R.id.scoff_category_homeparty_button),
			 outdoorButton=findViewById(R.id.scoff_category_outdoor_button),
			 barButton=findViewById(R.id.scoff_category_bar_button);
		homepartyButton.setOnClickListener(this);
		outdoorButton.setOnClickListener(this);
		barButton.setOnClickListener(this);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		// An id outside the three cases leaves the previously stored category in place, yet the
		// dialog below still opens.
		switch(v.getId()){
		case R.id.scoff_category_homeparty_button:
			ShowChallengeDetails.category = homeparty;
			break;
		case R.id.scoff_category_outdoor_button:
			ShowChallengeDetails.category = outdoor;
			break;
		case R.id.scoff_category_bar_button:
			ShowChallengeDetails.category = bar;
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(R.string.choose_difficulty_title)
				.setItems(R.array.difficultyLevel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the zero-based position in the difficultyLevel array, so the first
					// entry stores 0.
					ShowChallengeDetails.difficulty = which;
					startActivity(new Intent(ChooseScoffCategory.this, SelectPlayers.class));
				}
				});
		// Cancel sits on the positive button and only dismisses, leaving the category set and
		// starting no screen.
		builder.setPositiveButton(R.string.choose_difficulty_cancel,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});
		Dialog ad = builder.create();
		ad.show();
	}
	
	@Override public void onBackPressed() {
	    super.onBackPressed();
		// Set only after the default back handling has run.
		WhoUsesAppActivity.backFromChoose=true;
	}
}
