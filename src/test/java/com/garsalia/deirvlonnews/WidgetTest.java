package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        TestSupport.prefs().edit().putString("lng", "en").putString("country", "en").commit();
        TestSupport.startServer();
        TestSupport.tasksInStep();
    }

    @Test
    public void listsFeedWithOrWithoutImagesRefreshesAndOpensPosts() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DNewsWidget.class, R.layout.dnews_widget);
        View row = rowOf(load(id), 0);
        assertEquals("Repairable phone lets owners swap the battery", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("#tech", ((TextView) row.findViewById(R.id.tvTag)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivPhoto).getVisibility());

        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        DNewsWidgetConfigureActivity config = Robolectric.buildActivity(DNewsWidgetConfigureActivity.class, configure).setup().get();
        config.findViewById(R.id.cbNoLoadImage).performClick();
        config.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("true", app.getSharedPreferences("prefs", 0).getString("keyNoLoadImages" + id, ""));
        assertEquals(View.GONE, rowOf(load(id), 0).findViewById(R.id.ivPhoto).getVisibility());

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.ivRefresh).performClick();
        TestSupport.idle();
        assertEquals(app.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        DNewsWidget widget = new DNewsWidget();
        widget.onReceive(app, new Intent(app, DNewsWidget.class).setAction("actionPost").putExtra("extraData", "on^126"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Post.class.getName(), open.getComponent().getClassName());
        Post post = Robolectric.buildActivity(Post.class, open).setup().get();
        TestSupport.idle();
        assertEquals("Turnout rises in regional elections", ((TextView) post.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void pagesFromTheSmallestIdLoaded() {
        RemoteViewsFactory factory = load(1);
        assertEquals(9, factory.getCount()); // page 128..112 without the ad row 116
        factory.onDataSetChanged();
        TestSupport.idle();
        assertEquals(9 + 8, factory.getCount()); // then 111..101
        assertEquals("Browser update promises longer battery life",
                ((TextView) rowOf(factory, 9).findViewById(R.id.tvTitle)).getText().toString());
    }

    /** Each widget's dots configure that widget, and a resize keeps its buttons. */
    @Test
    public void eachWidgetKeepsItsOwnControls() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int[] ids = widgets.createWidgets(DNewsWidget.class, R.layout.dnews_widget, 2);
        widgets.getViewFor(ids[0]).findViewById(R.id.tvDots).performClick();
        assertEquals(ids[0], shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        new DNewsWidget().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), ids[0], new Bundle());
        widgets.getViewFor(ids[0]).findViewById(R.id.ivRefresh).performClick();
        TestSupport.idle();
        assertEquals(app.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFirstLoadShowsNoRows() {
        TestSupport.prefs().edit().putString("lng", "de").commit();
        assertEquals(0, load(1).getCount());
    }

    /** The list factory of that widget, created and loaded as the widget host does. */
    private RemoteViewsFactory load(int id) {
        WidgetServis service = Robolectric.buildService(WidgetServis.class).create().get();
        RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(app, WidgetServis.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        factory.onDataSetChanged();
        TestSupport.idle();
        return factory;
    }

    private View rowOf(RemoteViewsFactory factory, int position) {
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }
}
