/*
 * Checks PostWeb, the web view screen for a post's link. The first test opens post 101 from the
 * test server and walks its buttons in order. The link loads and the read is recorded. Save stores
 * a row and a second save removes it. The reader button then hands the same post back to Post. The
 * second test opens a plain web address and checks that the reading timer stops with the screen.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import app.db.FeedOfflineDb;
import app.db.LocalHistoryDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PostWebTest {

    /** "Open in browser": the post's link in the WebView, save keeping the image link, delete, reader. */
    @Test
    public void loadsLinkSavesDeletesAndOpensReader() throws Exception {
        TestSupport.startServer();
        TestSupport.tasksInStep();
        PostWeb web = Robolectric.buildActivity(PostWeb.class,
                new Intent().putExtra("extraData", "on·101")).setup().get();
        TestSupport.idle();
        assertEquals("http://www.dailyglobe.example/world/harbour-reopens",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(List.of("101"), TestSupport.column(new LocalHistoryDb(web), "SELECT id_news FROM feedLocal"));

        FeedOfflineDb db = new FeedOfflineDb(web);
        web.findViewById(R.id.ivSaveButton).performClick();
        // Unlike Post, which stores the photo as Base64, PostWeb saves the image's address on the
        // server.
        assertEquals(List.of(web.getString(R.string.server) + "img/photo1.png"),
                TestSupport.column(db, "SELECT img FROM feedOffline WHERE id_news = '101'"));
        web.findViewById(R.id.ivSaveButton).performClick();
        assertEquals(0, db.existsByNewsId("101"));

        web.findViewById(R.id.ivReaderButton).performClick();
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(Post.class.getName(), next.getComponent().getClassName());
        // The reader gets the same extraData PostWeb was opened with, and PostWeb closes.
        assertEquals("on·101", next.getStringExtra("extraData"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void timerStopsWithTheScreen() {
        ActivityController<PostWeb> screen = Robolectric.buildActivity(PostWeb.class,
                new Intent().putExtra("extraData", "web·http://www.dailyglobe.example/")).setup();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after destroy the timer has not counted a single second.
        assertEquals(0, screen.get().elapsedSeconds);
    }
}
