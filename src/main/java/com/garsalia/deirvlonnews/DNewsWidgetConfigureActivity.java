/*
 * Lets the user choose, per widget, whether images are skipped, and completes the host's widget
 * placement. onCreate reads the widget id from the launching intent, preloads the checkbox from
 * the "prefs" file and sets a cancelled result up front. confirmConfiguration rebuilds the
 * widget's views the same way DNewsWidget.onUpdate does and pushes them. It then stores the choice
 * and returns RESULT_OK with the widget id.
 */
package com.garsalia.deirvlonnews;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RemoteViews;

/**
 * The configuration screen for the {@link DNewsWidget DNewsWidget} AppWidget.
 */
public class DNewsWidgetConfigureActivity extends Activity {

    public CheckBox noLoadImagesCheckBox;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dnews_widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The choice is kept as the string "true" or "false" under a key ending in the widget id;
        // for example, widget 7 uses "keyNoLoadImages7". A widget with no saved entry reads
        // "false", which leaves the box unchecked.
        String noLoadImagesLoadedPreference = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("keyNoLoadImages" + widgetId, "false");

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Setting RESULT_CANCELED first means that leaving with the back button makes the host
        // drop the widget being added.
        setResult(RESULT_CANCELED, result);

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        noLoadImagesCheckBox = findViewById(R.id.cbNoLoadImage);

        noLoadImagesCheckBox.setChecked(noLoadImagesLoadedPreference.equals("true"));
    }

    public void confirmConfiguration(View view) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // Concatenating the boolean with "" gives "true" or "false", the same strings onCreate
        // compares against.
        String noLoadImages = noLoadImagesCheckBox.isChecked() + "";

        // First, update widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        Intent adapter = new Intent(this, WidgetServis.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

        Intent refresh = new Intent(this, DNewsWidget.class);
        refresh.setAction("actionRefresh");
        refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(this, widgetId, refresh, 0); // Ikona update-a.

        PendingIntent openAppPending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0); // Otvaranje aplikacije.

        Intent configIntent = new Intent(this, DNewsWidgetConfigureActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent configPendingIntent = PendingIntent.getActivity(this, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT); // [...] -> config

        Intent post = new Intent(this, DNewsWidget.class);
        post.setAction("actionPost");
        PendingIntent toPostPending = PendingIntent.getBroadcast(this, 0, post, 0); // Pokreni post.

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.dnews_widget);
        views.setOnClickPendingIntent(R.id.dnews, openAppPending); // [dnews] -> otvori aplikaciju.
        views.setOnClickPendingIntent(R.id.ivRefresh, refreshPendingIntent); // refresh -> update.
        views.setOnClickPendingIntent(R.id.tvDots, configPendingIntent); // [...] -> config
        views.setRemoteAdapter(R.id.listfeed, adapter);
        views.setEmptyView(R.id.listfeed, R.id.example_widget_empty_view);
        views.setPendingIntentTemplate(R.id.listfeed, toPostPending); // Pokreni post.

        // When a widget has a configuration activity, the host does not send the first update
        // itself, so the views are pushed here before the result is returned.
        manager.updateAppWidget(widgetId, views);

        // Save preferences.
        SharedPreferences.Editor editor = this.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putString("keyNoLoadImages" + widgetId, noLoadImages);

        // apply writes the preference asynchronously, so the activity can finish without waiting
        // on disk.
        editor.apply();

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // RESULT_OK with the same widget id tells the host to keep the widget.
        setResult(RESULT_OK, result);
        finish();
    }
}
