/*
 * Opens the Post screen in each way the app starts it and checks what it shows, stores and sends.
 * Most tests start the local test server and pass a post id in the "extraData" extra. One test
 * opens a row written straight into FeedOfflineDb with no server, and others pass a view intent
 * holding a link built by sharedLink(). Clicks on like, dislike, save, source, back or the photo
 * list are then checked against the post's fields, the local databases, the next started activity
 * or NewsServer.FEEDBACK.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.db.FeedOfflineDb;
import app.db.LocalHistoryDb;
import app.db.TagDb;
import com.google.android.youtube.player.YouTubePlayerView;
import newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.tasksInStep();
        // A device always has an ANDROID_ID; feedback sends it as id_phone.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "phone-1");
    }

    private static Post open(Intent intent) {
        Post post = Robolectric.buildActivity(Post.class, intent).setup().get();
        // Runs queued work so the post is loaded and shown before the test reads its views.
        TestSupport.idle();
        return post;
    }

    private static Post open(String extraData) {
        return open(new Intent().putExtra("extraData", extraData));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String sharedLink(int id) {
        // The code is the hex of 1500000 followed by the hex of the id, then Base64 without line
        // breaks. For 105 that is "16e360" + "69", which encodes to "MTZlMzYwNjk=".
        String code = Integer.toHexString(1500000) + Integer.toHexString(id);
        return "http://portal.example/dnews?n=" + Base64.encodeToString(code.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void opensPostByIdAndRecordsTheRead() throws Exception {
        TestSupport.startServer();
        Post post = open("on·101");

        assertEquals("Harbour reopens after winter storms", text(post, R.id.tvTitle));
        assertEquals("#world", text(post, R.id.tvTag));
        assertTrue(text(post, R.id.tvText).startsWith("The city harbour reopened"));
        assertFalse(text(post, R.id.tvTime).isEmpty());
        // The source line shows the link's host in capitals.
        assertEquals("Source: DAILYGLOBE.EXAMPLE", text(post, R.id.tvSourceLink));
        assertEquals(View.GONE, post.findViewById(R.id.rlLoading).getVisibility());
        // Opening records the read once in the local history and raises the "world" tag count to
        // 1.
        assertEquals(List.of("101"), TestSupport.column(new LocalHistoryDb(post), "SELECT id_news FROM feedLocal"));
        assertEquals(1, new TagDb(post, "en").getTagByName("world").count);
    }

    @Test
    public void opensSavedPostWithoutServer() {
        // No server is started, so the post must come from this saved row alone.
        FeedOfflineDb db = new FeedOfflineDb(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        row.put("id_news", "105");
        row.put("title", "Saved comet");
        row.put("tag", "science");
        row.put("img", "");
        row.put("link", "http://www.sciencetoday.example/space/comet-visible");
        row.put("video", "none");
        row.put("like_status", "0");
        row.put("likes", "1");
        row.put("dislike", "0");
        db.getWritableDatabase().insert("feedOffline", null, row);

        // With "off" the post is read from the saved row written above.
        Post post = open("off·105");

        assertEquals("Saved comet", text(post, R.id.tvTitle));
        assertEquals(View.GONE, post.findViewById(R.id.rlLoading).getVisibility());
    }

    /** A shared link as apps pass it on, with a parameter after the code. */
    @Test
    public void opensSharedLink() throws Exception {
        TestSupport.startServer();
        // The trailing "&utm=x" must not spoil the code the post id is read from.
        Post post = open(new Intent(Intent.ACTION_VIEW, Uri.parse(sharedLink(105) + "&utm=x")));

        assertEquals("Comet visible to the naked eye this week", text(post, R.id.tvTitle));
    }

    @Test
    public void savesThenDeletes() throws Exception {
        TestSupport.startServer();
        Post post = open("on·101");
        // Saving stores the image itself, so the test waits until the photo has loaded.
        TestSupport.waitFor(() -> post.photoBitmap != null);
        FeedOfflineDb db = new FeedOfflineDb(post);

        post.findViewById(R.id.ivSaveButton).performClick();
        // The img column then holds the photo as Base64, and decoding it must yield a bitmap.
        List<String> imgs = TestSupport.column(db, "SELECT img FROM feedOffline WHERE id_news = '101'");
        assertEquals(1, imgs.size());
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(
                Base64.decode(imgs.get(0), 0), 0, Base64.decode(imgs.get(0), 0).length));

        // A second click on the same button removes the saved row.
        post.findViewById(R.id.ivSaveButton).performClick();
        assertEquals(0, db.existsByNewsId("101"));
    }

    @Test
    public void likeThenDislikeShowsPercentage() throws Exception {
        TestSupport.startServer();
        Post post = open("on·128");
        int likes = Integer.parseInt(post.news.likes);
        int dislikes = Integer.parseInt(post.news.dislike);
        TextView percentage = post.findViewById(R.id.tvPercentage);
        ProgressBar bar = post.findViewById(R.id.pbPercentage);

        post.findViewById(R.id.ivLike).performClick();
        // Liking adds one to likes. With 3 likes and 1 dislike the label becomes round(4*100/5) =
        // "80%" and the bar shows 80.
        int p = Math.round((likes + 1) * 100f / (likes + 1 + dislikes));
        assertEquals(p + "%", percentage.getText().toString());
        assertEquals(p, bar.getProgress());

        post.findViewById(R.id.ivDislike).performClick();
        // Switching to dislike moves the vote: likes go back down and dislikes gain one. The same
        // numbers give round(3*100/5) = 60.
        p = Math.round(likes * 100f / (likes + dislikes + 1));
        assertEquals(p + "%", percentage.getText().toString());
        assertEquals(p, bar.getProgress());
    }

    @Test
    public void sourceOpensPostWebWithoutABlankRead() throws Exception {
        TestSupport.startServer();
        Post post = open("on·101");
        post.findViewById(R.id.tvSourceLink).performClick();

        PostWeb web = TestSupport.startedNext(post, PostWeb.class);
        assertEquals("http://www.dailyglobe.example/world/harbour-reopens",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // PostWeb adds no second or empty history row, so only the read made by Post remains.
        assertEquals(List.of("101"), TestSupport.column(new LocalHistoryDb(web), "SELECT id_news FROM feedLocal"));
    }

    @Test
    public void videoReachesPlayer() throws Exception {
        TestSupport.startServer();
        Post post = open("on·122");
        // On post 122 the first item of the photo list is its video, and clicking it starts the
        // player.
        post.photoList.performItemClick(null, 0, 0);

        YoutubePlayer player = TestSupport.startedNext(post, YoutubePlayer.class);
        YouTubePlayerView.RecordingPlayer recorded = ((YouTubePlayerView) player.findViewById(R.id.player)).player;
        // The player gets the video id and runs it in full screen and playing.
        assertEquals("M7lc1UVf-VE", recorded.videoId);
        assertTrue(recorded.fullscreen);
        assertTrue(recorded.playing);
    }

    @Test
    public void photoOpensInZoomView() throws Exception {
        TestSupport.startServer();
        Post post = open("on·118");
        // On post 118 the second item is a photo, which opens the zoom layer and loads its image
        // there.
        post.photoList.performItemClick(null, 1, 1);

        assertEquals(View.VISIBLE, post.findViewById(R.id.rlZoom).getVisibility());
        TestSupport.waitFor(() -> post.zoomImage.getDrawable() != null);
    }

    /** Like and dislike: every 0/1/2 transition and the counts it leaves. */
    @Test
    public void likeAndDislikeTransitions() throws Exception {
        TestSupport.startServer();
        Post post = open("on·111");
        // likeStatus is "0" for no vote, "1" for liked and "2" for disliked. Each row names the
        // button to click, the status it leaves and the likes and dislikes expected after it.
        int l = Integer.parseInt(post.news.likes);
        int d = Integer.parseInt(post.news.dislike);
        String[][] steps = {
            {"like", "1", "" + (l + 1), "" + d},       // 0 -> 1
            {"like", "0", "" + l, "" + d},             // 1 -> 0
            {"dislike", "2", "" + l, "" + (d + 1)},    // 0 -> 2
            {"like", "1", "" + (l + 1), "" + d},       // 2 -> 1
            {"dislike", "2", "" + l, "" + (d + 1)},    // 1 -> 2
            {"dislike", "0", "" + l, "" + d},          // 2 -> 0
        };
        for (String[] step : steps) {
            post.findViewById(step[0].equals("like") ? R.id.ivLike : R.id.ivDislike).performClick();
            assertEquals(step[1], post.news.likeStatus);
            assertEquals(step[2], post.news.likes);
            assertEquals(step[3], post.news.dislike);
        }
    }

    /** A link without "dnews", or with a code too short to hold an id, opens MainActivity. */
    @Test
    public void otherLinksOpenMainActivity() {
        // The first link reuses the valid code of post 118 under a path other than dnews.
        for (String link : new String[] {"http://portal.example/post?n=" + sharedLink(118).split("n=")[1],
                "http://portal.example/dnews?n=" + Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP)}) {
            Post post = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** However the screen goes, its reading timer and speech engine go with it. */
    @Test
    public void destroyStopsTimerAndSpeech() throws Exception {
        TestSupport.startServer();
        ActivityController<Post> screen = Robolectric.buildActivity(Post.class,
                new Intent().putExtra("extraData", "on·101")).setup();
        Post post = screen.get();
        // This result is what creates the speech engine that destroy must shut down.
        post.onActivityResult(0, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        screen.pause().stop().destroy();
        // Five seconds after destroy must leave the reading timer at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, post.elapsedSeconds);
        assertTrue(shadowOf(post.textToSpeech).isShutdown());
    }

    /** Leaving sends minutes*60+seconds of uptime as "analyze". */
    @Test
    public void readingSecondsSentOnLeaving() throws Exception {
        TestSupport.startServer();
        Post post = open("on·109");
        // 125 seconds is 2 minutes and 5 seconds, which the "analyze" request sends as "125".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        post.findViewById(R.id.back).performClick();

        Map<String, String> sent = null;
        // Iterates a snapshot of the shared list and keeps the last "analyze" request for post
        // 109.
        for (Map<String, String> f : new ArrayList<>(NewsServer.FEEDBACK)) {
            if (f.get("type").equals("analyze") && f.get("id_m").equals("109")) {
                sent = f;
            }
        }
        assertNotNull(sent);
        assertEquals("125", sent.get("second"));
        assertTrue(post.isFinishing());
    }
}
