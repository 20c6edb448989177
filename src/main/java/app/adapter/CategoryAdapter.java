/*
 * Shows a list of tags as RecyclerView rows, one category_item layout per tag, and turns a tap
 * into a tag filter on the For You feed. Binding writes each row's label. The click handler treats
 * the listener as a ForYouFragment, so the listener must be one. It sets the fragment's current
 * tag, refreshes it and selects its first tab.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.Tag;
import app.feed.ForYouFragment;

import com.garsalia.deirvlonnews.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are bound straight from this list, so it must be non-null. It must also line up index
     * for index with the fragment's tags list, because clicks read the tag name from there and not
     * from here.
     */
    public List<Tag> categories = null;
    public final CategoryListener listener;

    public CategoryAdapter(List<Tag> categories, Activity activity, CategoryListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Tag category = categories.get(position);
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

        // Row 0 shows its name bare and every later row gets a leading "#", so names [a, sport]
        // read "a" and "#sport".
        if(position == 0){
            categoryViewHolder.tagView.setText(category.name);
        }
        else{
            categoryViewHolder.tagView.setText("#" + category.name);
        }

        // The handler keeps the position it was bound with, so a row must be rebound after the
        // list changes for a tap to hit the right tag.
        categoryViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first item clears the tag filter, the others filter the feed by their tag.
                ForYouFragment fragment = (ForYouFragment) listener;
                if (position == 0) {
                    fragment.currentTag = "none";
                    fragment.refresh();
                    fragment.tabLayout.getTabAt(0).select();
                } else {
                    try {
                        // If the fragment's tags lookup fails, for example because its list is
                        // shorter than this one, the filter falls back to "none", the same value
                        // row 0 sets.
                        fragment.currentTag = fragment.tags.get(position).name;
                    } catch (Exception e) {
                        fragment.currentTag = "none";
                    }
                    fragment.refresh();
                    fragment.tabLayout.getTabAt(0).select();
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;
        switch (viewType) {
            default:
                view = inflater.inflate(R.layout.category_item, parent, false);
                return new CategoryViewHolder(view);
        }
    }

    @Override
    public int getItemViewType (int position) {
        // Every row shares one view type, so onCreateViewHolder always takes its default branch.
        return 0;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView tagView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            tagView = (TextView) itemView.findViewById(R.id.tvTag);
        }
    }

    public interface CategoryListener {

    }
}
