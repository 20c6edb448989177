package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensWelcome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void languagePickOpensMainWithFourTabs() {
        LanguageList list = Robolectric.buildActivity(LanguageList.class).setup().get();
        ListView languages = list.findViewById(R.id.lvLanguages);
        shadowOf(languages).performItemClick(1);

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        assertEquals("en", prefs.getString("lng", ""));
        assertEquals("en", prefs.getString("country", ""));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
    }
}
