/*
 * Shows one news post and records how the reader interacts with it. A post arrives by a deep-link
 * URI, whose query is decoded into a server id, or by an "extraData" extra that says whether to
 * fetch it online or read it from the offline table. Either path sets newsId and news, and ends in
 * populateViews, which fills the layout, logs the post to local history, bumps the tag counter and
 * offers text-to-speech for English. The save, like and dislike buttons change the local NewsItem
 * and the offline table, and report to the server through sendRequest. A one-second timer measures
 * reading time, which is sent when the reader leaves.
 */
package com.garsalia.deirvlonnews;

import androidx.appcompat.app.AppCompatActivity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.PostAdListener;
import app.adapter.StackAdapter;
import app.db.FeedOfflineDb;
import app.db.LocalHistoryDb;
import app.db.NewsItem;
import app.db.Tag;
import app.db.TagDb;
import app.feedback.FeedbackTask;
import app.news.net.NewsFetcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also acts as its own TextToSpeech init listener, so the engine built in
 * onActivityResult reports back to onInit here.
 */
public class Post
        extends AppCompatActivity
        implements TextToSpeech.OnInitListener {

    //==============================================================================================
    public String logTag = Post.class.getSimpleName();
    /**
     * View references are looked up in populateViews, so they stay null until a post has been
     * loaded.
     */
    public TextView sourceLinkView;
    public TextView percentageView;
    public TextView titleView;
    public TextView tagView;
    public TextView bodyView;
    public TextView timeView;
    public ImageView photoView;
    public ImageView iconView;
    public ProgressBar loadingBar;
    /**
     * Shows the share of likes among all votes, from 0 to 100, as set by updateLikeUi.
     */
    public ProgressBar percentageBar;
    public RelativeLayout loadingLayout;
    /**
     * Shared singleton, re-initialised in each onCreate with memory-only caching.
     */
    public ImageLoader imageLoader;
    /**
     * Swipeable stack of video and photo URLs, used only when a post has a video or more than one
     * image.
     */
    public CustomStackView photoList;
    public Handler uiHandler;
    //==============================================================================================
    public String newsId;
    /**
     * Starts as an empty NewsItem and is replaced by the fetched or stored post before
     * populateViews runs.
     */
    public NewsItem news;
    /**
     * Video URLs first, then image URLs, in the order the stack adapter shows them; item clicks
     * index into this list.
     */
    public List<String> photoUrls;
    /**
     * Set only when the first image finishes loading online; savePost compresses this bitmap, so
     * saving needs it to be non-null.
     */
    public Bitmap photoBitmap;
    public ImageView saveButton;
    public ImageView soundButton;
    public ImageView likeButton;
    public ImageView dislikeButton;
    public ImageView shareButton;
    public TextToSpeech textToSpeech;
    /**
     * Set by updateSaveIcon: true means the post is not yet in the offline table and the button
     * will save it; false means the button will delete it.
     */
    public boolean isSaved = false;
    //==============================================================================================
    public long startUptime;
    public long elapsedMillis;
    public int elapsedSeconds;
    public int elapsedMinutes;
    /**
     * Reading time in whole seconds, rebuilt from minutes and seconds when the reader leaves.
     */
    public int totalSeconds;
    public long elapsedTime = 0L;
    //==============================================================================================
    public RelativeLayout zoomLayout;
    public TouchImageView zoomImage;
    /**
     * True when the post was read from the offline table; it forces the single-image layout and
     * makes savePost close the activity.
     */
    public boolean isOffline = false;

    //----------------------------------------------------------------------------------------------
    /**
     * Keeps track of how long the post has been open
     */
    public Runnable timerTask = new Runnable() {
        // Recomputes minutes and seconds from the start uptime and then reposts itself, so it
        // keeps running until removeCallbacks stops it. For example, 125000 ms elapsed gives 125
        // s, which becomes 2 minutes and 5 seconds.
        @Override
        public void run() {
            elapsedMillis = SystemClock.uptimeMillis() - startUptime;
            elapsedTime = elapsedMillis;

            elapsedSeconds = (int) (elapsedTime / 1000);
            elapsedMinutes = elapsedSeconds / 60;
            elapsedSeconds = elapsedSeconds % 60;

            // Reposting from inside run keeps a one-second loop on the main thread without a
            // separate timer.
            uiHandler.postDelayed(this, 1000);
        }
    };
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Picks the dark or light layout from the saved preference before any view lookup, since
        // both layouts must supply the same view ids.
        super.onCreate(savedInstanceState);

        if (isDarkTheme()) {
            setContentView(R.layout.activity_post_dk);
        } else {
            setContentView(R.layout.activity_post);
        }

        loadingLayout = (RelativeLayout) findViewById(R.id.rlLoading);
        shareButton = (ImageView) findViewById(R.id.ivShare);
        shareButton.setVisibility(View.VISIBLE);

        if (isDarkTheme()) {
            shareButton.setImageResource(R.drawable.share_dk);
        } else {
            shareButton.setImageResource(R.drawable.share);
        }

        news = new NewsItem();

        // Image display options
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // Images are cached in memory only, so they are fetched again after the process restarts.
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions options = optionsBuilder.build();

        // Image loader configuration
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.defaultDisplayImageOptions(options);
        configBuilder.diskCacheExtraOptions(480, 320, null);
        ImageLoaderConfiguration config = configBuilder.build();

        // Calling init again on an already initialised ImageLoader leaves its existing
        // configuration in place, so only the first setup takes effect.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();

        // Created on the main thread, so the timer and its UI-thread fields run there.
        uiHandler = new Handler();

        Intent intent = getIntent();

        // A URI in the data means the activity was opened from a link; otherwise the post comes
        // from extras, handled in onNewIntent.
        if (intent.getData() != null) {

            Uri uri = intent.getData();

            try {
                // Only links that contain both "dnews" and "?n=" are accepted; anything else sends
                // the user to MainActivity.
                if (uri.toString().indexOf("dnews") != -1 && uri.toString().indexOf("?n=") != -1) {
                    // With no '&', the code runs from after "n=" to the end of the URI; otherwise
                    // it stops at the first '&', so later query parameters are ignored.
                    if (uri.toString().indexOf("&") == -1){

                        String dncode = uri.toString().substring(
                                uri.toString().indexOf("n=") + 2, uri.toString().length());

                        // The Base64 text is decoded, its first six characters are dropped, and
                        // the rest is read as hexadecimal. For example, a remainder of "1f" gives
                        // newsId "31".
                        String decodedCode = decodeBase64(dncode);
                        decodedCode = decodedCode.substring(6, decodedCode.length());
                        Integer code = Integer.parseInt(decodedCode, 16);
                        newsId = "" + code;

                    }else {
                        String dncode = uri.toString().substring(
                                uri.toString().indexOf("n=") + 2, uri.toString().indexOf("&"));

                        String decodedCode = decodeBase64(dncode);
                        decodedCode = decodedCode.substring(6, decodedCode.length());
                        Integer code = Integer.parseInt(decodedCode, 16);
                        newsId = "" + code;
                    }
                } else {
                    // The return skips the timer and ad setup, because this activity is already
                    // finishing.
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }

            isOffline = false;
            new LoadNewsTask().execute();
        } else {
            // Reuses the extras path so that a fresh launch and a relaunch of a running activity
            // parse extraData the same way.
            onNewIntent(getIntent());
        }

        // The timer starts even before the post has loaded, so fetch time counts as reading time.
        startUptime = SystemClock.uptimeMillis();
        uiHandler.postDelayed(timerTask, 0);

        MobileAds.initialize(this, new PostAdListener(this));

        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //if request code is same we pass as argument in startActivityForResult
        if (requestCode == 0) {

            // Request code 0 comes only from the TTS data check started in populateViews; a pass
            // builds the engine, and onInit completes its setup.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                //we need to create the object of TextToSpeech Class here
                textToSpeech = new TextToSpeech(this, this);
            } else {
                //Data is missing on device for running TTS, so ask the system to install the TTS data
                Intent installTTSIntent = new Intent();
                // Sends the user to install voice data; no engine is created, so readArticle does
                // nothing until a later check passes.
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }

        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onInit(int status) {
        // Sets US English only when it is reported as exactly LANG_AVAILABLE; other results, such
        // as country or variant matches, keep the engine default.
        if (status == TextToSpeech.SUCCESS) {
            if (textToSpeech.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
                textToSpeech.setLanguage(Locale.US);
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Loads the post passed in the intent's extras, also when post is already opened
     * @param newIntent
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        // The activity is not re-created for a new intent here, so the same fields are overwritten
        // with the new post.
        super.onNewIntent(newIntent);

        Bundle notificationData = newIntent.getExtras();
        if (notificationData != null && notificationData.containsKey("extraData")) {
            // Loads news from the intent. 1-st part states if
            // news is online or offline(saved)

            String[] dataArr = newIntent.getStringExtra("extraData").split("[·^]");
            // Online posts are fetched off the main thread, and populateViews runs when the fetch
            // finishes.
            if (dataArr[0].equals("on")) {
                newsId = dataArr[1];
                isOffline = false;
                new LoadNewsTask().execute();
            } else if (dataArr[0].equals("off")) {
                newsId = dataArr[1];
                isOffline = true;
                FeedOfflineDb db = new FeedOfflineDb(this);
                news = db.getFeedByNewsId(newsId);
                db.close();
                loadingLayout.setVisibility(View.GONE);
                populateViews();
            }
        }
    }
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    /**
     * Decodes a Base64 coded string
     */
    public String decodeBase64(String string) {
        // The decoded bytes are turned into text with the platform default charset.
        String decodedString = new String(Base64.decode(string, Base64.DEFAULT));
        return decodedString;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Reads the text of the post aloud, or stops reading
     *
     * @param v
     */
    public void readArticle(View v) {
        // Does nothing until onActivityResult has created the engine, so the button has no effect
        // while TTS data is missing or the language is not English.
        if (textToSpeech != null) {
            // Acts as a toggle: while speaking it stops and shows the sound icon; otherwise it
            // speaks the whole body, replacing any queued speech, and shows the stop icon.
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
                if (isDarkTheme()) {
                    soundButton.setImageResource(R.drawable.ic_sound_drk);
                } else {
                    soundButton.setImageResource(R.drawable.ic_sound);
                }
            } else {
                textToSpeech.speak(news.text, TextToSpeech.QUEUE_FLUSH, null);
                if (isDarkTheme()) {
                    soundButton.setImageResource(R.drawable.ic_stop_drk);
                } else {
                    soundButton.setImageResource(R.drawable.ic_stop);
                }
            }
        }
    }

    /**
     * Reads the "dark" flag from the "GarsaliaNews" preferences, defaulting to the light theme,
     * and is called on every theme-dependent icon choice.
     */
    public boolean isDarkTheme() {
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        final String theme = "dark";
        return sharedPref.getBoolean(theme, false);
    }

    //----------------------------------------------------------------------------------------------
    public void sharePost(View v) {
        // Passes the post as "on·<id>", the same extraData format onNewIntent parses; a failure to
        // start Share is ignored.
        try {
            startActivity(new Intent(Post.this, Share.class)
                    .putExtra("extraData", "on·" + news.id));
        } catch (Exception e) {
        }

    }

    //----------------------------------------------------------------------------------------------
    /**
     * @param str, div
     * @return : pick a part of string when splitting by comma,
     * or the whole string if it has no comma
     */
    public String pickSplitPart(String str, int div) {
        // For example, ("a.jpg,b.jpg", 0) gives "a.jpg", and "a.jpg" with no comma is returned
        // whole whatever div is. A div past the last part throws ArrayIndexOutOfBoundsException.
        String ret = str;
        if (ret.indexOf(",") != -1) {
            ret = ret.split(",")[div];
            return ret;
        } else {
            return str;
        }
    }

    /**
     * Reads the app language code, defaulting to "en"; it decides whether text-to-speech is
     * offered.
     */
    public String getLanguage() {
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        final String LngKey = "lng";
        return sharedPref.getString(LngKey, "en");
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Fills views with data of the post and sets listeners if needed
     */
    public void populateViews() {

        // Every display also writes the post to local history, including posts opened from the
        // offline table.
        NewsItem n = news;
        LocalHistoryDb ldb = new LocalHistoryDb(Post.this);
        ldb.saveFeed(n);

        titleView = (TextView) findViewById(R.id.tvTitle);
        tagView = (TextView) findViewById(R.id.tvTag);
        bodyView = (TextView) findViewById(R.id.tvText);
        timeView = (TextView) findViewById(R.id.tvTime);
        TextView dots = (TextView) findViewById(R.id.tvDots);
        percentageView = (TextView) findViewById(R.id.tvPercentage);
        sourceLinkView = (TextView) findViewById(R.id.tvSourceLink);
        photoView = (ImageView) findViewById(R.id.ivPhoto);
        iconView = (ImageView) findViewById(R.id.ivIcon);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        percentageBar = (ProgressBar) findViewById(R.id.pbPercentage);
        ImageButton playButton = (ImageButton) findViewById(R.id.ibVideoPlay);
        saveButton = (ImageView) findViewById(R.id.ivSaveButton);
        soundButton = (ImageView) findViewById(R.id.ivSoundButton);
        likeButton = (ImageView) findViewById(R.id.ivLike);
        dislikeButton = (ImageView) findViewById(R.id.ivDislike);

        photoList = (CustomStackView) findViewById(R.id.listview);
        zoomLayout = (RelativeLayout) findViewById(R.id.rlZoom);
        zoomImage = (TouchImageView) findViewById(R.id.ivZoom);
        // Links the zoom image to its container so the zoom view can act on the overlay it sits
        // in.
        zoomImage.setParentView(zoomLayout);

        titleView.setText(news.title);
        tagView.setText("#" + news.tag);
        bodyView.setText(news.text);

        try {
            final String inputFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf1 = new SimpleDateFormat(inputFormat);
            // createdAt must match "yyyy-MM-dd HH:mm:ss"; if it does not parse, the time label
            // keeps its layout text.
            Date dt1 = sdf1.parse(news.createdAt);
            timeView.setText(DateUtils.getRelativeDateTimeString(
                    this, dt1.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0));
        } catch (Exception ex) {

        }

        String sourceLinkString = getResources().getString(R.string.news_source);
        String newsSrc = news.link.replace("http://www.", "")
                .replace("https://www.", "")
                .replace("https://", "")
                .replace("http://", "");
        if (newsSrc.indexOf("/") != -1) newsSrc = newsSrc.substring(0, newsSrc.indexOf("/"));
        newsSrc = newsSrc.toUpperCase();

        sourceLinkView.setText(sourceLinkString + ": " + newsSrc);

        // The source field is used as the URL of the publisher icon; a failed load leaves the icon
        // unchanged.
        imageLoader.loadImage(news.source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }
        });

        // && binds tighter than ||, so the single-image layout is used when there is no video and
        // exactly one image, or whenever the post is offline.
        if (news.video.equals("none") && news.img.split(",").length == 1 || isOffline) {

            photoList.setVisibility(View.GONE);

            photoView.setImageResource(R.drawable.no_image);
            // The placeholder and spinner stay visible until the image loader calls back.
            loadingBar.setVisibility(View.VISIBLE);

            imageLoader.loadImage(pickSplitPart(news.img, 0),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            photoView.setImageBitmap(loadedImage);
                            loadingBar.setVisibility(View.GONE);
                            // Keeps the loaded bitmap for savePost; the save button is revealed
                            // only here, so it cannot be pressed before a bitmap exists.
                            photoBitmap = loadedImage;
                            saveButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            //try to get image from base64
                            Bitmap bmp;
                            try {
                                // Offline posts store the JPEG itself as Base64 in img, so the URL
                                // load fails and the image is decoded from the field instead. Any
                                // exception falls back to the app's default image.
                                byte[] decodedByte = Base64.decode(news.img, Base64.DEFAULT);
                                bmp = BitmapFactory
                                        .decodeByteArray(decodedByte, 0, decodedByte.length);
                            } catch (Exception e) {
                                bmp = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.garsalia_news_full);
                            }

                            photoView.setImageBitmap(bmp);
                            // On this path photoBitmap is not set and the save button stays as the
                            // layout left it.
                            loadingBar.setVisibility(View.GONE);
                        }
                    });

        } else {

            photoUrls = new ArrayList<>();

            String urlVideos[] = news.video.split(",");
            // Empty entries between commas in the video list are skipped; image entries are all
            // added as they are.
            if (!news.video.equals("none")) {
                for (int i = 0; i < urlVideos.length; i++) {
                    if (!urlVideos[i].equals("")) photoUrls.add(urlVideos[i]);
                }
            }

            String urlPhotos[] = news.img.split(",");
            for (int i = 0; i < urlPhotos.length; i++) {
                photoUrls.add(urlPhotos[i]);
            }

            StackAdapter adapter = new StackAdapter(this, photoUrls);
            photoList.setAdapter(adapter);
            // Once the adapter is attached, the stack shows one entry per URL in photoUrls.
            adapter.notifyDataSetChanged();

            photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int p, long id) {

                    String url = photoUrls.get(p);
                    // Embedded YouTube URLs open the player activity; any other entry opens in the
                    // full-screen zoom overlay.
                    if (url.indexOf("youtube.com/embed/") != -1) {
                        Intent i = new Intent(Post.this, YoutubePlayer.class)
                                .putExtra("url", photoUrls.get(p));
                        startActivity(i);
                    } else {
                        zoomLayout.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(url, zoomImage);
                    }

                }
            });

            // Loads the first image even though the stack displays it, so that photoBitmap is
            // filled for savePost; there is no failure handler, so on failure the save button
            // stays hidden.
            imageLoader.loadImage(pickSplitPart(news.img, 0),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            photoBitmap = loadedImage;
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    });
        }

        // Must run after saveButton has been found above, since it sets that view's icon.
        updateSaveIcon();

        String tagName = news.tag;

        // Keep count of viewed tags
        TagDb db = new TagDb(this, news.lng);
        boolean exists = false;
        // existsByName returns 1 when the tag is present; any other value is treated as a new tag
        // and inserted with count 1.
        if (db.existsByName(tagName) == 1) exists = true;

        if (exists) {
            Tag t = db.getTagByName(tagName);
            t.count++;
            db.updateTag(t);
        } else {
            SQLiteDatabase sdb = db.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", tagName);
            values.put("count", 1);
            // Inserts directly into the "tags" table with the columns name and count, instead of
            // going through a TagDb helper.
            sdb.insert("tags", null, values);
            sdb.close();
        }
        db.close();

        // Draws the like state and percentage from the loaded post before the user votes.
        updateLikeUi(news.likeStatus);

        if (isDarkTheme()) {
            soundButton.setImageResource(R.drawable.ic_sound_drk);
        } else {
            soundButton.setImageResource(R.drawable.ic_sound);
        }

        // Text-to-speech is offered only when the app language is "en"; other languages hide the
        // button.
        if (getLanguage().equals("en")) {
            soundButton.setVisibility(View.VISIBLE);
        } else {
            soundButton.setVisibility(View.GONE);
        }

        if (getLanguage().equals("en")) {
            try {
                Intent checkTTSIntent = new Intent();
                checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // The result comes back to onActivityResult with request code 0; if no activity
                // can handle the check, the sound button is hidden.
                startActivityForResult(checkTTSIntent, 0);
            } catch (Exception e) {
                soundButton.setVisibility(View.GONE);
            }
        } else {
            soundButton.setVisibility(View.GONE);
        }

    }

    /**
     * Stops the timer, sends the reading time as an "analyze" request and resets the counters. For
     * example, 2 minutes and 5 seconds sends "125".
     */
    public void finishReading() {

        uiHandler.removeCallbacks(timerTask);
        totalSeconds = elapsedMinutes * 60 + elapsedSeconds;
        sendRequest("" + totalSeconds, "analyze");

        elapsedMillis = 0;
        startUptime = 0;
        elapsedTime = 0;
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        try {
            // textToSpeech may still be null when TTS was never set up; the catch absorbs that
            // case as well as any error from stopping.
            if (textToSpeech.isSpeaking()) textToSpeech.stop();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // Removes the timer in case the activity ends without going through finishReading.
        uiHandler.removeCallbacks(timerTask);
        if (textToSpeech != null) textToSpeech.shutdown();
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Both back paths report reading time before closing; leaving by any other route, such as
        // the home button, sends nothing.
        finishReading();
        Post.this.finish();
    }

    public void back(View v) {
        finishReading();
        finish();
    }

    public void closeZoom(View v) {
        zoomLayout.setVisibility(View.GONE);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Updates option to save certain news if it isn't saved yet,
     * or option to delete saved news locally
     */
    public void updateSaveIcon() {
        FeedOfflineDb db = new FeedOfflineDb(this);
        // A result of 0 means the post is not stored, so the button shows the save icon and
        // isSaved is true; otherwise it shows the delete icon.
        if (db.existsByNewsId(news.id) == 0) {
            isSaved = true;
            if (isDarkTheme()) {
                saveButton.setImageResource(R.drawable.ic_save_dk);
            } else {
                saveButton.setImageResource(R.drawable.ic_save);
            }
        } else {
            isSaved = false;
            if (isDarkTheme()) {
                saveButton.setImageResource(R.drawable.ic_delete_dk);
            } else {
                saveButton.setImageResource(R.drawable.ic_delete);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Saves news locally, or deletes it if it is already saved
     *
     * @param v
     */
    public void savePost(View v) {
        // isSaved true means the post is not stored yet, so this branch saves it; the else branch
        // deletes the stored copy.
        if (isSaved) {
            Bitmap unscaledBitmap = photoBitmap;

            NewsItem n = news;
            Bitmap b = unscaledBitmap;

            FeedOfflineDb fdb = new FeedOfflineDb(this);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int quality = 80;

            int maxWidth = 1000;
            float scaleHeight = b.getHeight();
            float scaleWidth = b.getWidth();

            float maxScale = scaleHeight > scaleWidth ? scaleHeight : scaleWidth;
            // Integer truncation makes reduction a multiple of 100. A 2400×1600 image gives
            // 2400/1000 = 2.4, then 2, then 200, so quality drops to 20. An 800×600 image gives
            // 0.8, then 0, and keeps 80.
            int reduction = (int) (maxScale / maxWidth) * 100;
            int min_quality = 20;
            quality = reduction < 100 ? quality - reduction : min_quality;
            quality = quality != 0 ? quality : min_quality;

            // Storing the image as a Base64 JPEG in the img column is what lets the offline view
            // decode it later in onLoadingFailed.
            b.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] imageBytes = baos.toByteArray();

            String saved = n.saved;
            String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            String views = n.views;
            String language = n.lng;
            String src = n.source;
            String newsId = n.id;
            String creationDate = n.createdAt;
            String tag = n.tag;
            String text = n.text;
            String title = n.title;
            String url = n.link;
            String videoUrl = n.video;
            String likeStatus = n.likeStatus;
            String likes = n.likes;
            String dislike = n.dislike;

            SQLiteDatabase sdb = fdb.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("id_news", newsId);
            values.put("title", title);
            values.put("text", text);
            values.put("tag", tag);
            values.put("img", imageString);
            values.put("source", src);
            values.put("lng", language);
            values.put("views", views);
            values.put("saved", saved);
            values.put("link", url);
            values.put("video", videoUrl);
            // The column key is "ceratedAt", as spelled here; any reader of this row must use the
            // same name.
            values.put("ceratedAt", creationDate);
            values.put("like_status", likeStatus);
            values.put("likes", likes);
            values.put("dislike", dislike);

            // Inserts a new row without checking for an existing one; updateSaveIcon is what keeps
            // the button from offering save twice.
            sdb.insert("feedOffline", null, values);
            sdb.close();
            fdb.close();

            updateSaveIcon();

        } else {

            FeedOfflineDb db = new FeedOfflineDb(this);

            // Looks the row up by server id and deletes that record.
            db.deleteFeed(db.getFeedByNewsId(news.id));

            db.close();
        }

        // Online, the icon flips to match the new state. Offline, the activity closes, since the
        // post being shown may no longer be stored.
        if (!isOffline) {
            updateSaveIcon();
        } else {
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Redirects to the source of the news
     *
     * @param v
     */
    public void gototheSource(View v) {
        // Opens the article inside PostWeb using the "web·<url>" extraData format; a failure to
        // start it is ignored.
        String url = news.link;
        try {
            startActivity(new Intent(Post.this, PostWeb.class)
                    .putExtra("extraData", "web·" + url));
        } catch (Exception e) {

        }
    }

    public void initYouTubeVideo(View v) {
        // Passes the post's whole video field, which may hold several comma-separated URLs.
        Intent i = new Intent(this, YoutubePlayer.class)
                .putExtra("url", news.video);
        startActivity(i);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Fetches and parses the data of the post
     */
    public class LoadNewsTask
            extends AsyncTask {


        /**
         * Runs off the main thread: it fetches JSON for newsId, sending the stored user id (0 if
         * none), and builds a NewsItem from it.
         */
        @Override
        public Object doInBackground(Object[] params) {

            NewsFetcher newsfetcher = new NewsFetcher();
            String json = newsfetcher.fetchNews(
                    Post.this,
                    newsId,
                    "" + getApplicationContext()
                            .getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE).getInt("id_u", 0));

            Log.e(logTag, "Response from url: " + json);
            // Only a non-null response that is not the failure marker is parsed; otherwise the
            // task returns null and a toast is shown.
            if (json != null && json != "failure") {
                try {
                    JSONObject jsonObj = new JSONObject(json);

                    // Getting JSON Array node
                    JSONArray feeds = jsonObj.getJSONArray("news");

                    for (int i = 0; i < feeds.length(); i++) {

                        JSONObject f = feeds.getJSONObject(i);
                        // Every key must be present: a missing one throws JSONException, which is
                        // logged and leads to the "no news" toast.
                        String id = f.getString("id");
                        String title = f.getString("title");
                        String text = f.getString("text");
                        String tag = f.getString("tag");
                        String img = f.getString("img");
                        String source = f.getString("source");
                        String language = f.getString("lng");
                        String views = f.getString("views");
                        String saved = f.getString("saved");
                        String url = f.getString("link");
                        String videoUrl = f.getString("video");
                        String creationDate = f.getString("createdAt");
                        String likeStatus = f.getString("like_status");
                        // The server's "like" key is stored in the likes field.
                        String likes = f.getString("like");
                        String dislike = f.getString("dislike");

                        NewsItem n = new NewsItem();

                        n.id = id;
                        // Title, text and tag arrive Base64-encoded and are decoded here; the
                        // other fields are kept as received.
                        n.title = decodeBase64(title);
                        n.text = decodeBase64(text);
                        n.tag = decodeBase64(tag);
                        n.img = img;
                        n.source = source;
                        n.lng = language;
                        n.views = views;
                        n.saved = saved;
                        n.link = url;
                        n.video = videoUrl;
                        n.createdAt = creationDate;
                        n.likeStatus = likeStatus;
                        n.likes = likes;
                        n.dislike = dislike;

                        // Each element overwrites news, so with several elements the last one
                        // wins; an empty array leaves news unchanged but still returns "1".
                        news = n;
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
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Compares against the same "1" literal returned above; a null result, from a bad
            // response or a parse error, shows the "no news" toast and leaves the loading layout
            // up.
            if (result == "1") {

                loadingLayout.setVisibility(View.GONE);

                // Runs on the main thread, so populateViews can touch views and start the TTS
                // check.
                populateViews();

            } else {
                Toast.makeText(Post.this, getResources()
                        .getString(R.string.no_news), Toast.LENGTH_LONG).show();
            }
        }

    }

    //----------------------------------------------------------------------------------------------
    //UI onClick Listeners
    //----------------------------------------------------------------------------------------------
    public void actionLike(View v) {
        // likeStatus is "0" for no vote, "1" for liked and "2" for disliked. Like toggles: from
        // "0" it adds a like; from "2" it moves the vote, 1 like and 1 dislike becoming 2 likes
        // and 0 dislikes; from "1" it removes the like.
        try {
            if (news != null) {
                if (news.likeStatus.equals("0")) {
                    news.likes = "" + (Integer.parseInt(news.likes) + 1);
                    news.likeStatus = "1";
                    updateLikeUi("1");
                    sendRequest("1", "like");
                } else if (news.likeStatus.equals("2")) {
                    news.dislike = "" + (Integer.parseInt(news.dislike) - 1);
                    news.likes = "" + (Integer.parseInt(news.likes) + 1);
                    news.likeStatus = "1";
                    updateLikeUi("1");
                    sendRequest("1", "like");
                } else {
                    news.likes = "" + (Integer.parseInt(news.likes) - 1);
                    news.likeStatus = "0";
                    updateLikeUi("0");
                    sendRequest("0", "like");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of actionLike: from "0" it adds a dislike, from "1" it moves the vote from like to
     * dislike, and from "2" it removes the dislike. Counts that are not numbers make parseInt
     * throw, and the catch leaves the state partly updated.
     */
    public void actionDislike(View v) {
        try {
            if (news.likeStatus.equals("0")) {
                news.dislike = "" + (Integer.parseInt(news.dislike) + 1);
                news.likeStatus = "2";
                updateLikeUi("2");
                sendRequest("2", "like");
            } else if (news.likeStatus.equals("1")) {
                news.dislike = "" + (Integer.parseInt(news.dislike) + 1);
                news.likes = "" + (Integer.parseInt(news.likes) - 1);
                news.likeStatus = "2";
                updateLikeUi("2");
                sendRequest("2", "like");
            } else {
                news.dislike = "" + (Integer.parseInt(news.dislike) - 1);
                news.likeStatus = "0";
                updateLikeUi("0");
                sendRequest("0", "like");
            }
        } catch (Exception e) {

        }
    }

    //----------------------------------------------------------------------------------------------
    //Server feedback
    //----------------------------------------------------------------------------------------------

    public void sendRequest(String action, String type) {
        // Each request carries the local time, the device's Android ID, the stored user id (0 if
        // none) and the app language, along with newsId.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = inputFormat.format(new Date());

        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        final String id_u = "id_u";
        int userId = sharedPref.getInt(id_u, 0);

        // The action string depends on the type: elapsed seconds for "analyze", or the new like
        // status "0", "1" or "2" for "like".
        FeedbackTask task = new FeedbackTask(newsId, "" + userId, action, date,
                type, android_id, getLanguage(), this);
        task.execute();
    }

    /**
     * Resets both icons to the neutral drawables first, so that only the current vote is
     * highlighted.
     */
    public void updateLikeUi(String likeStatus) {
        try {
            likeButton.setImageResource(R.drawable.ic_like_dk);
            dislikeButton.setImageResource(R.drawable.ic_dislike_dk);

            if (likeStatus.equals("1")) {
                likeButton.setImageResource(R.drawable.ic_like_red);
            } else if (likeStatus.equals("2")) {
                dislikeButton.setImageResource(R.drawable.ic_dislike_red);
            }

            // The sum is held as a float, so the division below is not integer division.
            float total = Integer.parseInt(news.likes) + Integer.parseInt(news.dislike);
            float p = 0;
            // With no likes the result stays 0, which also avoids dividing by a total of 0. For
            // example, 3 likes and 1 dislike give 3/4 × 100 = 75, shown as "75%".
            if (Integer.parseInt(news.likes) != 0) {
                p = (Integer.parseInt(news.likes) / total) * 100;
            }

            // Views that are still null, or counts that do not parse, throw here, and the catch
            // leaves the bar and label unchanged.
            percentageBar.setProgress(Math.round(p));
            percentageView.setText(Math.round(p) + "%");
        } catch (Exception e) {

        }
    }
}
