/*
 * Shows a paged news list in a RecyclerView and loads each page with NewsLoadTask.
 * onActivityCreated finds the views, builds the adapter, starts the first load, and adds two
 * listeners: a scroll listener that asks for the next page near the end of the list, and a
 * pull-to-refresh listener that resets paging and reloads. Each task posts lastNewsId and the
 * "lng" and "country" preferences through NewsFeedFetcher off the UI thread, then parses the
 * "newsfeed" array into NewsItem objects. Back on the UI thread it appends them to newsItems,
 * passes the list to the adapter and recomputes lastNewsId. The loading flag, lastNewsId and
 * pageCount are shared by the listeners and the task, and no task may start before
 * onActivityCreated has set activity and the views.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garsalia.deirvlonnews.MainActivity;
import com.garsalia.deirvlonnews.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.NewsAdapter;
import app.db.NewsItem;
import app.news.net.NewsFeedFetcher;

public class NewsFragment extends Fragment {
    public Activity activity;
    public RecyclerView recyclerView;
    /**
     * Static, so every instance of the fragment shares one handler. It is created in
     * onActivityCreated on the main thread and only delays hiding the refresh spinner.
     */
    public static Handler uiHandler;
    public SwipeRefreshLayout swipeRefresh;
    public NewsAdapter adapter;
    public List<NewsItem> newsItems = new ArrayList<>();
    public RelativeLayout loadingLayout;
    /**
     * This field and the next two are a snapshot of the scroll position taken in onScrolled and
     * read in onScrollStateChanged. All three stay 0 until the list first scrolls.
     */
    public int visibleItemCount;
    public int totalItemCount;
    public int firstVisibleItem;
    /**
     * Set in onPreExecute and cleared in onPostExecute. Scroll and refresh both check
     * it so that two loads do not run at once.
     */
    public boolean loading = false;
    /**
     * Taken from the first entry of each page that parses, and also saved as an int in the
     * "update" preferences.
     */
    public String latestAppVersion = null;
    /**
     * Sent as news_id. It is 0 on the first load and after a refresh, and otherwise holds the
     * smallest id loaded so far.
     */
    public int lastNewsId = 0;
    /**
     * Counts the pages that parsed since the last refresh.
     */
    public int pageCount = 0;
    public ImageView noDataImage;
    public TextView tryAgainText;
    public String logTag = "News - Load= ";

    public NewsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_two, container, false);
    }

    /**
     * Decodes with DEFAULT flags, so line breaks in the input are allowed. The bytes are turned
     * into a String with the platform default charset.
     */
    public String decodeBase64(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * Needs activity, which is assigned in onActivityCreated. A missing key yields "", and that
     * value is sent to the server unchanged.
     */
    public String getPref(String key) {
        SharedPreferences prefs = this.activity.getApplicationContext().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field because getPref, the task and the listeners all use it after this method
        // returns.
        this.activity = super.getActivity();
        // The no-argument Handler binds to the looper of the current thread, which is the main
        // thread here.
        uiHandler = new Handler();
        noDataImage = activity.findViewById(R.id.ivNoData2);
        tryAgainText = activity.findViewById(R.id.tvTryAgain2);
        adapter = new NewsAdapter(this.activity,
                true,
                false);
        recyclerView = activity.findViewById(R.id.recycler_view_world);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load the next page once the list comes to rest at (or just before) its end
                if ((firstVisibleItem + visibleItemCount == totalItemCount - 2 || firstVisibleItem + visibleItemCount == totalItemCount) && newState == RecyclerView.SCROLL_STATE_IDLE && !loading) {
                    new NewsLoadTask().execute();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Counts the attached child views, so partly visible rows are included.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            }
        });
        swipeRefresh = activity.findViewById(R.id.pullToRefreshFeed2);
        loadingLayout = activity.findViewById(R.id.rlListLoad);
        try {
            // Loads the first page as soon as the views are in place.
            new NewsLoadTask().execute();
        } catch (Exception e) {
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    // A fresh list is used so that the next page starts from empty. The adapter
                    // keeps the old list on screen until onPostExecute assigns this one.
                    newsItems = new ArrayList<>();
                    // With lastNewsId back at 0 and pageCount reset, the request is the same as
                    // the first load.
                    lastNewsId = 0;
                    pageCount = 0;
                    // Hides the spinner after 3 seconds whether or not the load has finished.
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    }, 3000);
                    new NewsLoadTask().execute();
                    ((MainActivity) activity).applyLocale(getPref("lng"));
                    // execute calls onPreExecute at once on this thread, which has already made
                    // loadingLayout visible. Hiding it here leaves only the pull spinner showing
                    // during a refresh.
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads one page. An AsyncTask instance can be executed only once, which is why every trigger
     * creates a new task.
     */
    public class NewsLoadTask extends AsyncTask<Void, Void, String> {
        // Filled off the UI thread and appended to newsItems in onPostExecute.
        public List<NewsItem> pageItems = new ArrayList<>();

        public NewsLoadTask() {
        }

        public String doInBackground(Void... params) {
            // The cursor is sent as a decimal string, for example "118". getPref returns "" for an
            // unset key.
            String response = new NewsFeedFetcher().fetchNewsFeed("" + lastNewsId, getPref("lng"), getPref("country"), NewsFragment.this.activity);
            Log.e(NewsFragment.this.logTag, "Response from url: " + response);
            // A null response means fetchNewsFeed caught an exception.
            if (response != null && response != "failure") {
                try {
                    // Expects an object holding a "newsfeed" array. A missing field in any entry
                    // throws JSONException and drops the rest of the page, but entries already
                    // added are still kept.
                    JSONArray newsFeed = new JSONObject(response).getJSONArray("newsfeed");
                    int i = 0;
                    while (i < newsFeed.length()) {
                        JSONObject o = newsFeed.getJSONObject(i);
                        String id = o.getString("id");
                        String title = o.getString("title");
                        String text = o.getString("text");
                        String tag = o.getString("tag");
                        String img = o.getString("img");
                        String source = o.getString("source");
                        String lang = o.getString("lng");
                        String views = o.getString("views");
                        String saved = o.getString("saved");
                        String link = o.getString("link");
                        String video = o.getString("video");
                        String created = o.getString("createdAt");
                        String like_status = o.getString("like_status");
                        String like = o.getString("like");
                        String dislike = o.getString("dislike");
                        NewsItem item = new NewsItem();
                        item.id = id;
                        item.title = decodeBase64(title);
                        item.text = decodeBase64(text);
                        item.tag = decodeBase64(tag);
                        item.img = img;
                        item.source = source;
                        item.lng = lang;
                        item.views = views;
                        item.saved = saved;
                        item.link = link;
                        item.video = video;
                        item.createdAt = created;
                        item.likeStatus = like_status;
                        item.likes = like;
                        item.dislike = dislike;
                        pageItems.add(item);
                        // app_version is read only from the first entry. If it is missing, the
                        // JSONException goes to the outer catch and the method returns null, even
                        // though that first item is already in pageItems. A value that is not a
                        // number only skips the save.
                        if (i == 0) {
                            latestAppVersion = o.getString("app_version");
                            try {
                                SharedPreferences sp = activity.getSharedPreferences("update", Context.MODE_PRIVATE);
                                SharedPreferences.Editor e = sp.edit();
                                e.putInt("app_version", Integer.parseInt(latestAppVersion));
                                // commit writes synchronously, which is acceptable here because
                                // this runs on the background thread.
                                e.commit();
                            } catch (Exception ex) {
                            }
                        }
                        ++i;
                    }
                    // "1" marks success even when the array is empty.
                    return "1";
                } catch (JSONException e2) {
                    Log.e(logTag, "Json parsing error: " + e2.getMessage());
                }
            } else {
                Log.e(logTag, "Couldn't get json from server.");
            }
            // null makes onPostExecute show the no-news toast.
            return null;
        }

        /**
         * Runs on the UI thread before doInBackground, so loading is already true when the fetch
         * starts.
         */
        public void onPreExecute() {
            super.onPreExecute();
            loading = true;
            loadingLayout.setVisibility(View.VISIBLE);
        }

        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // This runs before the result check, so entries parsed before a JSON error still join
            // newsItems. The adapter is only notified on success.
            newsItems.addAll(pageItems);
            loadingLayout.setVisibility(View.GONE);
            if ("1".equals(result)) {
                ++pageCount;
                // newsItems only grows between refreshes, so it can be empty only when the first
                // page since creation or refresh has no entries.
                if (newsItems.size() == 0) {
                    noDataImage.setVisibility(View.VISIBLE);
                    tryAgainText.setVisibility(View.VISIBLE);
                } else {
                    noDataImage.setVisibility(View.GONE);
                    tryAgainText.setVisibility(View.GONE);
                }
                // The adapter gets the list object itself. After a refresh, this is where the new
                // list replaces the old one.
                adapter.items = newsItems;
                adapter.notifyDataSetChanged();
                // The smallest id loaded so far is sent as the cursor for the next page
                if (!newsItems.isEmpty()) {
                    // Scans every loaded item, not just the new page. With ids 120, 118 and 125 it
                    // starts at 120, drops to 118 and keeps 118, so the next request sends
                    // news_id=118.
                    lastNewsId = Integer.parseInt(NewsFragment.this.newsItems.get(0).id);
                    for (int i = 1; i < newsItems.size(); ++i) {
                        if (lastNewsId > Integer.parseInt(newsItems.get(i).id)) {
                            lastNewsId = Integer.parseInt(newsItems.get(i).id);
                        }
                    }
                }
            } else {
                Toast.makeText(NewsFragment.this.activity, NewsFragment.this.activity.getResources().getString(R.string.no_news), Toast.LENGTH_LONG).show();
            }
            // Cleared on both success and failure, so the scroll listener and refresh can start
            // another load.
            loading = false;
        }
    }
}
