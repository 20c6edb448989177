package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import app.feed.ForYouFragment;
import app.feed.NewsFragment;
import app.feed.NewsListFragment;
import app.feed.OfflineFragment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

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
    public void welcomeShowsTitleLogoLanguageThenSlidesEndingAtLanguageList() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        View logo = welcome.findViewById(R.id.ivDnews);
        View language = welcome.findViewById(R.id.llLanguage);
        View start = welcome.findViewById(R.id.btnStart);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.tvWelcome).getVisibility());
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, start.getVisibility());
        later(2);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, language.getVisibility());
        assertEquals(View.INVISIBLE, start.getVisibility());
        later(2);
        assertEquals(View.VISIBLE, language.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());

        ((Spinner) welcome.findViewById(R.id.spLanguage)).setSelection(3); // Русский
        later(0);
        assertEquals("ru", TestSupport.prefs().getString("lng", ""));

        start.performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.rlWelcomeSlider).getVisibility());
        assertEquals(3, ((LinearLayout) welcome.findViewById(R.id.layoutDots)).getChildCount());
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        Button next = welcome.findViewById(R.id.btn_next);
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(welcome.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        TestSupport.startedNext(welcome, LanguageList.class);
        assertTrue(welcome.isFinishing());

        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        again.findViewById(R.id.btn_skip).performClick();
        TestSupport.startedNext(again, LanguageList.class);
    }

    @Test
    public void languagePickStoresItAndMainAppliesIt() {
        LanguageList list = Robolectric.buildActivity(LanguageList.class).setup().get();
        shadowOf((ListView) list.findViewById(R.id.lvLanguages)).performItemClick(2);

        assertEquals("ru", TestSupport.prefs().getString("lng", ""));
        assertEquals("ru", TestSupport.prefs().getString("country", ""));
        MainActivity main = TestSupport.startedNext(list, MainActivity.class);
        assertEquals("ru", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Для вас", main.getString(R.string.for_you));
    }

    @Test
    public void mainScreenTabsLoadingMenuCategoriesAndDarkLayout() throws Exception {
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
        TestSupport.startServer();
        TestSupport.tasksInStep();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        ViewPager pager = main.findViewById(R.id.viewpager);
        Class<?>[] pages = {ForYouFragment.class, NewsFragment.class, OfflineFragment.class, NewsListFragment.class};
        assertEquals(4, tabs.getTabCount());
        for (int i = 3; i >= 0; i--) {
            assertNotNull(tabs.getTabAt(i).getIcon());
            tabs.getTabAt(i).select();
            later(0);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(pages[i]::isInstance));
        }
        View loading = main.findViewById(R.id.rlLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        later(2);
        assertEquals(View.GONE, loading.getVisibility());

        main.findViewById(R.id.ivMenu).performClick();
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ivCategories).performClick();
        TestSupport.startedNext(main, CategoriesManager.class);
        assertTrue(main.isFinishing());
        assertEquals(main.getColor(R.color.bar_light), barColor(main));

        TestSupport.prefs().edit().putBoolean("dark", true).commit();
        assertEquals(main.getColor(R.color.bar_dark), barColor(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static int barColor(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.llTopBar).getBackground()).getColor();
    }

    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
