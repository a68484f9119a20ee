/*
 * Walks the game's screens in order: login on MainActivity, the home screen, the category choice
 * with its difficulty dialog, and the player-count screen that opens the challenge. Each step
 * reads the intent the screen started and builds the next screen from it. Along the way it checks
 * the static fields the screens leave in ShowChallengeDetails and WhoUsesAppActivity.
 */
package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.c0.cpp0x.nepcia.lozaszydercow.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @After
    public void tearDown() {
        // Removes the account set by the first test, so later tests start logged out.
        account(null, null);
    }

    /**
     * Compares class names only, since each intent names its target as a component.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void nextLeadsThroughTheHomeScreenToTheCategoriesAndBackIsFlagged() {
        account("Jan Kowalski", "42");
        SplashScreen.dbversion = 1;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Logging in first makes the next button usable; its click then opens the home screen.
        main.findViewById(R.id.main_activity_facebook_login_button).performClick();
        idle();
        main.findViewById(R.id.main_activity_next_button).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertOpens(WhoUsesAppActivity.class, home);

        ActivityController<WhoUsesAppActivity> who = Robolectric.buildActivity(WhoUsesAppActivity.class, home).setup();
        who.get().findViewById(R.id.who_uses_app_start_button).performClick();
        Intent choose = shadowOf(who.get()).getNextStartedActivity();
        assertOpens(ChooseScoffCategory.class, choose);
        // Pausing and stopping the home screen puts it behind the category screen as on a device,
        // so the later restart and resume run its onResume.
        who.pause().stop();

        ChooseScoffCategory category = Robolectric.buildActivity(ChooseScoffCategory.class, choose).setup().get();
        category.onBackPressed();
        assertTrue(category.isFinishing());
        // Back on the category screen both finishes it and sets the static flag; resuming the home
        // screen clears the flag again.
        assertTrue(WhoUsesAppActivity.backFromChoose);
        who.restart().resume();
        assertFalse(WhoUsesAppActivity.backFromChoose);
    }

    @Test
    public void categoryButtonsStoreTheirCodeAndTheDifficultyOpensSelectPlayers() {
        ChooseScoffCategory screen = Robolectric.setupActivity(ChooseScoffCategory.class);
        // Each pair is a button id and the category code the button must store: bar 1, outdoor 2,
        // home party 4.
        int[][] buttons = {{R.id.scoff_category_bar_button, 1}, {R.id.scoff_category_outdoor_button, 2},
                {R.id.scoff_category_homeparty_button, 4}};
        for (int[] button : buttons) {
            screen.findViewById(button[0]).performClick();
            assertEquals(button[1], ShowChallengeDetails.category);
            assertEquals(screen.getString(R.string.choose_difficulty_title), latestDialogTitle());
            // The positive button only closes the dialog; no difficulty is chosen and nothing
            // starts.
            click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
            assertFalse(latestDialog().isShowing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        screen.findViewById(R.id.scoff_category_outdoor_button).performClick();
        // Picking the item at index 2 stores difficulty 2 and opens SelectPlayers.
        shadowOf(latestDialog()).clickOnItem(2);
        assertEquals(2, ShowChallengeDetails.difficulty);
        assertOpens(SelectPlayers.class, shadowOf(screen).getNextStartedActivity());

        assertEquals("W barze", ChooseScoffCategory.getPartyName(ChooseScoffCategory.bar));
        assertEquals("Plener", ChooseScoffCategory.getPartyName(ChooseScoffCategory.outdoor));
        assertEquals("Domówka", ChooseScoffCategory.getPartyName(ChooseScoffCategory.homeparty));
        // 3 is not one of the category codes, and getPartyName answers it with its fallback text.
        assertEquals("Spieprzyłeś", ChooseScoffCategory.getPartyName(3));
    }

    @Test
    public void seekBarCountsPlayersFromTwoAndNextOpensTheChallenge() {
        SelectPlayers screen = Robolectric.setupActivity(SelectPlayers.class);
        assertFalse(screen.getSupportActionBar().isShowing());
        TextView label = screen.findViewById(R.id.select_players_player_value);
        assertEquals("4", label.getText().toString());
        ((SeekBar) screen.findViewById(R.id.select_players_player_count_seekBar)).setProgress(5);
        assertEquals("7", label.getText().toString());

        screen.findViewById(R.id.select_players_next_button).performClick();
        assertEquals(7, ShowChallengeDetails.players);
        assertOpens(ShowChallengeDetails.class, shadowOf(screen).getNextStartedActivity());
        // SelectPlayers finishes itself after starting the challenge.
        assertTrue(screen.isFinishing());
    }
}
