/*
 * Drives the Settings screen through each of its rows in one pass and checks the preferences,
 * database rows, dialogs and intents they leave. The switches write "dark", "browser" and
 * "notification". Delete history asks through a list dialog, and rate shows the same prompt as at
 * launch. The website and language rows start other activities. A second Settings screen built at
 * the end shows that the switches are read back from the preferences.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.LocalHistoryDb;
import app.db.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchesVersionHistoryLanguageRateAndWebsite() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.switchDarkmode).performClick();
        settings.findViewById(R.id.switchBrowser).performClick();
        // The notifications switch starts checked while "notification" is false, so the click
        // below stores true.
        assertTrue(settings.notificationsSwitch.isChecked());
        settings.findViewById(R.id.switchNotifications).performClick();
        assertTrue(TestSupport.prefs().getBoolean("dark", false));
        assertTrue(TestSupport.prefs().getBoolean("browser", false));
        assertTrue(TestSupport.prefs().getBoolean("notification", false));
        assertTrue(((TextView) settings.findViewById(R.id.tvAppVersion)).getText().toString().contains("2.0.0.1"));

        LocalHistoryDb history = new LocalHistoryDb(settings);
        NewsItem read = new NewsItem();
        read.id = "128";
        history.saveFeed(read);
        // Item 1 closes the dialog and keeps the history row.
        answerDeleteHistory(settings, 1);
        assertEquals(1, DatabaseUtils.queryNumEntries(history.getReadableDatabase(), "feedLocal"));
        // Item 0 deletes every row and confirms with a toast.
        answerDeleteHistory(settings, 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(history.getReadableDatabase(), "feedLocal"));
        assertEquals(settings.getString(R.string.history_clear), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.tvRate).performClick();
        // Rate shows the same list prompt as at launch, identified by its first item.
        assertEquals(settings.getString(R.string.rate), latestDialog().getListView().getAdapter().getItem(0));
        settings.findViewById(R.id.tvWebsite).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http", web.getData().getScheme());
        settings.findViewById(R.id.tvLanguageRow).performClick();
        TestSupport.startedNext(settings, LanguageList.class);
        // Opening the language list also closes Settings.
        assertTrue(settings.isFinishing());

        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(again.darkModeSwitch.isChecked());
        // The notifications switch shows the opposite of the stored "notification" value.
        assertFalse(again.notificationsSwitch.isChecked());
    }

    private static void answerDeleteHistory(Settings settings, int item) {
        settings.findViewById(R.id.tvDeleteHistory).performClick();
        AlertDialog dialog = latestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        // Either answer dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
