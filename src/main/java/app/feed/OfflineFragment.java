/*
 * Lists the news items kept in the offline feed database. onActivityCreated reads them, binds the
 * RecyclerView and calls updateViews, which reverses the list in place, toggles the empty-state
 * views and hands the list to the adapter. reloadOffline repeats the read and update. Both
 * pull-to-refresh and ViewPager scroll callbacks for page index 2 call it, and it expects
 * refreshLayout to be assigned.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.adapter.NewsAdapter;
import app.db.FeedOfflineDb;
import app.db.NewsItem;

import com.garsalia.deirvlonnews.R;

import java.util.Collections;
import java.util.List;

public class OfflineFragment extends androidx.fragment.app.Fragment {
    public RecyclerView recyclerView;
    public NewsAdapter newsAdapter;
    /**
     * Activity captured in onActivityCreated; FeedOfflineDb and the layout manager are built from
     * it.
     */
    public Context context;
    /**
     * Latest load from the database, reversed in place by updateViews and shared with the adapter.
     */
    public List<NewsItem> items;

    public TextView emptyText;
    public SwipeRefreshLayout refreshLayout;
    public OfflineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_three, container, false);
    }

    /**
     * Reverses items in place, so each call flips the order. Call it only on a freshly loaded
     * list, as reloadOffline and onActivityCreated do.
     */
    public void updateViews() {
        // update UI
        Collections.reverse(items);

        ImageView noDataImage = getActivity().findViewById(R.id.ivNoData3);
        if (items.size() == 0){
            noDataImage.setVisibility(ImageView.VISIBLE);
        }else{
            noDataImage.setVisibility(ImageView.GONE);
        }
        // Both the image and the text show only when the list is empty.
        if (items.size() == 0){
            noDataImage.setVisibility(ImageView.VISIBLE);
            emptyText.setVisibility(TextView.VISIBLE);
        }else{
            noDataImage.setVisibility(ImageView.GONE);
            emptyText.setVisibility(TextView.GONE);
        }
        // The adapter keeps this same list object until the next reload replaces it.
        newsAdapter.items = items;
        newsAdapter.notifyDataSetChanged();
    }

    /**
     * Rereads every offline item, shows them in reversed DB order and stops the pull spinner. It
     * needs refreshLayout, which onActivityCreated assigns before registering the listeners that
     * call this.
     */
    public void reloadOffline(){
        // Load items
        FeedOfflineDb feedDB = new FeedOfflineDb(context);
        items = feedDB.getAllFeeds();
        feedDB.close();
        // Update
        updateViews();
        // Runs for page-scroll reloads too, where there is no pull gesture to end.
        refreshLayout.setRefreshing(false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before the database is opened below.
        this.context = getActivity();

        emptyText = getActivity().findViewById(R.id.tvTryAgain3);
        // Load items
        FeedOfflineDb feedDB = new FeedOfflineDb(context);
        // Initial read; the adapter is created after it and filled by updateViews.
        items = feedDB.getAllFeeds();
        feedDB.close();

        // Init adapter
        newsAdapter = new NewsAdapter(getActivity(), false, true);
        // Init recycler view
        recyclerView = getActivity().findViewById(R.id.recycler_view_off);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsAdapter);

        // Update UI
        updateViews();

        // Add events
        refreshLayout = getActivity().findViewById(R.id.pullToRefreshFeed3);
        ViewPager mViewPager = getActivity().findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost page shown, so this fires while page 2 is settled or
                // dragged toward page 3. onPageScrolled repeats during a scroll, rereading the
                // database on each call.
                if (position == 2) {
                    reloadOffline();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageSelected(int state) {}
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Pull-to-refresh rereads the database; reloadOffline ends the spinner.
                reloadOffline();
            }
        });
    }
}
