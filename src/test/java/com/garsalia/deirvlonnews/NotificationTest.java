/*
 * Starts the notification service against the local test server and advances the main looper an
 * hour at a time to see which notification each hour brings. start() seeds the language
 * preferences and keeps the manager and its shadow. nextHour() clears the shade first, so the
 * count after an hour holds only the new notification, and returns the intent a tap would send.
 * One test opens that intent in Post; the other follows the rotation through the feed and then
 * turns notifications off.
 */
package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
        TestSupport.startServer();
        TestSupport.tasksInStep();
        manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        Robolectric.buildService(backgroundNotif.class).create().startCommand(0, 1);
    }

    @Test
    public void hourlyNotificationOpensItsPost() {
        // Nothing appears before a full hour: 59 minutes leave the shade empty, and nextHour()
        // then pushes past 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(0, notifications.size());
        Intent open = nextHour();
        assertEquals("on^128", open.getStringExtra("extraData"));
        // The notification id equals the post id, 128.
        Notification shown = notifications.getNotification(128);
        assertEquals("Repairable phone lets owners swap the battery", shown.extras.getString(Notification.EXTRA_TITLE));

        Post post = Robolectric.buildActivity(Post.class, open).setup().get();
        TestSupport.idle();
        assertEquals("Repairable phone lets owners swap the battery",
                ((TextView) post.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void rotatesThroughTheFeedAndStopsWhenTurnedOff() {
        List<String> shown = new ArrayList<>();
        // Eleven hours walk the ten feed posts from the highest id down and wrap back to 128 on
        // the eleventh.
        for (int i = 0; i < 11; i++) {
            shown.add(nextHour().getStringExtra("extraData"));
        }
        assertEquals(List.of("on^128", "on^126", "on^125", "on^123", "on^122", "on^120", "on^118", "on^116",
                "on^114", "on^112", "on^128"), shown);
        // Eleven notifications still share one channel.
        assertEquals(1, manager.getNotificationChannels().size());

        // Setting "notification" to true is what stops the hourly posts; SettingsTest shows the
        // same preference turning the notifications switch off.
        TestSupport.prefs().edit().putBoolean("notification", true).commit();
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(0, notifications.size());
    }

    /** Lets an hour pass and returns the content intent of the one notification it brought. */
    private Intent nextHour() {
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, notifications.size());
        return shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
    }
}
