package com.server.auditor.ssh.client.fragments.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.ScreenSlidePagerAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;
import com.valmenex.terminal.sftp.FileModel;
import com.valmenex.terminal.sftp.SftpSessionLocalChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SftpTest {

    private SftpTestServer mServer;
    private SshService mService;
    /** The local panes' storage, as the app read it when it first started (a process reads it once). */
    private File mStorage;

    @Before
    public void setUp() throws Exception {
        mServer = new SftpTestServer();
        mService = AppStart.bindSshService();
        mStorage = new File(new SftpSessionLocalChannel().getHomePath());
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        AppStart.waitFor(mService, 20000, condition);
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private void answer(int button) throws Exception {
        waitFor(() -> dialog() != null);
        dialog().getButton(button).performClick();
    }

    /**
     * The main screen of a started app, in pro mode by the run's own call (read when the screen
     * opens), its "what's new" read and closed.
     */
    private static SshNavigationDrawerActivity mainScreen() {
        AppStart.launch();
        ServerAuditorStorage.getInstance().setProModeActive(true);
        SshNavigationDrawerActivity main = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        if (dialog() != null) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return main;
    }

    /** Fills the host editor shown (Quick Connect or a new host) with the test server. */
    private void fillHost(Activity main) {
        ((EditText) main.findViewById(R.id.host_edit_text)).setText("127.0.0.1");
        ((EditText) main.findViewById(R.id.user_edit_text)).setText("user");
        ((EditText) main.findViewById(R.id.port_edit_text)).setText(String.valueOf(mServer.port()));
        ((EditText) main.findViewById(R.id.password_edit_text)).setText("secret");
    }

    /** The drawer's SFTP screen, once both of its panes list the local storage. */
    private SftpFileSystemFragment[] openSftp(SshNavigationDrawerActivity main) throws Exception {
        AppStart.clickDrawerRow(main, "SFTP");
        View sftp = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        SftpFileSystemFragment[] panes = {pane(sftp, 0), pane(sftp, 1)};
        waitFor(() -> mStorage.getPath().equals(panes[0].getCurrentPath())
                && mStorage.getPath().equals(panes[1].getCurrentPath()));
        return panes;
    }

    /** Switches the pane to the saved host with its spinner, accepting the host key when asked. */
    private void toHost(SftpFileSystemFragment pane) throws Exception {
        ((IcsSpinner) pane.getView().findViewById(R.id.sftp_connection_spinner)).setSelection(1);
        waitFor(() -> dialog() != null || "/".equals(pane.getCurrentPath()));
        if (dialog() != null) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> "/".equals(pane.getCurrentPath()) && !names(pane).isEmpty());
    }

    private static SftpFileSystemFragment pane(View sftpView, int index) {
        ViewPager pager = (ViewPager) sftpView.findViewById(R.id.sftp_pager);
        return (SftpFileSystemFragment) ((ScreenSlidePagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The pane's files as listed, by name. */
    private static List<String> names(SftpFileSystemFragment pane) {
        ListView list = (ListView) pane.getView().findViewById(R.id.sftp_listView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileModel) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** The shown row of the file. */
    private static View row(SftpFileSystemFragment pane, String name) {
        ListView list = (ListView) pane.getView().findViewById(R.id.sftp_listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        assertTrue("no row " + name, names(pane).contains(name));
        return list.getChildAt(names(pane).indexOf(name));
    }

    private static void tap(SftpFileSystemFragment pane, String name) {
        ListView list = (ListView) pane.getView().findViewById(R.id.sftp_listView);
        list.performItemClick(row(pane, name), names(pane).indexOf(name), 0);
    }

    /** Long-presses the file (selecting it in the action mode) and taps the action mode's item. */
    private static void select(Activity main, SftpFileSystemFragment pane, String name, int action) {
        ListView list = (ListView) pane.getView().findViewById(R.id.sftp_listView);
        int position = names(pane).indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, row(pane, name), position, position);
        AppStart.idle();
        ArrayList<View> found = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(action), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Taps the more-button and the item of the popup it opens. */
    private static void popup(View button, String title) {
        button.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<View>();
        popup.getContentView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /** Types into the shown dialog's text field and presses OK. */
    private static void typeAndOk(String text) {
        List<View> views = new ArrayList<View>(Arrays.asList(dialog().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(text);
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * the terminal's hidden SFTP page shows the host's home and local storage; the drawer's SFTP
     * screen browses, makes, renames, chmods and deletes a folder, copies a file up and another down,
     * opens a remote file, changes the settings and closes the SFTP sessions.
     */
    @Test
    public void sftp() throws Exception {
        Path home = mServer.home;
        Files.write(home.resolve("remote.txt"), "remote bytes".getBytes());
        Files.write(home.resolve(".profile"), "hidden".getBytes());
        Files.createDirectories(home.resolve("docs/inner"));
        Files.write(new File(mStorage, "local.bin").toPath(), new byte[]{1, 2, 3, 4});
        SshNavigationDrawerActivity main = mainScreen();

        // a host saved and connected from Quick Connect; the terminal's hidden page is SFTP on it and local storage
        AppStart.clickDrawerRow(main, "Quick Connect");
        fillHost(main);
        main.findViewById(R.id.button_favorite).performClick();
        main.findViewById(R.id.connect_button).performClick();
        SshTerminalActivity terminal = Robolectric.buildActivity(SshTerminalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // the host key accepted in its dialog, whenever it shows, is kept (the SFTP page's session asks no more)
        waitFor(() -> {
            if (dialog() != null) {
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return terminal.getTerminalSession() != null && SAFactory.getInstance().getKnownHostsFile().length() > 0;
        });
        assertEquals(View.VISIBLE, terminal.findViewById(R.id.button_open_hidden_fragment).getVisibility());
        ViewPager hiddenPager = (ViewPager) terminal.findViewById(R.id.hidden_fragment_view_pager);
        hiddenPager.setCurrentItem(1, true);
        for (int i = 0; i < 10; i++) {
            // the frames of the slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            hiddenPager.computeScroll();
        }
        View hidden = ((ScreenSlidePagerAdapter) hiddenPager.getAdapter()).getItem(1).getView();
        waitFor(() -> "/".equals(pane(hidden, 0).getCurrentPath()) && names(pane(hidden, 0)).contains("remote.txt")
                && names(pane(hidden, 1)).contains("local.bin"));
        terminal.onBackPressed();
        assertEquals(0, hiddenPager.getCurrentItem());
        terminal.finish();

        // the drawer's SFTP screen, its first pane switched to the host
        SftpFileSystemFragment[] panes = openSftp(main);
        SftpFileSystemFragment remote = panes[0];
        SftpFileSystemFragment local = panes[1];
        toHost(remote);
        assertEquals(Arrays.asList("docs", ".profile", "remote.txt"), names(remote));

        // into a folder and back
        tap(remote, "docs");
        waitFor(() -> names(remote).equals(Arrays.asList("..", "inner")));
        remote.getView().findViewById(R.id.sftp_back_button).performClick();
        waitFor(() -> "/".equals(remote.getCurrentPath()) && names(remote).contains("docs"));

        // a folder made, renamed, its mode changed, deleted
        popup(remote.getView().findViewById(R.id.buttonActionMenuHeader), "New dir");
        typeAndOk("made");
        waitFor(() -> names(remote).contains("made"));
        popup(row(remote, "made").findViewById(R.id.button_more), "Rename");
        typeAndOk("renamed");
        waitFor(() -> names(remote).contains("renamed") && !names(remote).contains("made"));
        popup(row(remote, "renamed").findViewById(R.id.button_more), "Chmod");
        for (int id : new int[]{R.id.CheckBoxReadR, R.id.checkBoxWriteR, R.id.CheckBoxExeR,
                R.id.CheckBoxReadA, R.id.checkBoxWriteA, R.id.CheckBoxExeA}) {
            ((CheckBox) dialog().findViewById(id)).setChecked(false);
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "drwx------".equals(((TextView) row(remote, "renamed").findViewById(R.id.footer_text)).getText().toString()));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(home.resolve("renamed"))));
        popup(row(remote, "renamed").findViewById(R.id.button_more), "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !names(remote).contains("renamed"));
        assertFalse(Files.exists(home.resolve("renamed")));

        // a file up, another down
        select(main, local, "local.bin", R.string.sftp_send);
        waitFor(() -> names(remote).contains("local.bin"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(home.resolve("local.bin")));
        select(main, remote, "remote.txt", R.string.sftp_send);
        waitFor(() -> names(local).contains("remote.txt"));
        assertArrayEquals("remote bytes".getBytes(), Files.readAllBytes(new File(mStorage, "remote.txt").toPath()));

        // a remote file opened in a viewer; back from it, the edited copy goes up again
        tap(remote, "remote.txt");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        Path opened = new File(viewer.getData().getPath()).toPath();
        assertArrayEquals("remote bytes".getBytes(), Files.readAllBytes(opened));
        Files.write(opened, "edited".getBytes());
        shadowOf(main).receiveResult(viewer, Activity.RESULT_OK, null);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Arrays.equals("edited".getBytes(), Files.readAllBytes(home.resolve("remote.txt"))));

        // the settings: hidden files off
        shadowOf(main).clickMenuItem(R.id.preferencesForSftp);
        ((CheckBox) dialog().findViewById(R.id.checkBox_hide_files)).setChecked(false);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(remote).equals(Arrays.asList("docs", "local.bin", "remote.txt")));

        SshService.SshServiceBinder binder = (SshService.SshServiceBinder) mService.onBind(null);
        assertEquals(1, binder.getSftpSessionMap().size());
        shadowOf(main).clickMenuItem(R.id.close_all_sftp);
        waitFor(() -> binder.getSftpSessionMap().isEmpty());
    }

    /**
     * A folder copied between the panes goes with what is in it; a file that can't be written asks
     * Skip / Skip all / Retry / Cancel: Skip goes on with the next file, Retry writes it again.
     */
    @Test
    public void transferErrorAsksSkipOrRetry() throws Exception {
        File pack = new File(mStorage, "pack");
        File dest = new File(mStorage, "dest/pack");
        for (String name : new String[]{"one.txt", "two.txt"}) {
            pack.mkdirs();
            Files.write(new File(pack, name).toPath(), name.getBytes());
            // a folder in the way of each file
            new File(dest, name).mkdirs();
        }
        SshNavigationDrawerActivity main = mainScreen();
        SftpFileSystemFragment[] panes = openSftp(main);
        tap(panes[1], "dest");
        waitFor(() -> names(panes[1]).contains("pack"));

        select(main, panes[0], "pack", R.string.sftp_send);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.btnSkip) != null);
        String skipped = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .contains("one.txt") ? "one.txt" : "two.txt";
        String retried = skipped.equals("one.txt") ? "two.txt" : "one.txt";
        dialog().findViewById(R.id.btnSkip).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.btnRetry) != null);
        assertTrue(new File(dest, retried).delete());
        dialog().findViewById(R.id.btnRetry).performClick();
        waitFor(() -> new File(dest, retried).isFile());
        assertArrayEquals(retried.getBytes(), Files.readAllBytes(new File(dest, retried).toPath()));
        assertTrue(new File(dest, skipped).isDirectory());
    }

    /**
     * Folders removed on the server: a refresh inside one lists the folder above; tapping one leaves
     * the pane, and its history, in its folder.
     */
    @Test
    public void listingOfRemovedFolders() throws Exception {
        Files.createDirectories(mServer.home.resolve("docs/gone"));
        Files.createDirectories(mServer.home.resolve("docs/sub"));
        SshNavigationDrawerActivity main = mainScreen();
        AppStart.clickDrawerRow(main, "Hosts");
        shadowOf(main).clickMenuItem(R.id.new_host);
        AppStart.idle();
        fillHost(main);
        main.findViewById(R.id.connect_button).performClick();
        SftpFileSystemFragment remote = openSftp(main)[0];
        toHost(remote);
        View refresh = remote.getView().findViewById(R.id.sftp_refresh_imageView);
        tap(remote, "docs");
        waitFor(() -> names(remote).equals(Arrays.asList("..", "gone", "sub")));

        tap(remote, "sub");
        waitFor(() -> "/docs/sub".equals(remote.getCurrentPath()) && names(remote).equals(Arrays.asList("..")));
        Files.delete(mServer.home.resolve("docs/sub"));
        refresh.performClick();
        waitFor(() -> "/docs".equals(remote.getCurrentPath()) && names(remote).equals(Arrays.asList("..", "gone")));

        Files.delete(mServer.home.resolve("docs/gone"));
        tap(remote, "gone");
        AppStart.idle();
        refresh.performClick();
        waitFor(() -> names(remote).equals(Arrays.asList("..")));
        assertEquals("/docs", remote.getCurrentPath());
        remote.getView().findViewById(R.id.sftp_back_button).performClick();
        waitFor(() -> "/".equals(remote.getCurrentPath()) && names(remote).contains("docs"));

        // The first folder of the history can't be listed either: one error, then the blocker closes.
        Files.move(mServer.home, mServer.home.resolveSibling(mServer.home.getFileName() + "-moved"));
        int toasts = ShadowToast.shownToastCount();
        refresh.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        Thread.sleep(1000);
        AppStart.idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(remote.getLoadingFragment().isVisible());
    }
}
