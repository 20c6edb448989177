/*
 * Drives a Post screen opened on post 122 against the local test server and checks the feedback
 * requests it sends. open() starts the server, fixes language and device id and builds the
 * activity; each test then clicks like, dislike or back and reads what the server recorded in
 * NewsServer.FEEDBACK or what landed in the "id_u" preference. The first test follows the user id
 * from an unset first request to the id the server returns. The second swaps in a server that
 * answers "failure" and checks that nothing is stored and the screen still closes.
 */
package com.garsalia.deirvlonnews;

import static com.garsalia.deirvlonnews.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Likes, dislikes and reading time of an opened post reach news_feedback.php with the user id it gave. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void likeDislikeAndReadingTimeReachTheServerWithTheReturnedUserId() throws Exception {
        // NewsServer.FEEDBACK keeps requests from earlier tests, so its size here marks where this
        // test's own requests start.
        int sent = NewsServer.FEEDBACK.size();
        Post post = open();

        post.findViewById(R.id.ivLike).performClick();
        // Lets the like request and its answer complete, so the user id the server returned is in
        // the preferences before the next line reads it.
        idle();
        int user = TestSupport.prefs().getInt("id_u", 0);
        post.findViewById(R.id.ivDislike).performClick();
        // Seven seconds on the main looper become the reading time, so the "analyze" request below
        // carries "7".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        post.findViewById(R.id.back).performClick();
        idle();

        List<Map<String, String>> feedback = NewsServer.FEEDBACK.subList(sent, NewsServer.FEEDBACK.size());
        // Three requests go out. The first like has id_u "0" because no id is stored yet. The
        // dislike is sent with type "like" and second "2". Leaving sends "analyze" with the
        // elapsed seconds. The last two carry the returned id.
        assertEquals(3, feedback.size());
        check(feedback.get(0), "like", "1", "0");
        check(feedback.get(1), "like", "2", "" + user);
        check(feedback.get(2), "analyze", "7", "" + user);
        assertEquals(Integer.valueOf(7), NewsServer.READING_SECONDS.get("122/" + user));
        // Later answers leave the stored id unchanged.
        assertEquals(user, TestSupport.prefs().getInt("id_u", 0));
        assertTrue(user > 0 && post.isFinishing());
    }

    /** A "failure" answer stores no user id and does not bring the post down. */
    @Test
    public void failureAnswerKeepsNoUserId() throws Exception {
        Post post = open();
        int port = Uri.parse(post.getString(R.string.server)).getPort();
        // The test server on this port is stopped so the failing one below can bind the same
        // loopback address.
        NewsServer.start(port).stop(0);
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        failing.createContext("/", exchange -> {
            // The declared length 7 equals the byte length of "failure".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("failure".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        failing.start();
        try {
            post.findViewById(R.id.ivLike).performClick();
            post.findViewById(R.id.back).performClick();
            idle();
        } finally {
            failing.stop(0);
        }
        // The default -1 tells an absent id apart from a stored 0.
        assertEquals(-1, TestSupport.prefs().getInt("id_u", -1));
        assertTrue(post.isFinishing());
    }

    private static Post open() throws Exception {
        TestSupport.startServer();
        TestSupport.tasksInStep();
        // Feedback sends the "lng" value as its language, which check() expects to be "en".
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
        // A device has an ANDROID_ID; Robolectric's starts unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Post.class).putExtra("extraData", "on·122");
        Post post = Robolectric.buildActivity(Post.class, intent).setup().get();
        idle();
        return post;
    }

    private static void check(Map<String, String> request, String type, String second, String user) {
        assertEquals("122", request.get("id_m"));
        assertEquals(type, request.get("type"));
        assertEquals(second, request.get("second"));
        // user is "0" for a request sent before any id was stored.
        assertEquals(user, request.get("id_u"));
        assertEquals("en", request.get("language"));
        assertEquals("phone-1", request.get("id_phone"));
    }
}
