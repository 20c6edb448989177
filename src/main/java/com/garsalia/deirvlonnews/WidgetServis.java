/*
 * Supplies the rows of a home-screen news list widget: the service hands the host one factory per
 * bind, and the factory builds each row from a shared list of news items. onCreate sets up the
 * shared image loader and seeds the list with a placeholder titled "Test". Each onDataSetChanged
 * reads the widget's image setting, starts a background fetch and waits three seconds. The fetch
 * parses the JSON feed, decodes Base64 text fields, drops ads and appends the items. Its
 * completion handler removes the placeholder and stores the smallest id, which the next fetch
 * sends as its starting id.
 */
package com.garsalia.deirvlonnews;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.db.NewsItem;
import app.news.net.NewsFeedFetcher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetServis extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Passes the application context and the binding intent, from which the factory reads its
        // widget id.
        return(new NewsWidgetFactory(this.getApplicationContext(),
                intent));
    }


    /**
     * The widget host calls this adapter to count rows and build each one; the list and minId
     * persist for as long as the host keeps this factory.
     */
    public class NewsWidgetFactory implements RemoteViewsFactory {
        public Context context = null;
        /**
         * Smallest item id after a successful fetch; it starts at 0 and is sent as text to the
         * feed fetcher on every refresh.
         */
        public int minId = 0;
        public ImageLoader imageLoader;
        // The fetch adds to this list while the widget host reads it on another thread.
        public List<NewsItem> items = Collections.synchronizedList(new ArrayList<NewsItem>());
        /**
         * Set from the per-widget preference on each refresh; when true, the photo, icon and frame
         * views are hidden.
         */
        public boolean imagesDisabled=false;
        /**
         * Becomes INVALID_APPWIDGET_ID when the intent lacks the extra, and that value then forms
         * the preference key suffix.
         */
        public int appWidgetId;

        public NewsWidgetFactory(Context context, Intent intent) {
            this.context = context;
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        /**
         * Decodes with the DEFAULT flag and builds the string with the platform default charset.
         */
        public String decodeBase64(String text) {
            return new String(Base64.decode(text, Base64.DEFAULT));
        }

        /**
         * Reads from the "GarsaliaNews" preferences file and gives an empty string for a missing
         * key; used for the language and country sent with each fetch.
         */
        public String readPref(String pref) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
            return sp.getString(pref, "");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which fits hasStableIds returning false, since each
            // fetch adds rows.
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view while getViewAt runs.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int i) {
            // The placeholder item titled "Test" gets only the bare layout, with no text, click
            // data or images.
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item);
            if (!items.get(i).title.equals("Test")) {
                Intent intent = new Intent();
                // The host merges this fill-in into the collection's pending intent template,
                // adding "on^" plus the item id under "extraData".
                intent.putExtra("extraData", "on^" + items.get(i).id);
                views.setOnClickFillInIntent(R.id.rlWidgetItem, intent);

                views.setTextViewText(R.id.tvTitle, items.get(i).title);
                // A tag "sport" is shown as "#sport".
                views.setTextViewText(R.id.tvTag, "#" + items.get(i).tag);

                if (!imagesDisabled) {
                    views.setViewVisibility(R.id.ivPhoto, View.VISIBLE);
                    views.setViewVisibility(R.id.ivIcon, View.VISIBLE);
                    views.setViewVisibility(R.id.ivFrame, View.VISIBLE);
                    // only the first of several comma-separated image links is shown
                    String img = items.get(i).img;
                    // For img "a.jpg,b.jpg" only "a.jpg" is requested, and the listener writes the
                    // bitmap into this row's photo view.
                    imageLoader.loadImage(img.indexOf(",") != -1 ? img.split(",")[0] : img, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            views.setImageViewBitmap(R.id.ivPhoto, bitmap);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }
                    });
                            // The item's source field is loaded as an image link for the small
                            // icon view.
                            imageLoader.loadImage(items.get(i).source, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            views.setImageViewBitmap(R.id.ivIcon, bitmap);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }
                    });
                } else {
                    views.setViewVisibility(R.id.ivPhoto, View.GONE);
                    views.setViewVisibility(R.id.ivIcon, View.GONE);
                    views.setViewVisibility(R.id.ivFrame, View.GONE);
                }

                try {
                    String date = items.get(i).createdAt;
                    // The pattern reads year-month-day, then hour:minute:second, in the device's
                    // default time zone; any parse failure is swallowed and leaves tvTime as the
                    // layout sets it.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dt = df.parse(date);
                    // Prefixes a bullet to a relative phrase whose finest unit is minutes.
                    views.setTextViewText(R.id.tvTime, "\u2022 " + DateUtils.getRelativeDateTimeString(context, dt.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0));
                } catch (Exception ex) {
                }

                // Shows the play icon unless video is empty or the literal "none".
                if (items.get(i).video.equals("") || items.get(i).video.equals("none")) {
                    views.setViewVisibility(R.id.ivPlayer, View.GONE);
                } else {
                    views.setViewVisibility(R.id.ivPlayer, View.VISIBLE);
                }
            }
            // Blocks half a second per row, during which the image listeners above can still write
            // into views before it is returned.
            SystemClock.sleep(500);
            return views;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onCreate() {
            // Images are cached in memory only, an empty or failing link shows no_image, and the
            // view is cleared before each load.
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(false);
            optionsBuilder.showImageForEmptyUri(R.drawable.no_image);
            optionsBuilder.showImageOnFail(R.drawable.no_image);
            optionsBuilder.resetViewBeforeLoading(true);
            optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
            DisplayImageOptions defaultOptions = optionsBuilder.build();
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
            configBuilder.defaultDisplayImageOptions(defaultOptions);
            configBuilder.diskCacheExtraOptions(480, 320, null);
            ImageLoaderConfiguration config = configBuilder.build();
            // Configures the process-wide singleton; ImageLoader keeps its first configuration and
            // ignores later init calls, such as one from a second factory.
            ImageLoader.getInstance()
                    .init(config);
            imageLoader = ImageLoader.getInstance();
            // placeholder entry until the first feed has been loaded
            NewsItem testItem = new NewsItem();
            testItem.title = "Test";
            items.add(testItem);
        }

        @Override
        public void onDataSetChanged() {
            // This is a per-widget setting read from the "prefs" file, not from "GarsaliaNews".
            // The key is, for example, "keyNoLoadImages7" for widget 7. Only the exact string
            // "true" disables images, and a missing key leaves them on.
            SharedPreferences sPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String noImagesStr = sPref.getString("keyNoLoadImages" + appWidgetId, "false");
            imagesDisabled = noImagesStr.equals("true");
            // Queues the task on AsyncTask's serial executor, so fetches run one at a time;
            // onPostExecute runs on the main thread.
            new FetchNewsTask().execute();
            // The host rebuilds rows after this returns, so the wait lets a fetch that finishes
            // within three seconds append its items first.
            SystemClock.sleep(3000);
        }

        @Override
        public void onDestroy() {
        }

        /**
         * Fetches the next part of the feed off the main thread and appends it to items; the
         * result is "1" on success and null otherwise.
         */
        public class FetchNewsTask extends AsyncTask<Void, Void, Object> {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public Object doInBackground(Void... voids) {
                // The first fetch sends "0", and later ones send the smallest id found so far,
                // with the stored language and country.
                String jsonStr = new NewsFeedFetcher().fetchNewsFeed("" + minId, readPref("lng"), readPref("country"), context);
                Log.e("Widget: ", "Response from url: " + jsonStr);

                // A null or "failure" response skips parsing and returns null, which leaves items
                // untouched.
                if (jsonStr != null && jsonStr != "failure") {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray feed = jsonObj.getJSONArray("newsfeed");
                        // Every listed key must be present: a missing one throws JSONException,
                        // which ends the loop and returns null, while items added before it stay
                        // in the list.
                        for (int i = 0; i < feed.length(); i++) {
                            JSONObject item = feed.getJSONObject(i);
                            String id = item.getString("id");
                            String title = item.getString("title");
                            String text = item.getString("text");
                            String tag = item.getString("tag");
                            String img = item.getString("img");
                            String source = item.getString("source");
                            String lng = item.getString("lng");
                            String views = item.getString("views");
                            String saved = item.getString("saved");
                            String link = item.getString("link");
                            String video = item.getString("video");
                            String createdAt = item.getString("createdAt");
                            String likeStatus = item.getString("like_status");
                            String like = item.getString("like");
                            String dislike = item.getString("dislike");

                            NewsItem ni = new NewsItem();

                            ni.id = id;
                            // Only title, text and tag arrive Base64-encoded; the other fields are
                            // stored as received.
                            ni.title = decodeBase64(title);
                            ni.text = decodeBase64(text);
                            ni.tag = decodeBase64(tag);
                            ni.img = img;
                            ni.source = source;
                            ni.lng = lng;
                            ni.views = views;
                            ni.saved = saved;
                            ni.link = link;
                            ni.video = video;
                            ni.createdAt = createdAt;
                            ni.likeStatus = likeStatus;
                            ni.likes = like;
                            ni.dislike = dislike;

                            if (!ni.tag.equals("ads")) { //пропускаем рекламные посты
                                items.add(ni);
                            }
                        }
                        return "1";
                    } catch (JSONException e) {
                        Log.e("Widget:", "Json parsing error: " + e.getMessage());
                    }
                } else {
                    Log.e("Widget:", "Couldn't get json from server.");
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                String resultstr = (String) result;
                super.onPostExecute(resultstr);
                // Only a successful fetch clears the placeholder and recomputes minId, and the
                // scan covers the whole list, including items from earlier fetches.
                if (resultstr == "1") {
                    if (items.get(0).title.equals("Test"))
                        items.remove(0); // убираем тестовую запись;
                    // This scans for the smallest id. For ids "105", "98" and "120", minId becomes
                    // 98. Ids must parse as int. An empty feed leaves minId as it was.
                    if (!items.isEmpty()) minId = Integer.parseInt(items.get(0).id);
                    for (int i = 0; i < items.size(); i++) {
                        if (minId > Integer.parseInt(items.get(i).id)) {
                            minId = Integer.parseInt(items.get(i).id);
                        }
                    }
                }
            }
        }
    }
}
