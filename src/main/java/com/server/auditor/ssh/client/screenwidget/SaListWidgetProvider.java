/*
 * Builds the views of each placed home-screen widget and routes the widget's click and update
 * broadcasts. updateWidget binds the list to SaListRemoteViewsService, picks the empty-view text
 * from a shared preference, attaches one click template for rows and header, and then asks the
 * list to reload its data. Rows built by SaRemoteViewsListAdapter add fill-in extras to that
 * template. onReceive reads those extras to choose one target: open a host, reopen an active
 * connection, close a connection in SshService, open the app, or open the pro screen. It launches
 * that target as a PendingIntent. Each branch also sends an analytics event.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SplashScreenActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshService;

@TargetApi(11)
public class SaListWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the single broadcast template shared by list rows and the header; the extras
     * merged in by the clicked row decide what onReceive does.
     */
    public static final String ACTION_ON_CLICK = "action_on_click";
    public static final String ACTION_LEARN_MORE_PRO = "action_learn_more_pro";
    public static final String ACTION_OPEN_APP = "action_open_app";
    public static final String ACTION_CONNECT_HOST = "action_connect_to_host";
    public static final String ACTION_CONNECT_CURRENT = "action_connect_to_current";
    public static final String ACTION_CLOSE_CURRENT = "action_close_current";
    public static final String ACTION_OPEN_PRO = "action_open_pro";
    /**
     * The int extras here and below are read with -1 as the default, so an id of -1 is treated the
     * same as a missing id.
     */
    public static final String EXTRA_HOST_ID = "host_item";
    public static final String EXTRA_URI = "uri_item";
    public static final String EXTRA_ACTIVE_CONNECTION_ID = "active_connection_item";
    public static final String EXTRA_CONNECTION_ID_CLOSE = "connection_close_item";
    /**
     * Broadcast that makes onReceive rebuild every placed instance of this widget.
     */
    public static final String ACTION_UPDATE_LIST_WIDGET = "action_send_connections";
    /**
     * Read both here and by the list adapter. When false, which is also the default, the list is
     * emptied and the empty text becomes a link to the pro screen.
     */
    public static final String PREFS_IS_WIDGET_ENABLED = "is_widget_enabled";
    private static final String CATEGORY_GA = "Home Screen Widget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);


        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // EasyTracker needs a context before getTracker() is used; the same setup comes before
        // every event sent in this class.
        EasyTracker.getInstance().setContext(context);
        EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Enabled", "label", 0L);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        EasyTracker.getInstance().setContext(context);
        EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Deleted", "label", 0L);
    }

    /**
     * Rebuilds one widget instance. The views are pushed first, then
     * notifyAppWidgetViewDataChanged makes the adapter run onDataSetChanged; without that second
     * call the list keeps its old rows.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isProModeActive = preferences.getBoolean(PREFS_IS_WIDGET_ENABLED, false);

        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget);

        // Only API 12 and above take this path; on API 11 the widget's views are never set here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            setList(rView,context,appWidgetId);

            if (!isProModeActive) {
                rView.setTextViewText(R.id.tvEmptyView, context.getString(R.string.lock_widget_list_text));

                Intent learnProIntent = new Intent(context, SaListWidgetProvider.class);
                learnProIntent.setAction(ACTION_LEARN_MORE_PRO);


                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, learnProIntent, 0);
                rView.setOnClickPendingIntent(R.id.tvEmptyView, pendingIntent);
            } else {
                rView.setTextViewText(R.id.tvEmptyView, context.getString(R.string.empty_widget_list));
            }

            setListClickIntent(rView,context,appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rView);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvList);
        }

    }

    /**
     * Binds the list view to SaListRemoteViewsService, with the widget id carried in the service
     * intent.
     */
    private void setList(RemoteViews rView, Context context, int appWidgetId) {
        Intent adapter = new Intent(context, SaListRemoteViewsService.class);

        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        Uri data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME));
        adapter.setData(data);

        rView.setRemoteAdapter(appWidgetId, R.id.lvList, adapter);

        // The list shows this view when the adapter has no items
        rView.setEmptyView(R.id.lvList, R.id.tvEmptyView);
    }


    /**
     * The same PendingIntent serves as the row template and as the header's click. The header
     * sends it without fill-in extras, so onReceive finds no uri and opens the app.
     */
    private void setListClickIntent(RemoteViews rView, Context context, int appWidgetId) {

        Intent clickIntent = new Intent(context,SaListWidgetProvider.class);
        clickIntent.setAction(ACTION_ON_CLICK);
        PendingIntent clickPIntent = PendingIntent.getBroadcast(context, 0,
                clickIntent, 0);

        rView.setPendingIntentTemplate(R.id.lvList, clickPIntent);
        rView.setOnClickPendingIntent(R.id.llWidgetHeader, clickPIntent);

    }


    /**
     * super.onReceive runs first so that the standard widget broadcasts still reach onUpdate,
     * onEnabled and onDeleted. Each custom action then sets at most one PendingIntent, which is
     * sent at the end.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        int[] ids;
        AppWidgetManager widgetManager;

        PendingIntent pIntent = null;
        Intent intentToSend = new Intent();
        EasyTracker.getInstance().setContext(context);

        if (intent.getAction().equals(ACTION_UPDATE_LIST_WIDGET)) {
            ComponentName thisWidget = new ComponentName(context, SaListWidgetProvider.class);

            widgetManager = AppWidgetManager.getInstance(context);
            ids = widgetManager.getAppWidgetIds(thisWidget);

            for (int appWidgetId : ids) {
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
            }
        } else if (intent.getAction().equalsIgnoreCase(ACTION_ON_CLICK)) {
            // Row clicks always carry a uri. Only the header click lacks one and falls through to
            // the splash-screen branch.
            if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_URI))) {

                intentToSend.putExtra(EXTRA_URI, intent.getStringExtra(EXTRA_URI));

                // The id extras are tested in the order host, active connection, close, and the
                // first one that is not -1 wins. For example, the close button's fill-in has only
                // EXTRA_URI and EXTRA_CONNECTION_ID_CLOSE, so the first two tests read -1 and the
                // close branch runs.
                if (intent.getIntExtra(EXTRA_HOST_ID, -1) != -1) {
                    intentToSend.putExtra(EXTRA_HOST_ID, intent.getIntExtra(EXTRA_HOST_ID, -1));
                    intentToSend.setAction(ACTION_CONNECT_HOST);
                    intentToSend.setClass(context, SshNavigationDrawerActivity.class);
                    // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                    pIntent = PendingIntent.getActivity(context, 0, intentToSend, PendingIntent.FLAG_ONE_SHOT);

                    EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Connect to host", "label", 0L);
                } else if (intent.getIntExtra(EXTRA_ACTIVE_CONNECTION_ID, -1) != -1) {

                    intentToSend.putExtra(EXTRA_ACTIVE_CONNECTION_ID, intent.getIntExtra(EXTRA_ACTIVE_CONNECTION_ID, -1));
                    intentToSend.setAction(ACTION_CONNECT_CURRENT);
                    intentToSend.setClass(context, SshNavigationDrawerActivity.class);
                    pIntent = PendingIntent.getActivity(context, 0, intentToSend, PendingIntent.FLAG_ONE_SHOT);

                    EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Open active connection", "label", 0L);
                } else if (intent.getIntExtra(EXTRA_CONNECTION_ID_CLOSE, -1) != -1) {

                    // SshService receives the id under its own key, and the id is widened from int
                    // to long.
                    intentToSend.putExtra("idOfCloseConnection", (long)intent.getIntExtra(EXTRA_CONNECTION_ID_CLOSE, -1));
                    intentToSend.setAction(ACTION_CLOSE_CURRENT);
                    intentToSend.setClass(context, SshService.class);
                    pIntent = PendingIntent.getService(context, 0, intentToSend, PendingIntent.FLAG_ONE_SHOT);

                    EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Close active connection", "label", 0L);
                }
            } else {
                // Opens the app at its splash screen when the click carries no uri.
                intentToSend.setClass(context, SplashScreenActivity.class);
                intentToSend.setAction(Intent.ACTION_MAIN);
                pIntent = PendingIntent.getActivity(context, 0, intentToSend, PendingIntent.FLAG_ONE_SHOT);

                EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Start app from widget", "label", 0L);
            }

        } else if (intent.getAction().equals(ACTION_LEARN_MORE_PRO)) {
            intentToSend.setClass(context, SshNavigationDrawerActivity.class);
            intentToSend.setAction(ACTION_OPEN_PRO);
            pIntent = PendingIntent.getActivity(context, 0, intentToSend, 0);

            EasyTracker.getTracker().sendEvent(CATEGORY_GA, "Learn more", "label", 0L);
        }

        // pIntent is still null after an update broadcast, an unknown action, or a row click with
        // a uri but no id extra; in those cases nothing is launched.
        if (pIntent != null) {
            try {
                pIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
