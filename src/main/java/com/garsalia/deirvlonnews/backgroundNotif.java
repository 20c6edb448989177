/*
 * Runs as a started Android service that, once created, fetches the news feed every hour through a
 * Handler and posts one news item as a notification. Each tick starts FetchNewsTask, which
 * downloads the feed in the background using the stored language and country preferences and turns
 * it into NewsItem objects held in newsItems. Once the task finishes, it picks an item and passes
 * it to showNotification. The fields currentIndex and lastId carry over between ticks, so if the
 * item at the current position is the one last shown, the next item is shown instead. onDestroy
 * cancels the pending tick.
 */
package com.garsalia.deirvlonnews;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import app.db.NewsItem;
import app.news.net.NewsFeedFetcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class backgroundNotif extends Service {
    /**
     * Static, so every instance shares the same Handler and Runnable; onCreate assigns both and
     * onDestroy removes the pending post.
     */
    public static Runnable refreshRunnable;
    public static Handler handler;
    /**
     * Position in newsItems of the item to notify next; it is kept across fetches and compared
     * against lastId, which showNotification sets.
     */
    public int currentIndex = 0;
    public String lastId = "";
    public Context context = this;
    public String logTag = "Background = ";
    public List<NewsItem> newsItems = new ArrayList<NewsItem>();

    public String decodeBase64(String coded) {
        // Decoded bytes become a String using the platform default charset.
        byte[] valueDecoded = Base64.decode(coded, Base64.DEFAULT);
        return new String(valueDecoded);
    }

    public String getPreference(String key) {
        String data;
        SharedPreferences preferences;
        preferences = context.getApplicationContext().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        // Returns an empty string when the key has never been stored.
        data = preferences.getString(key, "");
        return data;
    }

    public final void showNotification(NewsItem data) {
        final int version = Build.VERSION.SDK_INT;
        try {
            // With null data, reading data.id throws and the catch leaves lastId empty.
            lastId = data.id;
        } catch (Exception e) {
            lastId = "";
        }

        NotificationCompat.BigTextStyle notifStyle = new NotificationCompat.BigTextStyle();
        Intent showUp;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String id;
        // A null item gives a generic notification that opens MainActivity, with id "0".
        if (data == null) {
            showUp = new Intent(context, MainActivity.class);
            id = "0";
        } else {
            showUp = new Intent(context, Post.class).putExtra("extraData", "on^" + data.id);
            showUp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            id = data.id;
        }
        // The item id is parsed as a decimal int and used both as the PendingIntent request code
        // and as the notification id, so each distinct id gets its own PendingIntent and
        // notification slot.
        PendingIntent showUpPI = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(id), showUp, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = null;

        // Channels exist only from API 26 on; older devices skip this block and the builder's
        // channel id has no effect.
        if (version >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            // Every notification, with an item or without, goes to the one channel "0".
            mChannel = new NotificationChannel("0", "Notification", importance);
            // Configure the mChannel's attributes
            mChannel.setDescription("Garsalia News");
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            manager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "0");
        if (data == null) {
            nBuilder
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentText(context.getResources().getString(R.string.notif_text))
                    .setContentIntent(showUpPI)
                    .setStyle(notifStyle)
                    .setTicker(context.getResources().getString(R.string.notif_text))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            // Short preview of the description, empty if it can't be read
            String shortDesc = "";
            try {
                // Preview is capped at 150 chars, for example a 400-char text gives chars 0 to
                // 149. A null text falls into the catch and leaves the preview empty.
                shortDesc = data.text.substring(0, Math.min(150, data.text.length()));
            } catch (Exception e) {
            }
            nBuilder
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(data.title)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentText(shortDesc)
                    .setContentIntent(showUpPI)
                    .setStyle(notifStyle)
                    .setTicker(shortDesc)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }
        // Posting again with the same id replaces the earlier notification for that item rather
        // than adding another.
        manager.notify(Integer.parseInt(id), nBuilder.build());
    }

    public void onCreate() {
        // The Handler is created on the thread that runs onCreate, so the runnable and each task
        // launch run there.
        handler = new Handler();
        refreshRunnable = new Runnable() {
            public void run() {
                new FetchNewsTask().execute();
                // The runnable posts itself again, so fetches repeat hourly until onDestroy
                // removes it.
                handler.postDelayed(refreshRunnable, DateUtils.HOUR_IN_MILLIS);
            }
        };
        // The first fetch happens an hour after creation, not immediately.
        handler.postDelayed(refreshRunnable, DateUtils.HOUR_IN_MILLIS);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onStart(Intent intent, int startid) {
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed; onCreate then
        // runs again and restarts the hourly schedule.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
    }

    public class FetchNewsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so each fetch starts from an empty
            // list and the previous items are dropped.
            newsItems = new ArrayList<NewsItem>();
        }

        @Override
        protected String doInBackground(Void... params) {
            NewsFeedFetcher newsFeedFetcher = new NewsFeedFetcher();
            // Language and country come from shared preferences and are empty strings if never
            // saved.
            String jsonStr = newsFeedFetcher.fetchNewsFeed("0", getPreference("lng"), getPreference("country"), context);
            Log.e(logTag, "Response from url: " + jsonStr);
            // A null response skips parsing, is logged, and leads to a null result.
            if (jsonStr != null && jsonStr != "failure") {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray mArray = jsonObj.getJSONArray("newsfeed");
                    // looping through all news items
                    for (int i = 0; i < mArray.length(); i++) {
                        JSONObject c = mArray.getJSONObject(i);
                        String id = c.getString("id");
                        String title = c.getString("title");
                        String desc = c.getString("text");
                        String tag = c.getString("tag");
                        String image = c.getString("img");
                        String source = c.getString("source");
                        String language = c.getString("lng");
                        String views = c.getString("views");
                        String saved = c.getString("saved");
                        String link = c.getString("link");
                        String video = c.getString("video");
                        String dateTime = c.getString("createdAt");
                        String likeStatus = c.getString("like_status");
                        String likes = c.getString("like");
                        String disLikes = c.getString("dislike");
                        NewsItem newsItem = new NewsItem();
                        newsItem.id = id;
                        // Only title, text and tag are base64-decoded; the other fields are stored
                        // as received.
                        newsItem.title = decodeBase64(title);
                        newsItem.text = decodeBase64(desc);
                        newsItem.tag = decodeBase64(tag);
                        newsItem.img = image;
                        newsItem.source = source;
                        newsItem.lng = language;
                        newsItem.views = views;
                        newsItem.saved = saved;
                        newsItem.link = link;
                        newsItem.video = video;
                        newsItem.createdAt = dateTime;
                        newsItem.likeStatus = likeStatus;
                        newsItem.likes = likes;
                        newsItem.dislike = disLikes;
                        newsItems.add(newsItem);
                    }
                    return "1";
                } catch (JSONException e) {
                    Log.e(logTag, "Json parsing error: " + e.getMessage());
                }
            } else {
                Log.e(logTag, "Couldn't get json from server.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String n) {
            super.onPostExecute(n);
            try {
                // Advance past the item last shown. Example: ids [7,5,3] with currentIndex 0 and
                // lastId "7" give index 1, so 5 is shown. If a new item arrives, giving [9,7,5]
                // while currentIndex is 2 and lastId is "3", the id 5 does not match, so the index
                // resets to 0 and 9 is shown.
                if (lastId.equals(newsItems.get(currentIndex).id)) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
            } catch (Exception e) {
                // An empty list throws IndexOutOfBoundsException here, which resets the index to
                // 0.
                currentIndex = 0;
            }
            // Wraps around past the end. For example, three items with the index advanced to 3
            // restart at 0.
            if (newsItems.size() - 1 < currentIndex) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
            // The "notification" preference defaults to false, and a notification is posted only
            // while it is false.
            boolean notif = prefs.getBoolean("notification", false);
            if (!notif) {
                try {
                    NewsItem newsItem = newsItems.get(currentIndex);
                    showNotification(newsItem);
                } catch (Exception e) {
                    // An empty newsItems, for example after a failed fetch, falls through to the
                    // generic app notification.
                    showNotification(null);
                }
            }
        }
    }
}
