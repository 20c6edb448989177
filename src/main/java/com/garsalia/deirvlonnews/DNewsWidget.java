/*
 * Drives a home screen widget that shows a scrollable news list with refresh, settings and
 * open-app controls. onUpdate builds one RemoteViews per widget id, binds the list to WidgetServis
 * and wires each control to a PendingIntent, then asks the list to reload. Taps on the refresh
 * icon and on list rows come back to this provider as broadcasts with the custom actions
 * "actionRefresh" and "actionPost". onReceive handles those before passing every broadcast to the
 * base class. DNewsWidgetConfigureActivity repeats the same view setup when a widget is
 * configured.
 */
package com.garsalia.deirvlonnews;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Implementation of App Widget functionality.
 */
public class DNewsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

            Intent adapter = new Intent(context, WidgetServis.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras are ignored when intents are compared, so the intent's own URI, which
            // contains the widget id, is written as its data. This keeps the adapter intent
            // distinct per widget and stops the host from sharing one list factory across widgets.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

            Intent refresh = new Intent(context, DNewsWidget.class);
            refresh.setAction("actionRefresh");
            refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id is the request code because PendingIntents that differ only in extras
            // count as the same. With flags 0, a second widget would otherwise get the first
            // widget's intent, with its stale widget id extra.
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refresh, 0); // Ikona update-a.

            PendingIntent openAppPending = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0); // Otvaranje aplikacije.

            Intent configIntent = new Intent(context, DNewsWidgetConfigureActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id as the request code keeps one config PendingIntent, with its own
            // widget id extra, per widget.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT); // [...] -> config

            Intent post = new Intent(context, DNewsWidget.class);
            post.setAction("actionPost");
            // This is the template for row clicks: each row's fill-in intent is merged into this
            // broadcast, so onReceive expects the row to supply the "extraData" string.
            PendingIntent toPostPending = PendingIntent.getBroadcast(context, 0, post, 0); // Pokreni post.

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dnews_widget);
            views.setOnClickPendingIntent(R.id.dnews, openAppPending); // [dnews] -> otvori aplikaciju.
            views.setOnClickPendingIntent(R.id.ivRefresh, refreshPendingIntent); // refresh -> update.
            views.setOnClickPendingIntent(R.id.tvDots, configPendingIntent); // [...] -> config
            views.setRemoteAdapter(R.id.listfeed, adapter);
            views.setEmptyView(R.id.listfeed, R.id.example_widget_empty_view);
            views.setPendingIntentTemplate(R.id.listfeed, toPostPending); // Pokreni post.

            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            readWidgetSizes(options);

            appWidgetManager.updateAppWidget(appWidgetId, views);
            // Makes the host call the list factory's data-set-changed hook, so the feed content
            // reloads and not just the layout.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listfeed);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // When the widget size changed
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dnews_widget);

        readWidgetSizes(newOptions);

        // A partial update keeps the list adapter and click handlers that onUpdate set.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Reads the four size bounds, in dp, from the options bundle; a missing key reads as 0.
     */
    public final void readWidgetSizes(Bundle options) {
        int minWidth  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) { }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("actionRefresh".equals(intent.getAction())) {
            // A broadcast without the extra yields INVALID_APPWIDGET_ID.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Only the tapped widget's list data is reloaded; its views and click handlers stay as
            // onUpdate set them.
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listfeed);

            Toast.makeText(context, context.getResources().getString(R.string.refreshing), Toast.LENGTH_LONG).show();
        }
        else if ("actionPost".equals(intent.getAction())) {
            String id = intent.getStringExtra("extraData");

            Intent in = new Intent(context, Post.class).putExtra("extraData", id);
            // A receiver's context is not an Activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        }
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks. The two custom actions match none of them and pass through.
        super.onReceive(context, intent);
    }
}
