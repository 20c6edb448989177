/*
 * Shows one news item in a WebView, reached either by a deep link that carries an encoded post id
 * or by an in-app intent whose "extraData" payload names a post id or a web page. A post id is
 * resolved by NewsFetchTask. It fetches JSON off the UI thread and fills the shared post field,
 * then on the UI thread loads the item's link, records it in history, refreshes the save icon and
 * bumps the tag count. A one-second Handler loop times reading from onCreate until the user
 * leaves, when pauseTimer reports the seconds. The save, like, dislike, share and source handlers
 * all act on that same post field.
 */
package com.garsalia.deirvlonnews;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.PostWebAdListener;
import app.ui.PostWebViewClient;
import app.db.FeedOfflineDb;
import app.db.LocalHistoryDb;
import app.db.NewsItem;
import app.db.Tag;
import app.db.TagDb;
import app.feedback.FeedbackTask;
import app.news.net.NewsFetcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostWeb extends AppCompatActivity {

    /**
     * Built from the Post activity's name, so this screen logs under that tag.
     */
    public String logTag = Post.class.getSimpleName();
    /**
     * Replaced by the fetched item in NewsFetchTask. Until then it holds a fresh NewsItem, and
     * every action handler reads whichever is current.
     */
    public NewsItem post;
    public WebView webView;
    /**
     * Holds a numeric post id in reader mode or the full page URL in web mode, and is sent with
     * every feedback event from logEvent.
     */
    public String postId;
    /**
     * Set only by refreshSaveIcon. True means the post is not stored offline, so the next savePost
     * inserts it; false means the next tap deletes it.
     */
    public boolean isSaved = false;
    /**
     * True only for "web" payloads; then savePost closes the screen instead of refreshing the
     * icon.
     */
    public boolean isWebMode = false;
    public ImageView readerButton,saveButton;
    public Handler handler;
    public int totalReadingSeconds,elapsedSeconds,elapsedMinutes;
    public long startTime,elapsedTime,elapsedMillis = 0;
    public ImageView shareButton;
    /**
     * Recomputes the elapsed time from startTime and reposts itself every 1000 ms, so the fields
     * lag real time by under a second; for example, 125,400 ms gives 2 minutes and 5 seconds.
     */
    public Runnable timerTask = new Runnable() {
        public void run() {
            elapsedTime = SystemClock.uptimeMillis() - startTime;
            elapsedMillis = elapsedTime;
            elapsedSeconds = (int) (elapsedMillis / 1000);
            elapsedMinutes = elapsedSeconds / 60;
            elapsedSeconds = elapsedSeconds % 60;
            handler.postDelayed(this, 1000);
        }
    };
    public RelativeLayout loadingLayout;
    public ProgressBar progressBar;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_web);
        loadingLayout = (RelativeLayout)findViewById(R.id.rlLoading);
        progressBar = (ProgressBar)findViewById(R.id.pbWeb);
        shareButton = (ImageView)findViewById(R.id.ivShare);
        shareButton.setVisibility(View.VISIBLE);
        post = new NewsItem();
        // Memory-only image caching, installed on the ImageLoader singleton before anything can
        // request an image.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheExtraOptions(480, 320, null)
                .build();

        ImageLoader.getInstance().init(config);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Must exist before the timer is posted below and before any back handler calls
        // pauseTimer.
        handler = new Handler();
        Intent intent = getIntent();
        // A link in the intent's data means an external deep link; otherwise the extras are
        // handled as an in-app launch.
        if(intent.getData() != null){
            Uri deepLink = intent.getData();
            try {
                // Only links containing both "dnews" and "?n=" are accepted. Any other link, or
                // any exception while decoding, sends the user to MainActivity and returns before
                // the timer and the ad are set up.
                if(deepLink.toString().indexOf("dnews") != -1 && deepLink.toString().indexOf("?n=") != -1){
                    if(deepLink.toString().indexOf("&")!=-1){
                        // The n value runs up to the first "&", so later query parameters are
                        // ignored. The decoded text loses its first six characters and the rest is
                        // read as hex; a decoded "abcdef2a" gives postId "42".
                        String base64 = decodeBase64(deepLink.toString().substring(deepLink.toString().indexOf("n=")+2,deepLink.toString().indexOf("&")));
                        postId = ""+ Integer.parseInt(base64.substring(6,base64.length()), 16);
                    }
                    else{
                        String base64 = decodeBase64(deepLink.toString().substring(deepLink.toString().indexOf("n=")+2,deepLink.toString().length()));
                        postId = ""+ Integer.parseInt(base64.substring(6,base64.length()), 16);
                    }
                }
                else {
                    startActivity(new Intent(PostWeb.this,MainActivity.class));
                    finish();
                    return;
                }
            }
            catch (Exception e){
                startActivity(new Intent(PostWeb.this,MainActivity.class));
                finish();
                return;
            }
            isWebMode = false;
            NewsFetchTask task = new NewsFetchTask();
            task.execute();
        }
        else {
            // Reuses the in-app payload handling for the launching intent.
            onNewIntent(getIntent());
        }
        // Reading time is measured from here; pauseTimer turns it into seconds.
        startTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerTask, 0);
        MobileAds.initialize(PostWeb.this, new PostWebAdListener(PostWeb.this));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Decodes with default flags and builds the text in the platform default charset. Malformed
     * Base64 throws IllegalArgumentException, which the deep-link path catches.
     */
    public String decodeBase64(String coded){
        return new String(Base64.decode(coded, Base64.DEFAULT));
    }

    /**
     * Reopens the same postId in the Post reader with the "on" prefix and closes this screen.
     */
    public void onClickReader(View view){
        try {
            startActivity(new Intent(PostWeb.this,Post.class).putExtra("extraData", "on·" + postId));
            finish();
        }
        catch (Exception e){}
    }
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Bundle extras = newIntent.getExtras();
        if(extras != null){
            if(extras.containsKey("extraData")) {
                String data = getIntent().getStringExtra("extraData");
                String[] dataArray = data.split("·");
                if(dataArray[0].equals("on")){
                    postId = dataArray[1];
                    isWebMode = false;
                    new NewsFetchTask().execute();
                }
                else if(dataArray[0].equals("web") && isWebUrl(dataArray[1])){
                    postId = dataArray[1];
                    isWebMode = true;
                    webView = (WebView)findViewById(R.id.webView);
                    saveButton = (ImageView)findViewById(R.id.ivSaveButton);
                    readerButton = (ImageView)findViewById(R.id.ivReaderButton);
                    // No post is fetched here, so there is nothing for the reader to show.
                    readerButton.setVisibility(View.GONE);
                    webView.loadUrl(postId);
                    webView.setWebViewClient(new PostWebViewClient(PostWeb.this));
                    LocalHistoryDb localHistoryDb = new LocalHistoryDb(PostWeb.this);
                    // A plain web page is no post: only a loaded post goes to history and counts
                    // its tag.
                    if (!post.id.equals("")) localHistoryDb.saveFeed(post);
                    refreshSaveIcon();
                    if (!post.id.equals("")) incrementTagCount(post.tag);
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Scheme check ignores case; a URL with no scheme fails because the scheme is null.
     */
    private boolean isWebUrl(String url){
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Returns "1" when the response parses and null otherwise; onPostExecute branches on that.
     */
    public class NewsFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            NewsFetcher fetcher = new NewsFetcher();
            // The user id comes from the "id_u" preference, or 0 when it is absent.
            String json = fetcher.fetchNews(PostWeb.this,postId,""+ getApplicationContext().getSharedPreferences("GarsaliaNews",MODE_PRIVATE).getInt("id_u",0));
            Log.e(logTag, "Response from url: " + json);
            if (json != null && json != "failure") {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray feeds = jsonObject.getJSONArray("news");
                    // Each element overwrites post, so the last item wins. An empty array still
                    // returns "1" with post unchanged.
                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject feed = feeds.getJSONObject(i);
                        String id = feed.getString("id");
                        String title = feed.getString("title");
                        String content = feed.getString("text");
                        String category = feed.getString("tag");
                        String image = feed.getString("img");
                        String source = feed.getString("source");
                        String language = feed.getString("lng");
                        String views = feed.getString("views");
                        String saved = feed.getString("saved");
                        String link = feed.getString("link");
                        String video = feed.getString("video");
                        String created  = feed.getString("createdAt");
                        String likeStatus =  feed.getString("like_status");
                        String likeNumber =  feed.getString("like");
                        String dislikeNumber =  feed.getString("dislike");
                        NewsItem newsItem = new NewsItem();
                        newsItem.id = id;
                        // Only the title, text and tag arrive Base64-encoded; the other fields are
                        // stored as sent.
                        newsItem.title = decodeBase64(title);
                        newsItem.text = decodeBase64(content);
                        newsItem.tag = decodeBase64(category);
                        newsItem.img = image;
                        newsItem.source = source;
                        newsItem.lng = language;
                        newsItem.views = views;
                        newsItem.saved = saved;
                        newsItem.link = link;
                        newsItem.video = video;
                        newsItem.createdAt = created;
                        newsItem.likeStatus = likeStatus;
                        newsItem.likes = likeNumber;
                        newsItem.dislike = dislikeNumber;
                        post = newsItem;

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

        /**
         * Called before doInBackground() , this is UI thread
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * After completing background task , this is UI thread
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the views are looked up and filled; on failure only a toast appears and
            // the loading layout stays.
            if(result == "1"){
                webView = (WebView)findViewById(R.id.webView);
                saveButton = (ImageView)findViewById(R.id.ivSaveButton);
                readerButton = (ImageView)findViewById(R.id.ivReaderButton);
                readerButton.setVisibility(View.VISIBLE);
                // Shows the item's original page, not its text.
                webView.loadUrl(post.link);
                webView.setWebViewClient(new PostWebViewClient(PostWeb.this));
                LocalHistoryDb localHistoryDb = new LocalHistoryDb(PostWeb.this);
                localHistoryDb.saveFeed(post);
                refreshSaveIcon();
                incrementTagCount(post.tag);
                loadingLayout.setVisibility(View.GONE);
            }
            else{
                Toast.makeText(PostWeb.this,getResources().getString(R.string.no_news),Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Stops and reports the timer before closing, so reading time is logged.
     */
    public void back(View v){
        pauseTimer();
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting loop so it does not outlive the activity.
        handler.removeCallbacks(timerTask);
        super.onDestroy();
    }
    @Override
    public void onBackPressed (){
        pauseTimer();
        finish();
    }

    public void sharePost(View v){
        try {
            // Shares by the loaded post's id, not postId, so web-mode URLs are never passed on.
            startActivity(new Intent(PostWeb.this, Share.class).putExtra("extraData","on·"+post.id));
        }
        catch (Exception e){}
    }

    /**
     * When isSaved is true, a full row is inserted into feedOffline; otherwise the row found by
     * news id is deleted.
     */
    public void savePost(View v) {
        if(isSaved){
            FeedOfflineDb feedOfflineDb = new FeedOfflineDb(PostWeb.this);
            SQLiteDatabase db = feedOfflineDb.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id_news", post.id);
            values.put("title", post.title);
            values.put("text", post.text);
            values.put("tag", post.tag);
            // There is no photo bitmap here, so the image link is kept instead of Base64 bytes.
            values.put("img", post.img);
            values.put("source", post.source);
            values.put("lng", post.lng);
            values.put("views", post.views);
            values.put("saved", post.saved);
            values.put("link", post.link);
            values.put("video", post.video);
            values.put("ceratedAt", post.createdAt);
            values.put("like_status", post.likeStatus);
            values.put("likes", post.likes);
            values.put("dislike", post.dislike);
            db.insert("feedOffline", null, values);
            db.close();
            feedOfflineDb.close();
        }
        else{
            FeedOfflineDb feedOfflineDb = new FeedOfflineDb(PostWeb.this);
            feedOfflineDb.deleteFeed(feedOfflineDb.getFeedByNewsId(post.id));
            feedOfflineDb.close();
        }
        // In web mode the screen closes after the change instead of updating the icon.
        if(!isWebMode)
           refreshSaveIcon();
        else finish();
    }

    /**
     * Counts per language through a TagDb opened for the post's language. An existing tag gets
     * count + 1; a new one is inserted with count 1.
     */
    public void incrementTagCount(String tag){
        TagDb tagDb = new TagDb(PostWeb.this,post.lng);
        if(tagDb.existsByName(tag) == 1){
            Tag tw = tagDb.getTagByName( tag );
            tw.count++;
            tagDb.updateTag(tw);
        }
        else {
            SQLiteDatabase db = tagDb.getWritableDatabase();
            ContentValues index=new ContentValues();
            index.put("name",tag);
            index.put("count",1);
            db.insert("tags",null,index);
            db.close();
        }
        tagDb.close();
    }

    /**
     * Sums minutes and seconds, for example 2 and 5 give "125", reports it as an "analyze" event
     * and zeroes everything. A second call before a restart therefore reports "0".
     */
    public void pauseTimer() {
        handler.removeCallbacks(timerTask);
        totalReadingSeconds = (elapsedMinutes*60)+elapsedSeconds;
        logEvent(""+totalReadingSeconds,"analyze");
        elapsedTime = 0L;
        startTime = 0L;
        elapsedMillis = 0L;
        elapsedSeconds = 0;
        elapsedMinutes = 0;
    }

    /**
     * The timestamp uses the device's default time zone. otherId carries the reading seconds for
     * "analyze" or the new vote state for "like", alongside postId, user id, device id and the
     * "lng" preference, which defaults to "en".
     */
    public void logEvent(String otherId,String type) {
        final SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = dateFormatGmt.format(new Date());
        String android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        FeedbackTask feedbackTask = new FeedbackTask(postId,""+ getApplicationContext().getSharedPreferences("GarsaliaNews",MODE_PRIVATE).getInt("id_u",0),otherId,timeStamp,type,android_id,getApplicationContext().getSharedPreferences("GarsaliaNews",MODE_PRIVATE).getString("lng","en"),PostWeb.this);
        feedbackTask.execute();
    }

    /**
     * Requires saveButton to be looked up first, as both load paths do. The "dark" preference
     * picks the _dk icon variants.
     */
    public void refreshSaveIcon(){
        FeedOfflineDb feedOfflineDb = new FeedOfflineDb(PostWeb.this);
        if(feedOfflineDb.existsByNewsId(post.id) == 0){
            isSaved = true;
            if(getApplicationContext().getSharedPreferences("GarsaliaNews",MODE_PRIVATE).getBoolean("dark",false))
                saveButton.setImageResource(R.drawable.ic_save_dk);
            else
                saveButton.setImageResource(R.drawable.ic_save);
        }
        else{
            isSaved = false;
            if(getApplicationContext().getSharedPreferences("GarsaliaNews",MODE_PRIVATE).getBoolean("dark",false))
                saveButton.setImageResource(R.drawable.ic_delete_dk);
            else
                saveButton.setImageResource(R.drawable.ic_delete);
        }
    }

    /**
     * likeStatus "0" means no vote, "1" liked and "2" disliked. From "2" the vote moves to like,
     * for example likes 10 and dislike 3 become 11 and 2; from "1" the like is withdrawn; from "0"
     * a like is added.
     */
    public void actionLike(View v){
        try {
            if(post != null){
                if (!post.likeStatus.equals("0")){
                    if (post.likeStatus.equals("2")){
                        post.dislike = (Integer.parseInt(post.dislike)-1)+"";
                        post.likes = (Integer.parseInt(post.likes)+1)+"";
                        post.likeStatus = "1";
                        logEvent("1","like");
                    }
                    else {
                        post.likes = (Integer.parseInt(post.likes)-1)+"";
                        post.likeStatus = "0";
                        logEvent("0","like");
                    }
                }
                else {
                    post.likes = (Integer.parseInt(post.likes)+1)+"";
                    post.likeStatus = "1";
                    logEvent("1","like");
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Mirrors actionLike. From "1" the vote moves to dislike, from "2" the dislike is withdrawn,
     * and from "0" a dislike is added.
     */
    public void actionDislike(View v){
        if (!post.likeStatus.equals("0")){
            if (post.likeStatus.equals("1")){
                post.dislike = (Integer.parseInt(post.dislike)+1)+"";
                post.likes = (Integer.parseInt(post.likes)-1)+"";
                post.likeStatus = "2";
                logEvent("2","like");
            }
            else {
                post.dislike = (Integer.parseInt(post.dislike)-1)+"";
                post.likeStatus = "0";
                logEvent("0","like");
            }
        }
        else {
            post.dislike = (Integer.parseInt(post.dislike)+1)+"";
            post.likeStatus = "2";
            logEvent("2","like");
        }
    }

    public void initYouTubeVideo(View v){
        // The video address is passed under "url" as stored on the post.
        startActivity(new Intent(PostWeb.this,YoutubePlayer.class).putExtra("url",post.video));
    }

    /**
     * Opens the item's link in another app; a failure such as no app to handle it is ignored.
     */
    public void gototheSource(View v){
        try {
            if(post != null)
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post.link)));
        }
        catch (Exception e){}
    }

}
