/*
 * Shows a paged, interest-based news feed with a row of tags above it. onActivityCreated binds the
 * views and calls refresh, which resets the paging state, rebuilds the tag row and starts a
 * FeedLoadTask. The task posts the top tag names, language, tag, country and oldest known news id
 * to the server and parses the returned JSON page. Back on the UI thread it appends that page to
 * newsItems and stores the smallest id as the cursor for the next page. Scrolling to the end while
 * idle loads the next page, and the loading flag stops the scroll and pull handlers from starting
 * a second task.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CategoryAdapter;
import app.adapter.NewsAdapter;
import app.db.NewsItem;
import app.db.Tag;
import app.db.TagDb;
import app.news.net.StreamReader;

import com.garsalia.deirvlonnews.MainActivity;
import com.garsalia.deirvlonnews.R;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForYouFragment extends androidx.fragment.app.Fragment implements CategoryAdapter.CategoryListener {
    // Initialize Variables
    public int firstVisibleItem, visibleItemCount, totalItemCount;
    public String prefsName = "GarsaliaNews";
    public RelativeLayout loadingLayout;
    public List<Tag> tags;
    public CategoryAdapter tagsAdapter;
    public Activity activity;
    public SwipeRefreshLayout refreshLayout;
    public ImageView noDataImage;
    public TextView tryAgainText;
    public RecyclerView recyclerView;
    public NewsAdapter newsAdapter;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute; the scroll and pull handlers
     * start no task while it is true.
     */
    public boolean loading = false;
    /**
     * Every page loaded since the last refresh; the adapter is given this same list, and refresh
     * replaces it with a new one rather than clearing it.
     */
    public List<NewsItem> newsItems = new ArrayList<>();

    /**
     * Paging cursor sent as news_id: 0 asks for the first page, and after each load it holds the
     * smallest id in newsItems.
     */
    public int oldestNewsId = 0;
    /**
     * Incremented once per finished task, whether or not that load got data; refresh resets it.
     */
    public int pageCount = 0;
    public String logTag = "News - Load= ";
    /**
     * Copied at the start of each background load and sent as the tag form field; starts as
     * "none".
     */
    public String currentTag = "none";
    /**
     * Language setting captured in onActivityCreated; refresh recreates the activity when the
     * stored setting no longer matches it.
     */
    public String currentLanguage = "";
    public TabLayout tabLayout;
    public ForYouFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one, container, false);
    }

    /**
     * Decodes with default flags and builds the string with the platform default charset; input
     * that is not valid Base64 throws IllegalArgumentException.
     */
    public String decodeBase64(String coded){
        return new String(Base64.decode(coded, Base64.DEFAULT));
    }

    /**
     * Returns "" for a missing key. It needs activity, so it works only after onActivityCreated
     * has assigned it.
     */
    public String getPref(String key){
        return activity.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key,"");
    }

    public boolean isAutoInterest()
    {
        String autoInterest = getPref("auto-interest");
        // An unset value counts as on, so only a stored value other than "" or "true" selects the
        // "-manuel" tag database.
        return (autoInterest.equals("") || autoInterest.equals("true"));
    }

    /**
     * Starts the feed over from the first page and rebuilds the tag row. A changed "lng" setting
     * recreates the activity, because currentLanguage is only captured in onActivityCreated.
     */
    public void refresh() {

        loadingLayout.setVisibility(RelativeLayout.VISIBLE);

        // Clear feed
        newsItems = new ArrayList<>();
        // With the cursor back at 0 the next request asks for the first page. The old list object
        // stays in the adapter until onPostExecute hands it the new one.
        oldestNewsId = 0;
        pageCount = 0;

        // Refresh Tags first: opening the tag database here creates it, before the feed task
        // opens it on its own thread.
        loadTags();

        // Refresh Feed
        try {
            // A new task each time, as an AsyncTask instance can be executed only once.
            FeedLoadTask feedTask = new FeedLoadTask();
            feedTask.execute();
        } catch (Exception ignored) {}

        ((MainActivity) activity).applyLocale(getPref("lng"));
        if (!getPref("lng").equals(currentLanguage)){
            activity.recreate();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set first: getPref, loadTags and the view lookups below all go through activity.
        this.activity = getActivity();

        // Find UI
        noDataImage = activity.findViewById(R.id.ivNoData1);
        tryAgainText = activity.findViewById(R.id.tvTryAgain1);
        tabLayout= activity.findViewById(R.id.sliding_tabs);
        newsAdapter = new NewsAdapter(activity, true, false);
        recyclerView = activity.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(newsAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = manager.getItemCount();
                ForYouFragment.this.firstVisibleItem = manager.findFirstVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads only when the last visible position lands exactly on the end or two short
                // of it. With 20 items and 5 visible, first visible 15 (sum 20) or 13 (sum 18)
                // triggers a load, while 14 (sum 19) does not.
                if (firstVisibleItem + visibleItemCount == totalItemCount - 2 || firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Only the change to the idle state can start a load, not the start of a drag
                    // or fling.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (!loading) {
                            new FeedLoadTask().execute();
                        }
                    }
                }
            }
        });
        refreshLayout = activity.findViewById(R.id.pullToRefreshFeed1);
        loadingLayout = activity.findViewById(R.id.rlListLoad);

        // Captured before refresh runs, so its language comparison does not recreate the activity
        // on the first load.
        this.currentLanguage = getPref("lng");

        // Load feed and tags
        refresh();
        // Refresh feed
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                if (!loading) {
                    refresh();
                    // The spinner is stopped as soon as the task starts; the loading overlay shown
                    // by refresh covers the wait.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // Load tags
        loadTags();

        // Event of retry button on error
        TextView tryAgainText = activity.findViewById(R.id.tvTryAgain1);
        // Tapping the try-again text reruns refresh from the first page.
        tryAgainText.setOnClickListener(new RetryClickListener(this));
    }


    /**
     * Builds the tag row from the selected TagDb, sorted by ascending count, or from an empty list
     * if anything throws. The "for you" tag is then appended and the list reversed so that it
     * comes first. Counts 2, 5, 9 become [for you, 9, 5, 2]; with more than 3 entries, that row
     * also gets a "........." entry at the end.
     */
    public void loadTags(){
        List<Tag> tagsDb;
        try{
            TagDb tagDB;
            if (!isAutoInterest()){
                tagDB = new TagDb(activity, getPref("lng") + "-manuel");
            }else{
                tagDB = new TagDb(activity, getPref("lng"));
            }
            tagsDb = tagDB.getAllTags();
            Collections.sort(tagsDb, new OrderComparator());
            tagDB.close();
        }catch (Exception e){
            tagsDb = new ArrayList<>();
        }
        tags = tagsDb;
        Tag firstTag = new Tag();
        firstTag.name = getResources().getString(R.string.for_you);
        tags.add(firstTag);
        Collections.reverse(tags);
        if (tags.size() > 3){
            Tag lastTag = new Tag();
            lastTag.name = ".........";

            tags.add(lastTag);
        }
        tagsAdapter = new CategoryAdapter(tags, activity, this);
        RecyclerView hsvTags = activity.findViewById(R.id.hsvTags);
        hsvTags.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        hsvTags.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        hsvTags.setAdapter(tagsAdapter);
    }

    /**
     * Ascending by count, so the highest counts end up last; loadTags and the background load both
     * rely on that order.
     */
    public class OrderComparator implements Comparator<Tag> {
        public int compare(Tag one, Tag other) {
            return one.count - other.count;
        }
    }

    /**
     * Loads one page: the interest query and HTTP request run in doInBackground, and results reach
     * the fragment's fields only in onPostExecute on the UI thread.
     */
    public class FeedLoadTask extends AsyncTask<Void, Void, String> {
        // Filled off the UI thread and appended to newsItems in onPostExecute.
        public List<NewsItem> pageItems = new ArrayList<>();

        @Override public void onPreExecute() {
            // Runs on the UI thread before the background work, so the flag is set before the
            // scroll handler can check it again.
            super.onPreExecute(); loading = true;
        }

        @Override public String doInBackground(Void... arg0) {
            // Init req
            StreamReader reader = new StreamReader();
            String response = null;

            // Read once, so the request uses one value even if the field changes mid-load.
            String tag = currentTag;

            TagDb tagDB;
            if (!isAutoInterest()){
                tagDB = new TagDb(activity, getPref("lng") + "-manuel");
            }else{
                tagDB = new TagDb(activity, getPref("lng"));
            }

            // Load interest
            List<Tag> tagsDb = tagDB.getAllTags();
            // Ascending sort, so the loop below walks from the end to take the largest counts.
            Collections.sort(tagsDb, new OrderComparator());

            JSONArray interestJsonList = new JSONArray();
            // Sends up to six names, the highest-count tags from the ascending sort, in descending
            // count order. With 10 tags that is indices 9 down to 4; with no tags the array is
            // "[]".
            for (int i = tagsDb.size()-1; i >= 0 && i >= tagsDb.size()-6; i--) {
               interestJsonList.put(tagsDb.get(i).name);
            }
            tagDB.close();

            // Base64 of the JSON text, e.g. ["sport"]; DEFAULT mode adds a trailing newline, which
            // URLEncoder later turns into %0A.
            String interest = Base64.encodeToString(interestJsonList.toString().getBytes(), Base64.DEFAULT);

            Log.d(logTag, interest);

            // Init request data
            String lng = getPref("lng");
            String newsId = oldestNewsId + "";
            String country = getPref("country");

            String serverUrl = activity.getResources().getString(R.string.server) + "news_feed_for_you.php";

            // Making a request to url and getting response
            try {

                URL serverUrlObj = new URL(serverUrl);
                HttpURLConnection httpCon = (HttpURLConnection) serverUrlObj.openConnection();
                String dataInterest = URLEncoder.encode(interest, "UTF-8");
                String dataLng = URLEncoder.encode(lng, "UTF-8");
                String dataTag = URLEncoder.encode(tag, "UTF-8");
                String dataNewsId = URLEncoder.encode(newsId, "UTF-8");
                String dataCountry = URLEncoder.encode(country, "UTF-8");
                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("User-Agent", "Newsfeed/5.0");
                httpCon.setRequestProperty("Accept-Language", "UTF-8");
                // Needed so getOutputStream can be called to write the form body.
                httpCon.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(httpCon.getOutputStream());
                wr.write("interest=" + dataInterest + "&lng=" + dataLng + "&tag=" + dataTag + "&news_id=" + dataNewsId + "&country=" + dataCountry);
                wr.flush();
                wr.close();
                // getInputStream throws IOException for error HTTP statuses, so such replies end
                // in the catches below with response still null.
                response = reader.readStream(new BufferedInputStream(httpCon.getInputStream()));
                httpCon.disconnect();
            } catch (MalformedURLException e) {
                Log.e(reader.TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(reader.TAG, "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(reader.TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(reader.TAG, "Exception: " + e.getMessage());
            }

            Log.e(logTag, "Response from url: " + response);

            // The literal reply "failure" is handled like no reply.
            if (response != null && !response.equals("failure")) {
                try {
                    // Expects an object with a "newsfeed" array whose entries carry every key read
                    // below. A missing key throws JSONException, yet items parsed before it stay
                    // in pageItems and are still shown.
                    JSONObject jsonObj = new JSONObject(response);

                    JSONArray newsList = jsonObj.getJSONArray("newsfeed");
                    for (int i = 0; i < newsList.length(); i++) {
                        JSONObject newsItem = newsList.getJSONObject(i);

                        String id = newsItem.getString("id");
                        String title = newsItem.getString("title");
                        String text = newsItem.getString("text");
                        String newsTag = newsItem.getString("tag");
                        String img = newsItem.getString("img");
                        String source = newsItem.getString("source");
                        String newsLng = newsItem.getString("lng");
                        String views = newsItem.getString("views");
                        String saved = newsItem.getString("saved");
                        String link = newsItem.getString("link");
                        String video = newsItem.getString("video");
                        String createdAt = newsItem.getString("createdAt");
                        String likeStatus = newsItem.getString("like_status");
                        String like = newsItem.getString("like");
                        String dislike = newsItem.getString("dislike");

                        NewsItem item = new NewsItem();

                        item.id = id;
                        // Title, text and tag arrive Base64-encoded; the other fields are stored
                        // as received.
                        item.title = decodeBase64(title);
                        item.text = decodeBase64(text);
                        item.tag = decodeBase64(newsTag);
                        item.img = img;
                        item.source = source;
                        item.lng = newsLng;
                        item.views = views;
                        item.saved = saved;
                        item.link = link;
                        item.video = video;
                        item.createdAt = createdAt;
                        item.likeStatus = likeStatus;
                        item.likes = like;
                        item.dislike = dislike;
                        pageItems.add(item);
                    }
                    // onPostExecute does not branch on this value; it appends pageItems either
                    // way.
                    return "1";
                } catch (JSONException e) {
                    Log.e(logTag, "Json parsing error: " + e.getMessage());
                }
            } else {
                Log.e(logTag, "Couldn't get json from server.");
            }
            return null;
        }

        @Override public void onPostExecute(String result) {
            // Runs on the UI thread after every load, successful or not.
            super.onPostExecute(result); loadingLayout.setVisibility(RelativeLayout.GONE);
            newsItems.addAll(pageItems);

            // Remove nodata if have data
            if (newsItems.size() == 0){
                noDataImage.setVisibility(ImageView.VISIBLE);
                tryAgainText.setVisibility(TextView.VISIBLE);
                tabLayout.getTabAt(1).select();
            }else{
                noDataImage.setVisibility(ImageView.GONE);
                tryAgainText.setVisibility(TextView.GONE);
            }

            pageCount++;

            // Find oldest news id
            if (newsItems.size() != 0){
                oldestNewsId = Integer.parseInt(newsItems.get(0).id);
                for (int i = 1; i < newsItems.size(); i++) {
                    if (oldestNewsId > Integer.parseInt(newsItems.get(i).id)){
                        oldestNewsId = Integer.parseInt(newsItems.get(i).id);
                    }
                }
            }

            loading = false;

            // The adapter gets the same list object, so later appends reach it before each notify.
            newsAdapter.items = newsItems;
            newsAdapter.notifyDataSetChanged();
        }
    }
}
