package com.server.auditor.ssh.client.screenwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshService;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest {

    /**
     * Used to read strings and preferences, send broadcasts and apply the RemoteViews rows.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * without pro the widget shows the lock text; with pro it lists the saved host, a tap on
     * the host row connects to it, and the live session is listed too.
     */
    @Test
    public void widgetListsHostsAndSessionsAndConnectsOnTap() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // The server's host key is new to the client, which is why the wait below accepts a
        // host-key dialog.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        server.start();
        // The service is bound before launch so that waitFor can poll it during the connect.
        SshService service = AppStart.bindSshService();

        AppStart.launch();
        // The URI uses the port the started server reports.
        URI uri = URI.create("ssh://user@127.0.0.1:" + server.getPort());
        // addConnection returns the host id, which the tap's intent must carry later.
        int hostId = SAFactory.getInstance().getConnectionManager().addConnection(new SshConnectionWithAuthentication(uri,
                "web", "Default", -1, "UTF-8", new Authentication("secret", null)));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int widgetId = widgets.createWidget(SaListWidgetProvider.class, R.layout.home_screen_widget);
        // Without the widget preference, the empty view shows the lock text and the factory yields
        // no rows.
        assertEquals(mApp.getString(R.string.lock_widget_list_text), text(widgets.getViewFor(widgetId), R.id.tvEmptyView));
        assertEquals(0, list(widgets, widgetId).getChildCount());

        // pro, as the account's profile answer sets it
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(SaListWidgetProvider.PREFS_IS_WIDGET_ENABLED, true).commit();
        mApp.sendBroadcast(new Intent(SaListWidgetProvider.ACTION_UPDATE_LIST_WIDGET));
        ListView list = list(widgets, widgetId);
        assertEquals(1, list.getChildCount());
        // A row reads as its header when visible, then alias and footer: "Hosts" heads the section
        // and "No Active" means no session yet.
        assertEquals("Hosts web No Active", row(list, 0));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Idling the main looper runs the click's queued work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toMain = shadowOf(mApp).getNextStartedActivity();
        assertEquals(hostId, toMain.getIntExtra(SaListWidgetProvider.EXTRA_HOST_ID, -1));
        AppStart.follow(toMain);
        // Each poll accepts the host-key dialog if it is showing and finishes once SAFactory lists
        // a current URI.
        AppStart.waitFor(service, 20000, () -> {
            // the host key prompt
            Dialog dialog = ShadowDialog.getLatestDialog();
            Button accept = dialog instanceof AlertDialog && dialog.isShowing()
                    ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
            if (accept != null) {
                accept.performClick();
            }
            return !SAFactory.getInstance().getCurrentUris().isEmpty();
        });
        list = list(widgets, widgetId);
        // Once connected, the live session row comes first and the host row counts one active
        // session.
        assertEquals(2, list.getChildCount());
        assertTrue(row(list, 0).startsWith("Active web "));
        assertEquals("Hosts web Active: 1", row(list, 1));

        // the main screen made again over its saved state does not act on the tap again
        Robolectric.buildActivity(SshNavigationDrawerActivity.class, toMain).setup(new Bundle());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        server.stop(true);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        // The header text and a space are added only when the header view is visible.
        return (row.findViewById(R.id.tvHeaderListItem).getVisibility() == View.VISIBLE
                ? text(row, R.id.tvHeaderListItem) + " " : "") + text(row, R.id.header_text) + " " + text(row, R.id.footer_text);
    }

    /** The widget's list as a launcher fills it: the rows that the app's RemoteViewsService makes. */
    private ListView list(ShadowAppWidgetManager widgets, int widgetId) {
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(SaListRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The factory is asked to load its data before getCount and getViewAt are used, as a
        // launcher would.
        factory.onDataSetChanged();
        ListView list = (ListView) widgets.getViewFor(widgetId).findViewById(R.id.lvList);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                // Rows are built from the factory in getView, so no item object is needed.
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // The row is flagged as a collection child so that its click fill-in intent is
                // handled as in a widget list.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(mApp, parent);
            }
        });
        // Laying the list out at an exact 480x800 makes it create the row views that getChildCount
        // and row() read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
