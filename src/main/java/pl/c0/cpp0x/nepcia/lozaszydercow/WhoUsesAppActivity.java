package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home screen of the game: its button opens the category choice.
 */
public class WhoUsesAppActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set by ChooseScoffCategory when the user comes back from it with the back key.
	 */
	public static boolean backFromChoose = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_who_uses_app);
		findViewById(R.id.who_uses_app_start_button).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		backFromChoose = false;
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, ChooseScoffCategory.class));
	}
}
