package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the news server stand-in, the app's preferences and its tasks in step. */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the news server stand-in on the port that R.string.server names. */
    static void startServer() throws IOException {
        NewsServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort());
    }

    /** The "GarsaliaNews" preferences that the app keeps its settings in. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
    }

    /** AsyncTasks do their background work at once, on the caller's thread; idle() delivers it. */
    static void tasksInStep() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (image loading runs on its own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The first column of every row that the query gives. */
    static List<String> column(SQLiteOpenHelper db, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** Checks that the activity started a screen of that type, and brings it up. */
    static <T extends Activity> T startedNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
