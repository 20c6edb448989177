/*
 * Robolectric tests of the two feed pages that MainActivity opens. Each test starts the news
 * server, seeds tag counts through TagDb, builds MainActivity and reads item ids from the lists'
 * NewsAdapter. Refreshes are driven by calling the SwipeRefreshLayout listener directly. Scroll
 * ends are driven by setting the fragments' public counters and calling the RecyclerView's scroll
 * listeners by reflection. Failures come from stopping the server or from a fixed-answer
 * HttpServer on the same port.
 */
package com.garsalia.deirvlonnews;

import static com.garsalia.deirvlonnews.TestSupport.idle;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.NewsItem;
import app.db.Tag;
import app.db.TagDb;
import app.feed.ForYouFragment;
import app.feed.NewsFragment;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "for you" and discover feeds of MainActivity's first two pages, against the news server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * The ids expected for the first two pages of the unfiltered English feed, in descending
     * order.
     */
    private static final List<String> PAGE1 = List.of("128", "126", "125", "123", "122", "120", "118", "116", "114", "112");
    private static final List<String> PAGE2 = List.of("111", "109", "108", "106", "105", "103", "102", "101");
    /**
     * One post in the JSON shape the feeds parse. The first %s is the id, and the second either
     * adds a views field or leaves it out, so page() can make an item that lacks a field.
     */
    private static final String ITEM = "{\"id\":\"%s\",\"title\":\"VA==\",\"text\":\"VA==\",\"tag\":\"d29ybGQ=\","
            + "\"img\":\"\",\"source\":\"\",\"lng\":\"en\",%s\"saved\":\"0\",\"link\":\"\",\"video\":\"none\","
            + "\"createdAt\":\"2024-05-01 10:00:00\",\"like_status\":\"0\",\"like\":\"0\",\"dislike\":\"0\",\"app_version\":\"35\"}";

    private MainActivity main;
    /**
     * The fixed-answer server from serve, stopped after each test so the port is free again.
     */
    private HttpServer other;
    /**
     * Request bodies that server received, so a test can check what the feeds sent.
     */
    private final List<String> asked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.tasksInStep();
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
    }

    @After
    public void tearDown() {
        if (other != null) other.stop(0);
    }

    @Test
    public void forYouFollowsInterestsTagRowPagesAndRetry() throws Exception {
        seed("en", "sport", 3);
        seed("en", "tech", 1);
        ForYouFragment forYou = start(ForYouFragment.class);
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // Eight ids from the seeded tags; clicking #tech below keeps four of them, so the other
        // four come from sport.
        assertEquals(List.of("128", "123", "122", "116", "111", "109", "103", "102"), ids(list));
        assertEquals("Repairable phone lets owners swap the battery", text(list, 0, R.id.tvTitle));
        // Adapter view types by position: 0 and 4 share type 0, while 1 and 3 each have their own.
        assertEquals(List.of(0, 1, 2, 0), List.of(viewType(list, 0), viewType(list, 1), viewType(list, 3), viewType(list, 4)));
        // waitFor polls until the first card hides its loading indicator.
        TestSupport.waitFor(() -> shown(list, 0).itemView.findViewById(R.id.pbLoading).getVisibility() == View.GONE);

        RecyclerView tags = main.findViewById(R.id.hsvTags);
        // Child 2 of the tag row is #tech; child 0 is clicked below to go back to all eight items.
        assertEquals("#tech", ((TextView) tags.getChildAt(2)).getText().toString());
        tags.getChildAt(2).performClick();
        idle();
        assertEquals(List.of("128", "122", "111", "103"), ids(list));
        tags.getChildAt(0).performClick();
        idle();
        assertEquals(8, ids(list).size());

        // Manual interests, with none picked: the whole feed, a page at a time.
        TestSupport.prefs().edit().putString("auto-interest", "false").commit();
        pull(main.findViewById(R.id.pullToRefreshFeed1));
        idle();
        assertEquals(PAGE1, ids(list));
        list.smoothScrollToPosition(9);
        // Three seconds of main-looper time let the smooth scroll settle and the end-of-list load
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PAGE2, ids(list).subList(10, 18));

        // Leaves the port without a running news server, so the pull below must fail and show the
        // retry text.
        NewsServer.start(port()).stop(0);
        pull(main.findViewById(R.id.pullToRefreshFeed1));
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTryAgain1).getVisibility());
        // The failure also moves the tab bar to position 1.
        assertEquals(1, main.tabLayout.getSelectedTabPosition());
        TestSupport.startServer();
        // Try again reloads the first page once a server is back.
        main.findViewById(R.id.tvTryAgain1).performClick();
        idle();
        assertEquals(PAGE1, ids(list));
        assertEquals(View.GONE, main.findViewById(R.id.tvTryAgain1).getVisibility());
    }

    @Test
    public void discoverPagesRefreshesAndTellsWhenNothingCame() throws Exception {
        start(NewsFragment.class);
        RecyclerView list = main.findViewById(R.id.recycler_view_world);
        assertEquals(PAGE1, ids(list));
        // The app_version from the answer is kept in the "update" preferences.
        assertEquals(35, RuntimeEnvironment.getApplication().getSharedPreferences("update", 0).getInt("app_version", 0));
        list.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PAGE2, ids(list).subList(10, 18));

        SwipeRefreshLayout swipe = main.findViewById(R.id.pullToRefreshFeed2);
        // A "de" refresh must leave the list empty and show both the no-data image and the retry
        // text.
        TestSupport.prefs().edit().putString("lng", "de").commit();
        pull(swipe);
        idle();
        assertEquals(List.of(), ids(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivNoData2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTryAgain2).getVisibility());

        TestSupport.prefs().edit().putString("lng", "en").commit();
        // With English back but no server, discover shows the no-news toast instead.
        NewsServer.start(port()).stop(0);
        pull(swipe);
        idle();
        assertEquals(main.getString(R.string.no_news), ShadowToast.getTextOfLatestToast());
        TestSupport.startServer();
        pull(swipe);
        idle();
        assertEquals(PAGE1, ids(list));
        // A successful pull hides the no-data image again.
        assertEquals(View.GONE, main.findViewById(R.id.ivNoData2).getVisibility());
    }

    /** The interest sent is the six most-read tags of the table that "auto-interest" picks. */
    @Test
    public void interestIsTheSixMostReadTagsOfTheChosenTable() throws Exception {
        // Seven tags with read counts 1 to 7, so world, with the lowest count, is the one left
        // outside the six.
        String[] names = {"world", "music", "health", "business", "science", "sport", "tech"};
        for (int i = 0; i < names.length; i++) seed("en", names[i], i + 1);
        // The manual table holds only health.
        seed("en-manuel", "health", 1);
        ForYouFragment forYou = start(ForYouFragment.class);
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        List<String> noWorld = List.of("128", "125", "123", "122", "120", "116", "114", "111", "109", "108");
        // With "auto-interest" unset, the six most-read tags are sent, and world's posts are
        // missing.
        assertEquals(noWorld, ids(list));
        TestSupport.prefs().edit().putString("auto-interest", "true").commit();
        forYou.refresh();
        idle();
        // An explicit "true" gives the same list as leaving the key unset.
        assertEquals(noWorld, ids(list));
        TestSupport.prefs().edit().putString("auto-interest", "false").commit();
        forYou.refresh();
        idle();
        // Manual mode sends only health, which leaves two posts.
        assertEquals(List.of("116", "108"), ids(list));
    }

    /** Both feeds load more only when a scroll stops with first + visible at total or total - 2, once at a time. */
    @Test
    public void moreLoadsOnlyWhenScrollStopsAtTheEnd() throws Exception {
        ForYouFragment forYou = start(ForYouFragment.class);
        // The same rule is checked on both feeds, each with its own way to reload the first page.
        checkScrollRule(forYou, main.findViewById(R.id.my_recycler_view), forYou::refresh);
        NewsFragment discover = start(NewsFragment.class);
        SwipeRefreshLayout swipe = main.findViewById(R.id.pullToRefreshFeed2);
        checkScrollRule(discover, main.findViewById(R.id.recycler_view_world), () -> pull(swipe));
    }

    /** A "failure" answer counts as nothing, a page lacking a field keeps the items before it, the cursor is the smallest id. */
    @Test
    public void failureBrokenAndUnsortedPages() throws Exception {
        serve("failure");
        NewsFragment discover = start(NewsFragment.class);
        // MainActivity created both fragments; start returned only discover.
        ForYouFragment forYou = fragment(ForYouFragment.class);
        // A "failure" body gives the no-news toast, and on the for-you side also the retry text
        // and the tab switch.
        assertEquals(main.getString(R.string.no_news), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTryAgain1).getVisibility());
        assertEquals(1, main.tabLayout.getSelectedTabPosition());

        // Of 201, 202 and 203, only 201 comes before the item without views, so both feeds show
        // just it, and the short page still toasts.
        serve(page("201", "202 lacks views", "203"));
        ShadowToast.reset();
        reloadBoth();
        assertEquals(List.of("201"), ids((RecyclerView) main.findViewById(R.id.my_recycler_view)));
        assertEquals(List.of("201"), ids(discover.newsItems));
        assertEquals(main.getString(R.string.no_news), ShadowToast.getTextOfLatestToast());

        serve(page("205", "201", "203"));
        reloadBoth();
        asked.clear();
        // Stopping at first 0 with 3 visible out of 3 reaches the end, so each feed asks for one
        // more page.
        scrollStops(forYou, main.findViewById(R.id.my_recycler_view), 0, 3, RecyclerView.SCROLL_STATE_IDLE);
        scrollStops(discover, main.findViewById(R.id.recycler_view_world), 0, 3, RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(2, asked.size());
        // Each request carries news_id=201, the smallest id, although the page listed 205 first
        // and 203 last.
        for (String request : asked) assertTrue(request, request.contains("news_id=201&"));
    }

    /**
     * Retries for you through its button and discover through a pull, then lets both finish.
     */
    private void reloadBoth() throws Exception {
        main.findViewById(R.id.tvTryAgain1).performClick();
        pull(main.findViewById(R.id.pullToRefreshFeed2));
        idle();
    }

    private static String page(String... ids) {
        StringBuilder json = new StringBuilder("{\"newsfeed\":[");
        for (String id : ids) {
            // json.length() > 13 once anything follows the 13-character opening, so a comma goes
            // before every item but the first. Only the first three characters become the id, and
            // a longer entry is written without views: "202 lacks views" gives id 202 with no
            // views field.
            json.append(json.length() > 13 ? "," : "").append(String.format(ITEM, id.substring(0, 3), id.length() > 3 ? "" : "\"views\":\"1\","));
        }
        return json.append("]}").toString();
    }

    private void checkScrollRule(Fragment fragment, RecyclerView list, ThrowingRunnable reload) throws Exception {
        // Nothing loads for 5+4=9 or 5+6=11 out of 10, for 6+2=8 while dragging, or for 8+2=10
        // while settling. Only 6+2=8, which is total - 2, at idle brings page two for 18 items.
        assertEquals(10, scrollStops(fragment, list, 5, 4, RecyclerView.SCROLL_STATE_IDLE));
        assertEquals(10, scrollStops(fragment, list, 5, 6, RecyclerView.SCROLL_STATE_IDLE));
        assertEquals(10, scrollStops(fragment, list, 6, 2, RecyclerView.SCROLL_STATE_DRAGGING));
        assertEquals(10, scrollStops(fragment, list, 8, 2, RecyclerView.SCROLL_STATE_SETTLING));
        assertEquals(18, scrollStops(fragment, list, 6, 2, RecyclerView.SCROLL_STATE_IDLE));
        // The reload must bring the list back to the first ten.
        reload.run();
        idle();
        assertEquals(10, ids(list).size());
        set(fragment, 8, 2, 10);
        notifyStop(list, RecyclerView.SCROLL_STATE_IDLE);
        notifyStop(list, RecyclerView.SCROLL_STATE_IDLE); // a second stop while the page loads
        assertEquals(10, list.getAdapter().getItemCount()); // the list changes only on the UI thread
        idle();
        // After the two stops exactly one page was added: items from 10 on are PAGE2 and nothing
        // more.
        assertEquals(PAGE1, ids(list).subList(0, 10));
        assertEquals(PAGE2, ids(list).subList(10, ids(list).size()));
    }

    /**
     * Sets the counters with total at the current size, sends one state change, waits, and returns
     * the new size, so an unchanged 10 means no page was asked for.
     */
    private int scrollStops(Fragment fragment, RecyclerView list, int first, int visible, int state) throws Exception {
        set(fragment, first, visible, list.getAdapter().getItemCount());
        notifyStop(list, state);
        idle();
        return list.getAdapter().getItemCount();
    }

    /** The counts the fragment's onScrolled keeps, as a scroll would leave them. */
    private static void set(Fragment fragment, int first, int visible, int total) throws Exception {
        // getField finds only public fields, so the fragments must keep these counters public
        // under these names.
        fragment.getClass().getField("firstVisibleItem").setInt(fragment, first);
        fragment.getClass().getField("visibleItemCount").setInt(fragment, visible);
        fragment.getClass().getField("totalItemCount").setInt(fragment, total);
    }

    @SuppressWarnings("unchecked")
    private static void notifyStop(RecyclerView list, int state) throws Exception {
        // mScrollListeners is RecyclerView's private list of added OnScrollListeners; each one
        // gets the state as a real scroll would send it.
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        for (RecyclerView.OnScrollListener listener : (List<RecyclerView.OnScrollListener>) field.get(list)) {
            listener.onScrollStateChanged(list, state);
        }
    }

    private <T extends Fragment> T start(Class<T> type) {
        // A new MainActivity on every call, so a second start in one test replaces main.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return fragment(type);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Writes one tag with this count to the named table and closes it.
     */
    private static void seed(String table, String name, int count) {
        TagDb db = new TagDb(RuntimeEnvironment.getApplication(), table);
        db.saveTag(new Tag(0, name, count));
        db.close();
    }

    private static List<String> ids(RecyclerView list) {
        // NewsAdapter.items is read directly, so off-screen items count too.
        return ids(((app.adapter.NewsAdapter) list.getAdapter()).items);
    }

    private static List<String> ids(List<NewsItem> items) {
        List<String> ids = new ArrayList<>();
        for (NewsItem item : items) ids.add(item.id);
        return ids;
    }

    private static RecyclerView.ViewHolder shown(RecyclerView list, int position) {
        // Scrolls first so that the holder exists, since findViewHolderForAdapterPosition returns
        // only laid-out rows.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static int viewType(RecyclerView list, int position) {
        return shown(list, position).getItemViewType();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) shown(list, position).itemView.findViewById(id)).getText().toString();
    }

    /** A pull on the refresh layout: its OnRefreshListener, as the gesture calls it. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is SwipeRefreshLayout's private refresh listener; setRefreshing(true) first
        // puts the layout in the state the gesture leaves.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static int port() {
        // The port comes from the app's server string resource, so the test servers bind where the
        // app connects.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort();
    }

    /** Puts a server that gives every request this answer in place of the stand-in. */
    private void serve(String answer) throws Exception {
        // Frees the port: the earlier fixed-answer server if there is one, otherwise the news
        // server.
        if (other != null) other.stop(0);
        else NewsServer.start(port()).stop(0);
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        other.createContext("/", exchange -> {
            // Records the request body before answering, for the news_id checks.
            asked.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = answer.getBytes(UTF_8);
            // Every path gets status 200 with the same body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
