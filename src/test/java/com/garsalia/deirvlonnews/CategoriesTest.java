/*
 * Walks the interest screen end to end under Robolectric. Three read tags are seeded for "en", two
 * are chosen in the dialog and saved, and the switch is turned to manual. After going back, the
 * "for you" feed must hold only those tags or "ads". The test then reopens the screen from
 * MainActivity, checks that the switch kept its state, resets the manual list and turns automatic
 * back on.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.NewsItem;
import app.db.Tag;
import app.db.TagDb;
import app.feed.ForYouFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void manualInterestsFeedForYouThenReset() throws Exception {
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
        TestSupport.startServer();
        TestSupport.tasksInStep();
        TagDb read = new TagDb(RuntimeEnvironment.getApplication(), "en");
        for (String name : new String[] {"world", "tech", "sport"}) {
            read.saveTag(new Tag(0, name, 1));
        }

        CategoriesManager manager = Robolectric.buildActivity(CategoriesManager.class).setup().get();
        manager.findViewById(R.id.btnChooseInterests).performClick();
        AlertDialog choice = latestDialog();
        assertEquals(3, choice.getListView().getCount());
        // Items 1 and 2 are ticked, which the assertions below expect to be tech and sport.
        shadowOf(choice.getListView()).performItemClick(1);
        shadowOf(choice.getListView()).performItemClick(2);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(List.of("tech", "sport"), manualTags());
        assertEquals("tech, sport", ((TextView) manager.findViewById(R.id.tvManualTags)).getText().toString());

        assertTrue(manager.autoInterestSwitch.isChecked());
        manager.autoInterestSwitch.performClick();
        assertEquals("false", TestSupport.prefs().getString("auto-interest", ""));
        manager.findViewById(R.id.back).performClick();
        MainActivity main = TestSupport.startedNext(manager, MainActivity.class);
        TestSupport.idle();
        ForYouFragment forYou = (ForYouFragment) main.getSupportFragmentManager().getFragments().get(0);
        List<String> ids = new ArrayList<>();
        for (NewsItem item : forYou.newsAdapter.items) {
            // The item id is the failure message, so a stray post names itself.
            assertTrue(item.id, List.of("tech", "sport", "ads").contains(item.tag));
            ids.add(item.id);
        }
        // Known posts must also be present, so an empty feed cannot pass the tag check above.
        assertTrue(ids.contains("116") && ids.contains("128") && ids.contains("123"));

        main.findViewById(R.id.ivCategories).performClick();
        CategoriesManager again = TestSupport.startedNext(main, CategoriesManager.class);
        // The new activity takes the switch state from the stored "false".
        assertFalse(again.autoInterestSwitch.isChecked());
        again.findViewById(R.id.btnResetInterests).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(List.of(), manualTags());
        again.autoInterestSwitch.performClick();
        assertEquals("true", TestSupport.prefs().getString("auto-interest", ""));
    }

    private static List<String> manualTags() {
        List<String> names = new ArrayList<>();
        // Reads the manual table directly, apart from the screen's own text.
        for (Tag tag : new TagDb(RuntimeEnvironment.getApplication(), "en-manuel").getAllTags()) {
            names.add(tag.name);
        }
        return names;
    }

    private static AlertDialog latestDialog() {
        // The cast holds because both screens build androidx AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
