package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineFragment extends androidx.fragment.app.Fragment {
    public RecyclerView recyclerView;
    public NewsAdapter newsAdapter;
    public Context context;
    public List<NewsItem> items;

    public TextView emptyText;
    public SwipeRefreshLayout refreshLayout;
    public OfflineFragment() {
    }

    @Override
    public void A(Bundle savedInstanceState) {
        super.A(savedInstanceState);
    }

    @Override
    public View B(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_three, container, false);
    }

    /**
     * Reverses items in place, so each call flips the order. Call it only on a freshly loaded
     * list, as reloadOffline and z do.
     */
    public void updateViews() {
        // update UI
        Collections.reverse(items);

        ImageView noDataImage = g().findViewById(R.id.ivNoData3);
        if (items.size() == 0){
            noDataImage.setVisibility(ImageView.VISIBLE);
        }else{
            noDataImage.setVisibility(ImageView.GONE);
        }
        if (items.size() == 0){
            noDataImage.setVisibility(ImageView.VISIBLE);
            emptyText.setVisibility(TextView.VISIBLE);
        }else{
            noDataImage.setVisibility(ImageView.GONE);
            emptyText.setVisibility(TextView.GONE);
        }
        // The adapter gets this same list, not a copy.
        newsAdapter.items = items;
        newsAdapter.a.a();
    }

    /**
     * Rereads every offline item, shows them in reversed DB order and stops the pull spinner. It
     * needs refreshLayout, which z assigns before registering the listeners that call this.
     */
    public void reloadOffline(){
        // Load items
        items = new ArrayList<>();
        FeedOfflineDb feedDB = new FeedOfflineDb(context);
        items = feedDB.getAllFeeds();
        feedDB.close();
        // Update
        updateViews();
        refreshLayout.setRefreshing(false);
    }
    @Override
    public void z(Bundle savedInstanceState) {
        this.C = true;
        this.context = g();

        emptyText = g().findViewById(R.id.tvTryAgain3);
        // Load items
        FeedOfflineDb feedDB = new FeedOfflineDb(context);
        Handler handler = new Handler();
        items = feedDB.getAllFeeds();
        feedDB.close();

        // Init adapter
        newsAdapter = new NewsAdapter(g(), false, true);
        // Init recycler view
        recyclerView = g().findViewById(R.id.recycler_view_off);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsAdapter);

        // Update UI
        updateViews();

        // Add events
        refreshLayout = g().findViewById(R.id.pullToRefreshFeed3);
        ViewPager mViewPager = g().findViewById(R.id.viewpager);
        // While position is 2, this reloads the whole offline DB on every call, not once per page
        // change.
        mViewPager.b(new ViewPager.i() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
                if (position == 2) {
                    reloadOffline();
                }
            }

            @Override
            public void b(int position) {}

            @Override
            public void c(int state) {}
        });
        // Pull-to-refresh only rereads the local DB and makes no network request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.h() {
            @Override public void a() {
                reloadOffline();
            }
        });
    }
}
