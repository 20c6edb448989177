/*
 * Shows the rows of LocalHistoryDb's feedLocal table in a RecyclerView, ten at a time, with the
 * last row read shown first. onActivityCreated finds the views, attaches the adapter and the
 * scroll and refresh listeners, then loads page 1. Scrolling to the end and stopping raises page
 * and calls loadNews, which appends the next slice to newsList. Pull-to-refresh replaces newsList,
 * resets page to 1 and loads again. The scroll listener, loadNews and the refresh handler share
 * newsList, page and the three scroll counters as fields.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garsalia.deirvlonnews.MainActivity;
import com.garsalia.deirvlonnews.R;

import app.adapter.NewsAdapter;
import app.db.LocalHistoryDb;
import app.db.NewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsListFragment extends Fragment {
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Grows by one page per loadNews call. The adapter is pointed at this same list.
     */
    public List<NewsItem> newsList = new ArrayList<>();
    public NewsAdapter adapter;
    public RecyclerView recyclerView;
    public Activity activity;
    public RelativeLayout loadingLayout;
    /**
     * visibleItemCount, totalItemCount and firstVisibleItem are written by onScrolled and read by
     * onScrollStateChanged.
     */
    public int visibleItemCount;
    public int totalItemCount;
    public int firstVisibleItem;
    /**
     * 1-based page number, which loadNews uses to pick rows (page - 1) * 10 up to page * 10.
     */
    public int page = 1;
    public TextView tryAgainText;
    public ImageView noDataImage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-reads the whole table on every call, then keeps only the current page's slice.
     */
    public void loadNews() {
        LocalHistoryDb dbHelper = new LocalHistoryDb(activity);
        // Stays empty if reading the table below throws.
        List<NewsItem> historyList = new ArrayList<>();

        try {
            List<NewsItem> items = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM feedLocal", null);
            if (cursor.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    // Positions match LocalHistoryDb's onCreate. Column 0, the row id, is skipped
                    // and id takes id_news.
                    item.id = cursor.getString(1);
                    item.title = cursor.getString(2);
                    item.text = cursor.getString(3);
                    item.tag = cursor.getString(4);
                    item.img = cursor.getString(5);
                    item.source = cursor.getString(6);
                    item.lng = cursor.getString(7);
                    item.views = cursor.getString(8);
                    item.saved = cursor.getString(9);
                    item.link = cursor.getString(10);
                    item.video = cursor.getString(11);
                    item.createdAt = cursor.getString(12);
                    item.likeStatus = cursor.getString(13);
                    item.likes = cursor.getString(14);
                    item.dislike = cursor.getString(15);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            historyList = items;
        }
        catch (Exception e) {
        }
        dbHelper.close();

        // Reversing puts the last row read first. With 25 rows, page 3 adds reversed items 20 to
        // 24, and page 4 starts at 30, past the size of 25, so it adds nothing.
        Collections.reverse(historyList);

        // Append the current page of 10 items
        for (int i = (page-1) * 10; i < (page*10 > historyList.size() ? historyList.size() : page*10) ; i++) {
            newsList.add(historyList.get(i));
        }

        // newsList holds every page loaded so far, so the empty state shows only when nothing at
        // all has loaded.
        if (newsList.size() == 0) {
            noDataImage.setVisibility(ImageView.VISIBLE);
            tryAgainText.setVisibility(TextView.VISIBLE);
        }
        else {
            noDataImage.setVisibility(ImageView.GONE);
            tryAgainText.setVisibility(TextView.GONE);
        }
        // Set again on every call because onRefresh swaps newsList for a new list, and the adapter
        // would otherwise keep the old one.
        adapter.items = newsList;
        // Notify the adapter's observers that the data changed
        adapter.notifyDataSetChanged();

    }


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_four, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Set View
        activity = getActivity();
        // These views are found through the activity's view hierarchy, not through this fragment's
        // own view.
        this.noDataImage = (ImageView) activity.findViewById(R.id.ivNoData4);
        this.tryAgainText = (TextView) activity.findViewById(R.id.tvTryAgain4);
        this.adapter = new NewsAdapter(activity, true,false);
        recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view_4);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads more when the last visible position reaches the item total or total minus
                // 2. With 10 items, first 6 and 4 visible, 6 + 4 = 10 matches. page still rises
                // when the table has no more rows, and loadNews then adds nothing.
                if (firstVisibleItem+visibleItemCount == totalItemCount-2 || firstVisibleItem+visibleItemCount == totalItemCount) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        page++;
                        loadNews();
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This counts the child views currently laid out, which can include partly visible
                // ones.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            }
        });
        this.swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefreshFeed4);
        this.loadingLayout = (RelativeLayout) activity.findViewById(R.id.rlListLoad);
        // First load, page 1, once the adapter and views are set up.
        loadNews();
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starting a new list with page 1 makes loadNews rebuild from the first ten rows.
                newsList = new ArrayList<>();
                page = 1;
                loadNews();
                // loadNews runs synchronously, so the spinner stops after the list is rebuilt.
                // Next, MainActivity gets the "lng" value from the "GarsaliaNews" preferences, or
                // "" if unset, and then the loading layout is hidden.
                swipeRefresh.setRefreshing(false);
                ((MainActivity) activity).applyLocale(activity.getApplicationContext().getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE).getString("lng", ""));
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }
}
