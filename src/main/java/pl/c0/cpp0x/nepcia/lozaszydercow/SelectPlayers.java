/*
 * Lets the player choose how many take part, using a seek bar whose progress is offset by 2
 * (progress 0 means 2 players). The next button stores the count in ShowChallengeDetails.players,
 * opens ShowChallengeDetails, and finishes this screen so it leaves the back stack.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SelectPlayers extends AppCompatActivityNoActionBar implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private TextView playerCountValue;
    private SeekBar playerSeek;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_players);
        findViewById(R.id.select_players_next_button).setOnClickListener(this);
        playerCountValue=(TextView)findViewById(R.id.select_players_player_value);
        playerSeek=(SeekBar)findViewById(R.id.select_players_player_count_seekBar);
        playerSeek.setOnSeekBarChangeListener(this);
        // Progress 2 means 4 players. The text is also set directly because no change callback
        // fires if the bar already sits at 2.
        playerSeek.setProgress(2);
        playerCountValue.setText("4");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.select_players_next_button:
			// Uses the same offset as the label, so progress 3 stores 5 players.
			ShowChallengeDetails.players = playerSeek.getProgress() + 2;
			startActivity(new Intent(SelectPlayers.this, ShowChallengeDetails.class));
			finish();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {		//Calling on bar slide
		playerCountValue.setText(String.format("%d",progress+2));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
