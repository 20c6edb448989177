/*
 * Shows one news item on a share screen and lets the user send its title and a generated link
 * through the system share chooser. onCreate picks a light or dark layout from the stored "dark"
 * flag and configures the shared image loader. It then reads an "extraData" extra: an "on" prefix
 * starts NewsFetchTask to download the item, and any other prefix loads it from the offline
 * database. Either path ends in bindViews, which fills the views from the shared post field.
 * shareButton reads the same post, so it expects bindViews to have run first.
 */
package com.garsalia.deirvlonnews;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.db.FeedOfflineDb;
import app.db.NewsItem;
import app.news.net.NewsFetcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share extends AppCompatActivity {
    /**
     * Current item. It starts as a blank NewsItem and is replaced by the database row or by the
     * last item parsed from the server response.
     */
    public NewsItem post;
    public TextView titleView, tagView, timeView;
    public ImageView photoView, iconView, playerView;
    /**
     * Item id taken from the part of the intent extra after the separator. The background fetch
     * also reads it.
     */
    public String postId;
    public ProgressBar loadingBar;
    public ImageLoader imageLoader;
    //tag for logging
    public String logTag = Post.class.getSimpleName();

    //(entry point)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings live in the "GarsaliaNews" preferences file, private mode. The "dark" flag
        // picks the layout, and it must be set before bindViews looks up views by id.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
        boolean dark = settings.getBoolean("dark",false);
        if(dark){
            setContentView(R.layout.share_dk);
        }else {
            setContentView(R.layout.share);
        }

        //+ create single news object
        post = new NewsItem();

            // Images are kept in memory only and scaled to exactly fit their target size.
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(false);
            optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
            DisplayImageOptions options = optionsBuilder.build();
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
            configBuilder.defaultDisplayImageOptions(options);
            configBuilder.diskCacheExtraOptions(480, 320, null);
            ImageLoaderConfiguration config = configBuilder.build();
            // The same singleton is initialised on every onCreate, and the field keeps a reference
            // to it for bindViews.
            ImageLoader.getInstance().init(config);
            imageLoader = ImageLoader.getInstance();

            // The extra must be present and contain the "·" separator. Otherwise the split or
            // parts[1] throws and the screen fails to open. Example: "on·42" fetches item 42 from
            // the server.
            String intentData = getIntent().getStringExtra("extraData");
            String[] parts = intentData.split("·");
            if(parts[0].equals("on"))
            {   postId = parts[1];
                NewsFetchTask newsFetchTask = new NewsFetchTask();
                newsFetchTask.execute();
            }else{
                // Any prefix other than "on" reads the item locally and binds at once, with no
                // progress toast.
                postId = parts[1];
                FeedOfflineDb feedDb = new FeedOfflineDb(this);
                post = feedDb.getFeedByNewsId(postId);
                bindViews();
            }
        // Creates a "GarsaliaNews" folder under external storage. mkdir makes only that last
        // level, and any failure is ignored so the screen still opens.
        try{File root = Environment.getExternalStorageDirectory();
            File myDir = new File(root.getAbsolutePath() + "/GarsaliaNews/");
            myDir.mkdir();
        }catch(Exception e) {}
        }

    //go back to the previous screen
    public void back(View view) { finish(); }

    //decodes Base 64
    public String decodeBase64(String coded) {
        // The bytes are turned into text with the platform default charset, which is UTF-8 on
        // Android.
        byte[] decodedBytes = Base64.decode(coded, Base64.DEFAULT);
        return new String(decodedBytes);
    }

    //binds the values of the current news item onto the screen
    public void bindViews() {
        // Views are looked up on every call, so this works after either layout variant and on
        // either load path.
        titleView = (TextView) findViewById(R.id.tvTitle);
        tagView = (TextView) findViewById(R.id.tvTag);
        timeView = (TextView) findViewById(R.id.tvTime);
        TextView viewsView = (TextView) findViewById(R.id.tvDots);
        photoView = (ImageView) findViewById(R.id.ivPhoto);
        iconView = (ImageView) findViewById(R.id.ivIcon);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        playerView = (ImageView) findViewById(R.id.ivPlayer);
        //+bind text values onto views
        titleView.setText(post.title);
        // Prefixes the tag with "#", so a tag "sport" shows as "#sport".
        tagView.setText("#" + post.tag);
        try{
            String createdAt = post.createdAt;
            // createdAt must match this pattern, e.g. "2020-05-01 13:45:00". On a parse failure
            // the time view keeps its layout text.
            SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d=fmt.parse(createdAt);
            // Shows a relative time such as "5 minutes ago" with minute resolution. Times older
            // than an hour switch to a date-and-time form.
            CharSequence relativeTime = DateUtils.getRelativeDateTimeString(this, d.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0);
            timeView.setText(relativeTime);
        }catch(Exception e){

        }
        //+loading Image
        try{
            // When img holds a comma-separated list, only the first entry is loaded as the photo
            // URL. A single value is used whole.
            imageLoader.loadImage(post.img.indexOf(",")!=-1?post.img.split(",")[0]:post.img,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            photoView.setImageBitmap(loadedImage);
                            loadingBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Bitmap cachedImage;
                            try {
                                // If the URL load fails, the whole img string is tried as Base64
                                // image data. If decoding throws, the bundled logo drawable is
                                // shown instead.
                                byte[] image = Base64.decode(post.img, Base64.DEFAULT);
                                cachedImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                            }catch(Exception e){
                                cachedImage = BitmapFactory.decodeResource(getResources(),R.drawable.garsalia_news_full);
                            }
                            photoView.setImageBitmap(cachedImage);
                            loadingBar.setVisibility(View.GONE);
                        }                                });
            // The source field is loaded as the small source icon. A failure leaves the icon as
            // set in the layout.
            imageLoader.loadImage(post.source, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    iconView.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }                                });


        }catch(Exception e){}
        // An empty string or "none" means the item has no video, so the player overlay is hidden.
        if(post.video.equals("") || post.video.equals("none")){
            //no video, hide the player icon
            playerView.setVisibility(View.GONE);
        }else{
            playerView.setVisibility(View.VISIBLE);
        }
        // The share button is shown only after binding, so a share can't start before post holds
        // data.
        ImageButton shareButton = (ImageButton) findViewById(R.id.ibShare);
        shareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a plain-text message with the title, a blank line and a link, then opens the system
     * chooser.
     */
    public void shareButton(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String title = post.title;
        // post.id must be a decimal int or parseInt throws. For example, "255" becomes "ff".
        String id = Integer.toHexString(Integer.parseInt(post.id));
        // The link parameter is a random number from 1500000 to 3500000 in hex (always six
        // digits), followed by the hex id, Base64-encoded. Example: 1500000 gives "16e360", so id
        // 255 yields "16e360ff" before encoding. Base64.DEFAULT adds a trailing newline.
        sendIntent.putExtra(Intent.EXTRA_TEXT, title+"\n\n http://portal.example/dnews?n="+ Base64.encodeToString((Integer.toHexString(Integer.parseInt((new Random().nextInt(2000001) + 1500000)+""))+id).getBytes(),Base64.DEFAULT));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Image"));
    }

    //Async task class to fetch the news item from the server
    public class NewsFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //fetch the news item from the server
        @Override
        public String doInBackground(Void... arg0) {
            // Stays null unless the JSON parses, and onPostExecute uses that to choose between
            // binding and the error toast.
            String done = null;
            //url setup and profile id
            NewsFetcher fetcher = new NewsFetcher();
            // Sends the user id stored as "id_u" (0 if absent) as a string, together with the
            // requested postId.
            String jsonStr = fetcher.fetchNews(Share.this,postId,getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE).getInt("id_u",0)+"");
            Log.e(logTag, "Response from url: " + jsonStr);
            //parse the news object from the JSON fetched from the server
            if (jsonStr != null && jsonStr != "failure") {
                // Each element must have every key read below, or getString throws and the whole
                // response counts as failed.
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting the news JSON array
                    JSONArray news = jsonObj.getJSONArray("news");
                    // looping through All News items
                    for (int i = 0; i < news.length(); i++) {

                        // Each element overwrites post, so only the last one is kept. An empty
                        // "news" array still reports success, leaving the blank item from
                        // onCreate.
                        JSONObject c = news.getJSONObject(i);
                        String id = c.getString("id");
                        String title = c.getString("title");
                        String text = c.getString("text");
                        String tag = c.getString("tag");
                        String img = c.getString("img");
                        String source = c.getString("source");
                        String lng = c.getString("lng");
                        String views = c.getString("views");
                        String saved = c.getString("saved");
                        String link = c.getString("link");
                        String video = c.getString("video");
                        String createdAt = c.getString("createdAt");
                        String likeStatus = c.getString("like_status");
                        String like = c.getString("like");
                        String dislike = c.getString("dislike");
                        //create and store Newsitem object for this iteration
                        NewsItem news_item = new NewsItem();
                        news_item.id = id;
                        // Title, text and tag arrive Base64-encoded. The remaining fields are
                        // stored as received.
                        news_item.title = decodeBase64(title);
                        news_item.text = decodeBase64(text);
                        news_item.tag = decodeBase64(tag);
                        news_item.img = img;
                        news_item.source = source;
                        news_item.lng = lng;
                        news_item.views = views;
                        news_item.saved = saved;
                        news_item.link = link;
                        news_item.video = video;
                        news_item.createdAt = createdAt;
                        news_item.likeStatus = likeStatus;
                        news_item.likes = like;
                        news_item.dislike = dislike;

                        post = news_item;
                    }

                    done = "1";
                } catch (JSONException e) {
                    Log.e(logTag, "Json parsing error: " + e.getMessage());
                }

            } else {
                Log.e(logTag, "Couldn't get json from server.");
            }

            return done;
        }

        @Override
        public void onPostExecute(String done) {
            super.onPostExecute(done);
            // Runs on the main thread, so the views can be updated here.
            if (done == "1") {
                bindViews();
            } else {
                // Shown when the fetch or parse failed, and the screen stays unbound.
                Toast.makeText(Share.this,getResources().getString(R.string.no_news),Toast.LENGTH_LONG).show();
            }
        }

    }
}
