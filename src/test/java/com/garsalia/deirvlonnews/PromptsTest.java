/*
 * Launches MainActivity again and again and checks the rate and update prompts it shows on start.
 * Their counters live in the "apprater" and "update" preference files, which each test seeds
 * before launching. launch() builds a fresh activity and returns its dialog only if a new one
 * appeared. answer() identifies the prompt by the text of its first list item before clicking an
 * answer. Item 0, 1 and 2 lead to the store, to a later return of the prompt, and to no prompt
 * again.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    private MainActivity main;

    @Before
    public void english() {
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
        TestSupport.tasksInStep();
    }

    @Test
    public void ratePromptAnswers() {
        // Two earlier launches and a first launch long past put the next launch over both limits,
        // so it shows the rate prompt.
        prefs("apprater").edit().putLong("launch_count", 2).putLong("date_firstlaunch", 1).commit();
        // Item 0 opens the store page for this package.
        answer(launch(), R.string.rate, 0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // After item 1 the prompt stays away for two launches and returns on the third.
        launch();
        launch();
        answer(launch(), R.string.rate, 1);
        launch();
        launch();
        answer(launch(), R.string.rate, 2);
        // Item 2 sets dontshowagain, and launches after that show nothing.
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false));
        for (int i = 0; i < 3; i++) {
            assertNull(launch());
        }
    }

    @Test
    public void updatePromptAnswers() {
        // With the rate prompt turned off, the update prompt is the only one that can appear.
        prefs("apprater").edit().putBoolean("dontshowagain", true).commit();
        prefs("update").edit().putInt("app_version", 34).putLong("update_launch_count", 5).commit();
        // Item 1 silences the update prompt for five launches, and the sixth brings it back.
        answer(launch(), R.string.update, 1);
        for (int i = 0; i < 5; i++) {
            assertNull(launch());
        }
        answer(launch(), R.string.update, 2);
        assertTrue(prefs("update").getBoolean("dontshowagain_update_update", false));
        assertNull(launch());
    }

    @Test
    public void launchCounters() {
        assertNull(launch());
        assertNull(launch());
        assertNull(launch()); // the third launch comes within 5 s of the first
        long first = prefs("apprater").getLong("date_firstlaunch", 0);
        // Moving the first launch 5000 ms back meets the time limit, so the fourth launch prompts
        // and resets launch_count to 0.
        prefs("apprater").edit().putLong("date_firstlaunch", first - 5000).commit();
        assertNotNull(launch());
        assertEquals(0, prefs("apprater").getLong("launch_count", -1));

        prefs("apprater").edit().putBoolean("dontshowagain", true).commit();
        prefs("update").edit().putInt("app_version", 33).putLong("update_launch_count", 9).commit();
        // With app_version 33 no update prompt shows, even at count 9. Setting 34 shows it and
        // resets update_launch_count to 0.
        assertNull(launch());
        prefs("update").edit().putInt("app_version", 34).commit();
        assertNotNull(launch());
        assertEquals(0, prefs("update").getLong("update_launch_count", -1));
    }

    /** Launches MainActivity and returns the prompt it showed, or null. */
    private AlertDialog launch() {
        Dialog before = ShadowDialog.getLatestDialog();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog after = ShadowDialog.getLatestDialog();
        // Robolectric keeps the latest dialog across launches, so an unchanged reference means
        // this launch showed none.
        return after == before ? null : (AlertDialog) after;
    }

    private static void answer(AlertDialog prompt, int firstItem, int item) {
        assertNotNull(prompt);
        assertEquals(prompt.getContext().getString(firstItem), prompt.getListView().getAdapter().getItem(0));
        shadowOf(prompt.getListView()).performItemClick(item);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
