/*
 * Checks the saved and history tabs of MainActivity against rows written straight into
 * FeedOfflineDb and LocalHistoryDb. Setup starts the test server and sets English. mainOnTab()
 * opens the activity on a tab and clears the intents it started along the way. laidOut() measures
 * and lays out a list at a fixed size so its rows exist, and title() reads a row's title. The
 * tests then check row count and order, the extra passed to Post when a row is clicked, and paging
 * or reloading.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import app.db.FeedOfflineDb;
import app.db.LocalHistoryDb;
import app.db.NewsItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedAndHistoryTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.tasksInStep();
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
    }

    private MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        // Three seconds let the tab switch and its list loading finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Drains every activity started while opening, so the next getNextStartedActivity()
        // returns the one a click starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        return main;
    }

    private static RecyclerView laidOut(MainActivity main, int id) {
        RecyclerView list = main.findViewById(id);
        // An unmeasured RecyclerView creates no view holders. A 720 by 1280 layout makes the first
        // rows exist for findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle))
                .getText().toString();
    }

    private static NewsItem item(int id) {
        NewsItem n = new NewsItem();
        n.id = "" + id;
        // The title "Post <id>" lets the tests check row order by title.
        n.title = "Post " + id;
        n.tag = "world";
        n.video = "none";
        return n;
    }

    /** History: ten rows a page, newest first, the next page at the end; a row opens Post. */
    @Test
    public void historyPagesAndOpensPost() {
        LocalHistoryDb history = new LocalHistoryDb(RuntimeEnvironment.getApplication());
        // Twelve reads, saved in id order, fill one page of ten plus two more rows.
        for (int id = 101; id <= 112; id++) {
            history.saveFeed(item(id));
        }
        MainActivity main = mainOnTab(3);
        RecyclerView list = laidOut(main, R.id.recycler_view_4);
        assertEquals(10, list.getAdapter().getItemCount());
        // The newest read, 112, comes first.
        assertEquals("Post 112", title(list, 0));

        // Scrolling to the last row of the first page loads the next page, bringing the count to
        // 12.
        list.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(12, list.getAdapter().getItemCount());

        // The list is laid out again after scrolling, so the top row's holder exists before it is
        // clicked.
        laidOut(main, R.id.recycler_view_4).scrollToPosition(0);
        laidOut(main, R.id.recycler_view_4).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Post.class.getName(), next.getComponent().getClassName());
        // History rows open Post with the "on" prefix.
        assertEquals("on·112", next.getStringExtra("extraData"));
    }

    /** Saved: newest first, a row opens Post offline, showing the page again reloads it. */
    @Test
    public void savedListOpensOfflineAndReloads() {
        FeedOfflineDb saved = new FeedOfflineDb(RuntimeEnvironment.getApplication());
        save(saved, 105);
        save(saved, 101);
        MainActivity main = mainOnTab(2);
        RecyclerView list = laidOut(main, R.id.recycler_view_off);
        assertEquals(2, list.getAdapter().getItemCount());
        // 101 was saved after 105 and shows first.
        assertEquals("Post 101", title(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Post.class.getName(), next.getComponent().getClassName());
        // Saved rows open Post with the "off" prefix, which reads the stored row.
        assertEquals("off·101", next.getStringExtra("extraData"));

        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The row is added while another tab shows, so only the return to the saved tab can bring
        // it in.
        save(saved, 128);
        tabs.getTabAt(2).select();
        // The pager scrolls to the page as frames are drawn.
        View screen = main.getWindow().getDecorView();
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        }
        list = laidOut(main, R.id.recycler_view_off);
        assertEquals(3, list.getAdapter().getItemCount());
        // There are now three rows, with the new 128 first.
        assertEquals("Post 128", title(list, 0));
    }

    private static void save(FeedOfflineDb db, int id) {
        ContentValues row = new ContentValues();
        row.put("id_news", "" + id);
        row.put("title", "Post " + id);
        row.put("tag", "world");
        row.put("img", "");
        row.put("source", "");
        row.put("video", "none");
        row.put("ceratedAt", "2024-05-01 08:53:00");
        db.getWritableDatabase().insert("feedOffline", null, row);
    }
}
