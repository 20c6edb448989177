/*
 * Supplies image cards to a list-style widget, one per URL. Ordinary URLs load directly through
 * the shared Universal Image Loader. YouTube embed URLs are turned into a thumbnail URL and get a
 * visible video marker. Any failure while choosing falls back to the no_image picture.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garsalia.deirvlonnews.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class StackAdapter extends BaseAdapter {

    public ImageLoader imageLoader;
    public LayoutInflater inflater;
    public List<String> urls;

    public StackAdapter(Context context, List<String> items) {
        this.urls = items;
        inflater = LayoutInflater.from(context);

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.showImageForEmptyUri(R.drawable.no_image);
        optionsBuilder.showImageOnFail(R.drawable.no_image);
        optionsBuilder.resetViewBeforeLoading(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions defaultOptions = optionsBuilder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(inflater.getContext());
        configBuilder.defaultDisplayImageOptions(defaultOptions);
        configBuilder.diskCacheExtraOptions(480, 320, null);
        ImageLoaderConfiguration config = configBuilder.build();
        // These are the same options NewsAdapter gives the process-wide loader, so either adapter
        // may initialize it first.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A new row is inflated on every call; the recycled view passed in is replaced, never
        // reused.
        view = inflater.inflate(R.layout.stack_item, null);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        ImageView video = (ImageView) view.findViewById(R.id.video);

        try{
            if(urls.get(position).indexOf("youtube.com/embed/") != -1){
                video.setVisibility(View.VISIBLE);

                String youtubeId = urls.get(position).split("/")[4];
                if(youtubeId.indexOf("?") != -1){
                    youtubeId = youtubeId.substring(0, youtubeId.indexOf("?"));
                }

                String youtubeImageUrl = "http://img.youtube.com/vi/" + youtubeId + "/mqdefault.jpg";

                imageLoader.displayImage(youtubeImageUrl, image);
            }
            else{
                video.setVisibility(View.GONE);

                imageLoader.displayImage(urls.get(position), image);
            }
        }
        catch (Exception e){
            // Reached by any exception above, such as a null URL or a short embed path.
            image.setImageResource(R.drawable.no_image);
            video.setVisibility(View.GONE);
        }

        return view;
    }
}
