/*
 * Robolectric tests that start the app through AppStart.launch and drive its main screen. They
 * check the result in the views, the default shared preferences and the SAFactory stores. The
 * first test covers a first start: creating the local key, leaving the known hosts file empty, the
 * drawer rows with and without pro, and an ssh link. The second test follows one host through
 * create, grid toggle, search, edit, relaunch and delete, reusing one activity between steps.
 * Helpers read the ViewFlipper's shown child, lay lists out at a fixed size so rows exist, fill
 * the host form and tap popup items. Each UI action is followed by AppStart.idle() before the next
 * read.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SplashScreenActivity;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The first start makes the local key and opens the main screen with its drawer rows. */
    @Test
    public void firstStartMakesLocalKeyAndShowsDrawer() throws Exception {
        EncryptionKeyStorage keys = new EncryptionKeyStorage(prefs());
        // The LOCAL key must be empty before launch, so the non-empty check after launch proves
        // that the start created it.
        assertEquals("", keys.loadSecretKey(EncryptionKeyStorage.KeyTypes.LOCAL));
        // a known hosts file left in shared storage, with no old app to import from
        File left = new File(Environment.getExternalStorageDirectory(), "SA_temp/known_hosts.txt");
        // Files.write does not create missing directories, so without this call the write would
        // throw.
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), "example.org ssh-rsa AAAA\n".getBytes());

        Activity main = AppStart.launch();

        // A host line sits in SA_temp before launch, yet the app's known hosts file must stay at
        // zero length.
        assertEquals(0, SAFactory.getInstance().getKnownHostsFile().length());

        assertTrue(main instanceof SshNavigationDrawerActivity);
        assertFalse(keys.loadSecretKey(EncryptionKeyStorage.KeyTypes.LOCAL).isEmpty());
        // List equality checks order as well as content; the hidden spacer row is dropped by
        // drawerRows, and SFTP is absent while pro is off.
        assertEquals(Arrays.asList("Quick Connect", "Connections", "Hosts", "Port Forwarding", "Key Manager",
                "Support & Feedback"), drawerRows(main));
        assertEquals("Hosts", ((SshNavigationDrawerActivity) main).getSupportActionBar().getTitle());
        // No host exists yet, so the flipper shows the empty-hosts TextView rather than a list.
        assertEquals(main.getString(R.string.empty_text_hosts), shownGridChild(main, TextView.class).getText());

        ServerAuditorStorage.getInstance().setProModeActive(true);
        // A fresh activity is built after the flag is set; containsAll checks only that these rows
        // are present, not their order.
        Activity pro = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        assertTrue(drawerRows(pro).containsAll(Arrays.asList("Hosts", "SFTP", "Port Forwarding")));

        // An ssh link without a port opens Quick Connect with the default port.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://root@example.com"));
        // The link is aimed at the splash screen as the system would route it, and follow returns
        // the screen it leads to; the URI has no port, so the field must hold 22.
        link.setClassName(main, SplashScreenActivity.class.getName());
        assertEquals("22", ((EditText) AppStart.follow(link).findViewById(R.id.port_edit_text)).getText().toString());
    }

    /** A host is created, listed, shown in the grid, found, edited, kept over a restart and deleted. */
    @Test
    public void hostIsCreatedFoundEditedKeptAndDeleted() throws Exception {
        SshNavigationDrawerActivity main = (SshNavigationDrawerActivity) AppStart.launch();
        AppStart.clickDrawerRow(main, "Hosts");
        shadowOf(main).clickMenuItem(R.id.new_host);
        AppStart.idle();
        fillAndSave(main, "web", "example.org", "root", "2222", "secret");

        // The row shows the alias and "No active" because no session to this host is open.
        assertEquals(Arrays.asList("web", "No active"), rowTexts(shownGridChild(main, ListView.class), 0));
        // User, host and port 2222 from the form make the URI under which the password is looked
        // up.
        URI uri = URI.create("ssh://root@example.org:2222");
        assertEquals("secret", SAFactory.getInstance().getAuthenticationStorage().getPasswordByUri(uri));
        // The password must not appear as a value anywhere in the default preferences.
        assertFalse(prefs().getAll().containsValue("secret"));

        // The grid is read as AbsListView because its child need not be a ListView; toggling back
        // at the next click keeps the later ListView casts valid.
        shadowOf(main).clickMenuItem(R.id.change_view);
        AppStart.idle();
        assertEquals("web", rowTexts(shownGridChild(main, AbsListView.class), 0).get(0));
        shadowOf(main).clickMenuItem(R.id.change_view);
        AppStart.idle();

        // The uppercase query still finds example.org, so the search ignores case.
        main.onQueryTextChange("EXAMPLE");
        assertEquals(1, shownGridChild(main, ListView.class).getAdapter().getCount());
        main.onQueryTextChange("nothing-like-it");
        assertEquals(main.getString(R.string.empty_text_search), shownGridChild(main, TextView.class).getText());
        // the notification opens Connections during the search: its row is shown
        long uriId = SAFactory.getInstance().getUrisDbAdapater().getItemByUri(uri).getId();
        // The history entry is tied to the host by the id of its URI row.
        SAFactory.getInstance().getConnectionsDbAdapter().add(new HistoryConnectionDBModel(uriId));
        main.onNewIntent(new Intent("VIEW_CONNECTIONS"));
        AppStart.idle();
        assertEquals(1, shownGridChild(main, ListView.class).getAdapter().getCount());
        AppStart.clickDrawerRow(main, "Hosts");
        // Returning to Hosts and clearing the query with null leaves an unfiltered list for the
        // edit that follows.
        main.onQueryTextChange(null);

        quickAction(main, "Edit");
        // Passing null for the password leaves its field as it is. Changing the port to 22 changes
        // the URI, and the saved password must follow it, as the check after relaunch shows.
        fillAndSave(main, "web2", "example.org", "root", "22", null);
        assertEquals(Arrays.asList("web2", "No active"), rowTexts(shownGridChild(main, ListView.class), 0));

        // A new launch rebuilds the screen from storage, so the edit must have been persisted.
        main = (SshNavigationDrawerActivity) AppStart.launch();
        assertEquals(Arrays.asList("web2", "No active"), rowTexts(shownGridChild(main, ListView.class), 0));
        assertEquals("secret", SAFactory.getInstance().getAuthenticationStorage()
                .getPasswordByUri(URI.create("ssh://root@example.org:22")));

        quickAction(main, "Discard");
        assertEquals(main.getString(R.string.empty_text_hosts), shownGridChild(main, TextView.class).getText());
        // After Discard, the store's not-deleted list must hold nothing.
        assertTrue(SAFactory.getInstance().getHostDbAdapter().getStorageItemListWhichNotDeleted().isEmpty());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The titles of the drawer's shown rows (the last row is a hidden spacer). */
    private static List<String> drawerRows(Activity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<String>();
        // Only the children the drawer has laid out are read, not the adapter's items.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) drawer.getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
        }
        return rows;
    }

    private static <T extends View> T shownGridChild(Activity main, Class<T> type) {
        // grid_view's parent is the ViewFlipper, whose current view may be a list, a grid or the
        // empty text. type.cast throws ClassCastException when another kind is shown, so a wrong
        // state fails at once.
        View child = ((ViewFlipper) main.findViewById(R.id.content_frame).findViewById(R.id.grid_view).getParent())
                .getCurrentView();
        return type.cast(child);
    }

    private static List<String> rowTexts(AbsListView list, int position) {
        // An AbsListView creates its child views only during layout, so measuring and laying out
        // at an exact 720x1280 is what makes getChildAt return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return AppStart.visibleTexts(list.getChildAt(position));
    }

    private static void fillAndSave(Activity main, String alias, String host, String user, String port, String password) {
        ((EditText) main.findViewById(R.id.alias_edit_text)).setText(alias);
        ((EditText) main.findViewById(R.id.host_edit_text)).setText(host);
        ((EditText) main.findViewById(R.id.user_edit_text)).setText(user);
        ((EditText) main.findViewById(R.id.port_edit_text)).setText(port);
        if (password != null) {
            ((EditText) main.findViewById(R.id.password_edit_text)).setText(password);
        }
        TextView save = (TextView) main.findViewById(R.id.connect_button);
        // The same button serves both forms; the "Save" text shows that the host editor, not Quick
        // Connect, is open.
        assertEquals("Save", save.getText());
        save.performClick();
        AppStart.idle();
    }

    /** Taps the first row's more-button and the named item of the popup it opens. */
    private static void quickAction(Activity main, String title) {
        ListView list = shownGridChild(main, ListView.class);
        // Called only for its layout side effect, so that child 0 exists before its more-button is
        // tapped.
        rowTexts(list, 0);
        list.getChildAt(0).findViewById(R.id.button_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<View>();
        // Views whose text contains the title are collected without regard to case. The first
        // match's parent is clicked as the popup row; with no match, get(0) throws.
        popup.getContentView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        AppStart.idle();
    }
}
