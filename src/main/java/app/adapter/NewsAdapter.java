/*
 * Binds a feed of news items to a RecyclerView, choosing per position between an ad banner, a big
 * card and a small card; the cards have light and dark layouts. Binding fills a card's title, tag,
 * relative time, source icon, play marker and photo. Images either load through the shared
 * Universal Image Loader instance or are decoded from inline Base64. Taps open the article or its
 * share screen. The item list starts empty and is read through the public items field on every
 * bind, type lookup and tap.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.NewsItem;

import com.garsalia.deirvlonnews.Post;
import com.garsalia.deirvlonnews.PostWeb;
import com.garsalia.deirvlonnews.R;
import com.garsalia.deirvlonnews.Share;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Feed adapter. Items tagged "ads" become banner rows; every other item becomes a news card. A
 * card is big when its position is a multiple of four and small otherwise.
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Activity activity = null;
    /**
     * imagesFromUrl chooses between URL loading and inline Base64 for photos. openInternally
     * chooses which article screen and mode a tap opens.
     */
    public boolean imagesFromUrl = true, openInternally = true;
    public ImageLoader imageLoader = null;

    public List<NewsItem> items = null;

    /**
     * The boxed Boolean arguments are unboxed into the fields, so passing null throws
     * NullPointerException here.
     */
    public NewsAdapter(Activity activity, Boolean imagesFromUrl, Boolean openInternally) {
        this.activity = activity;
        this.imagesFromUrl = imagesFromUrl;
        this.openInternally = openInternally;
        items = new ArrayList<>();

        // Images are cached in memory only, and empty or failed URIs show no_image. The target
        // view is cleared before each load, so a recycled card never shows the previous item's
        // picture while the new one loads.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.showImageForEmptyUri(R.drawable.no_image);
        optionsBuilder.showImageOnFail(R.drawable.no_image);
        optionsBuilder.resetViewBeforeLoading(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions defaultOptions = optionsBuilder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this.activity);
        configBuilder.defaultDisplayImageOptions(defaultOptions);
        configBuilder.diskCacheExtraOptions(480, 320, null);
        ImageLoaderConfiguration config = configBuilder.build();
        // ImageLoader is a process-wide singleton. StackAdapter configures it with identical
        // options, so the display settings are the same whichever adapter initializes it first.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType (int position) {
        // Ad rows are decided by tag alone, so item.tag must be non-null for equals to run.
        if(items.get(position).tag.equals("ads")){
            return 2;
        }
        else{
            // The modulo counts every position, ads included. With an ad at position 4, positions
            // 0 and 8 are big (type 0), positions 1, 2, 3 and 5 are small (type 1), and position 4
            // is type 2.
            return position % 4 == 0 ? 0 : 1;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final NewsItem item = items.get(position);

        if(item.tag.equals("ads")){
            // The cast holds because getItemViewType returned 2 for this same tag, which made
            // onCreateViewHolder build an AdViewHolder.
            AdViewHolder adViewHolder = (AdViewHolder) holder;

            // A fresh ad request is sent on every bind, including when a recycled banner scrolls
            // back in.
            AdRequest request = new AdRequest.Builder().build();
            adViewHolder.adView.loadAd(request);
        }
        else{
            NewsViewHolder newsViewHolder = (NewsViewHolder) holder;

            newsViewHolder.titleView.setText(item.title);
            newsViewHolder.tagView.setText("#" + item.tag);
            // Placeholder text that stays when createdAt is missing or unparsable; a successful
            // parse below replaces it.
            newsViewHolder.timeView.setText("• 7 hours");

            try {
                final String DATE_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
                // createdAt must match "yyyy-MM-dd HH:mm:ss" and is read in the device's default
                // time zone. Any other form throws and is ignored.
                SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT_1);
                Date date = sdf1.parse(item.createdAt);

                // Items under an hour old get a relative phrase counted in minutes; older ones
                // switch to an absolute date.
                newsViewHolder.timeView.setText("• " + DateUtils.getRelativeDateTimeString(this.activity, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0));

            } catch (Exception e){

            }

            // source and img may each list several comma-separated URLs, and only the first
            // is loaded.
            imageLoader.displayImage(splitPart(item.source, 0), newsViewHolder.iconView);

            // Only "" and "none" hide the play marker; any other value, even blank spaces, shows
            // it. item.video must be non-null for equals to run.
            if(item.video.equals("") || item.video.equals("none")) {
                newsViewHolder.playerIcon.setVisibility(View.GONE);
            }
            else{
                newsViewHolder.playerIcon.setVisibility(View.VISIBLE);
            }

            // In URL mode the progress bar is hidden only from the loader callbacks, so it stays
            // up until the image completes or fails.
            if(imagesFromUrl){
                final ProgressBar progressBar = newsViewHolder.progressBar;
                imageLoader.displayImage(splitPart(item.img, 0), newsViewHolder.photoView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
            else{
                // The photo is stored inline as Base64; fall back to the app logo when it can't be decoded.
                try {
                    Bitmap bitmap;
                    try {
                        // Base64.DEFAULT accepts standard-alphabet text with or without line
                        // breaks. Input that isn't valid Base64 throws here and selects the logo.
                        byte[] bytes = Base64.decode(item.img, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    catch (Exception e){
                        bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.garsalia_news_full);
                    }
                    newsViewHolder.photoView.setImageBitmap(bitmap);
                }
                catch (Exception e){

                }

                // Inline decoding is synchronous, so the bar can be hidden right away.
                newsViewHolder.progressBar.setVisibility(View.GONE);
            }

            newsViewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With openInternally set, Post opens with the "off" prefix. Otherwise the
                    // "browser" preference picks PostWeb or Post with "on". It is read at tap
                    // time, so a change applies without rebinding.
                    if(openInternally){
                        try{
                            // extraData joins a mode word and the item id with a middle dot
                            // (U+00B7), so id 42 gives "off·42". The position is the one captured
                            // at bind time, and items is read again when tapped.
                            final Intent intent = new Intent(activity, Post.class).putExtra("extraData", "off" + "\u00B7" + items.get(position).id);
                            activity.startActivity(intent);
                        }catch(Exception e){

                        }
                    }
                    else{
                        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
                        boolean openInBrowser = prefs.getBoolean("browser", false);

                        try{
                            if(openInBrowser){
                                final Intent intent = new Intent(activity, PostWeb.class).putExtra("extraData", "on" + "\u00B7" + items.get(position).id);
                                activity.startActivity(intent);
                            }
                            else{
                                final Intent intent = new Intent(activity, Post.class).putExtra("extraData", "on" + "\u00B7" + items.get(position).id);
                                activity.startActivity(intent);
                            }
                        }catch(Exception e){

                        }
                    }
                }
            });

            // The dots open Share with the "on" prefix, whichever mode the adapter is in.
            newsViewHolder.dotsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        final Intent intent = new Intent(activity, Share.class).putExtra("extraData", "on" + "\u00B7" + items.get(position).id);
                        activity.startActivity(intent);
                    } catch(Exception e){
                        //Nothing
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;
        switch (viewType) {
            case 0:
                // Dark mode is read for each created holder, so holders already built keep their
                // old layout until RecyclerView creates new ones.
                if(isDarkMode()){
                    view = inflater.inflate(R.layout.rounded_big_item_dk, parent, false);
                    return new NewsViewHolder(view);
                }
                else{
                    view = inflater.inflate(R.layout.rounded_big_item, parent, false);
                    return new NewsViewHolder(view);
                }
            case 1:
                if(isDarkMode()){
                    view = inflater.inflate(R.layout.rounded_small_item_dk, parent, false);
                    return new NewsViewHolder(view);
                }
                else{
                    view = inflater.inflate(R.layout.rounded_small_item, parent, false);
                    return new NewsViewHolder(view);
                }
            case 2:
                // Ad banners have a single layout, used in both themes.
                view = inflater.inflate(R.layout.animated_ads_banner, parent, false);
                return new AdViewHolder(view);
            // Any other type falls back to the light small card.
            default:
                view = inflater.inflate(R.layout.rounded_small_item, parent, false);
                return new NewsViewHolder(view);
        }
    }

    /**
     * Reads the "dark" flag from the app's preferences file, false when absent.
     */
    public boolean isDarkMode(){
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE);
        boolean isDarkMode = prefs.getBoolean("dark", false);

        return isDarkMode;
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public AdView adView;

        public AdViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            adView = (AdView) itemView.findViewById(R.id.adView);
        }
    }

    /**
     * Every card layout, big or small, light or dark, must contain all eight of these ids, since
     * binding uses each of them without null checks.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;
        public View root;
        public TextView titleView, tagView, timeView, dotsView;
        public ImageView photoView, iconView, playerIcon;

        public NewsViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            tagView = (TextView) itemView.findViewById(R.id.tvTag);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            dotsView = (TextView) itemView.findViewById(R.id.tvDots);
            photoView = (ImageView) itemView.findViewById(R.id.ivPhoto);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            playerIcon = (ImageView) itemView.findViewById(R.id.ivPlayer);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pbLoading);
        }
    }

    /**
     * Returns the whole input when it has no comma; otherwise it splits on commas and returns the
     * piece at index, so "a.jpg,b.jpg" with index 0 gives "a.jpg". split drops trailing empty
     * pieces, an index past the last piece throws, and input must be non-null.
     */
    public String splitPart(String input, int index) {
        if(input.indexOf(",") == -1)
            return input;
        else
            return input.split(",")[index];
    }
}
