package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;
import com.server.auditor.ssh.client.widget.morekeyboard.TagAdditionalKeyboardBtn;
import com.valmenex.terminal.TerminalWidget;
import org.robolectric.android.controller.ActivityController;
import java.time.Duration;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.utils.SshUtils;
import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.display.TerminalDisplay;
import com.valmenex.terminal.settings.TerminalColorSchemes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SshTerminalActivityTest {

    private TestSshServer mServer;
    private SshService mService;

    @Before
    public void setUp() throws Exception {
        mServer = new TestSshServer();
        mService = Robolectric.setupService(SshService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SshService.class), mService.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /** Runs the main looper, and hands the intents started for SshService to it, until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (SshService.class.getName().equals(started.getComponent().getClassName())) {
                    mService.onStartCommand(started, 0, 0);
                }
            }
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static String screen(TerminalSession session) {
        TerminalDisplay display = session.getTerminalDisplay();
        StringBuilder sb = new StringBuilder();
        long[][] data = display.getDisplayData();
        for (int y = display.getStartScreenY(); y < data.length; y++) {
            for (long cell : data[y]) {
                sb.append(BufferElementManager.getChar(cell));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The key of the extra key row that has the given title. */
    private static View key(Activity activity, String title) {
        ViewGroup row = activity.findViewById(R.id.additional_keyboard);
        for (int i = 0; i < row.getChildCount(); i++) {
            Object tag = row.getChildAt(i).getTag();
            if (tag instanceof TagAdditionalKeyboardBtn && title.equals(((TagAdditionalKeyboardBtn) tag).mValue)) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError("no key " + title);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Clicks the entry with the given text in the popup shown last (a key grid or an action list). */
    private static void clickInPopup(String text) {
        View content = popup().getContentView();
        GridView grid = content.findViewById(R.id.grid_view_keys);
        if (grid == null) {
            View item = find(content, text);
            ((View) item.getParent()).performClick();
            return;
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (text.equals(((TextView) item).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static void longPress(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int tabs(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.terminal_view_pager)).getAdapter().getCount();
    }

    /** Opens the terminal screen the way the app does for a connection to the test server with this password. */
    private ActivityController<SshTerminalActivity> open(String password) {
        Activity launcher = Robolectric.setupActivity(Activity.class);
        URI uri = SshUtils.makeSshUri("user", "127.0.0.1", mServer.port());
        SAFactory factory = SAFactory.getInstance();
        SshUri sshUri = factory.getUrisDbAdapater().getItemByUriCreateIfNotExist(uri);
        factory.getCurrentConnectionManager(launcher).startActivityForConnect(new SshConnectionWithAuthentication(uri, "",
                TerminalColorSchemes.getDefaultColorSchemeName(), -1, "UTF-8", new Authentication(password, null)), sshUri.getId(), null);
        return Robolectric.buildActivity(SshTerminalActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * J3: the password and the host key answered in dialogs, a typed command's output on the screen,
     * the extra keys and a custom key, copy and paste, a second session as a tab, close one and all.
     */
    @Test
    public void terminal() throws Exception {
        Activity launcher = Robolectric.setupActivity(Activity.class);
        URI uri = SshUtils.makeSshUri("user", "127.0.0.1", mServer.port());
        SAFactory factory = SAFactory.getInstance();
        SshUri sshUri = factory.getUrisDbAdapater().getItemByUriCreateIfNotExist(uri);
        long hostId = factory.getHostDbAdapter().add(new SshConnection(uri, "test", "Default", -1, "UTF-8")
                .getConnectionDBModel(-1, sshUri.getId(), -1, 0));
        CurrentSshConnectionsManager manager = factory.getCurrentConnectionManager(launcher);
        manager.startActivityForConnect(new SshConnectionWithAuthentication(uri, "",
                TerminalColorSchemes.getDefaultColorSchemeName(), -1, "UTF-8", new Authentication("", null)), sshUri.getId(), null);
        ActivityController<SshTerminalActivity> controller = Robolectric.buildActivity(SshTerminalActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        SshTerminalActivity activity = controller.get();

        // no password given: the failure dialog asks for one and connects again
        waitFor(() -> latestDialog() != null);
        ((EditText) latestDialog().findViewById(R.id.editForPassword)).setText("secret");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // the host key
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.editForPassword) == null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getTerminalSession() != null && screen(activity.getTerminalSession()).startsWith("$"));

        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "echo hello", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> screen(activity.getTerminalSession()).contains("\nhello"));

        key(activity, "Esc").performClick();
        key(activity, "Tab").performClick();
        key(activity, "Ctrl").performClick();
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "c", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        key(activity, "Up").performClick();
        key(activity, "Fn").performClick();
        clickInPopup("F1");
        waitFor(() -> mServer.received().equals("echo hello\r\u001b\t\u0003\u001bOA\u001bOP"));
        // the system the exec channel reported is kept for the host
        waitFor(() -> factory.getHostDbAdapter().getStorageItemByLocalId(hostId).getOsName() == HostIconFactory.SupportedOS.Ubuntu);

        // a custom key made from the key chooser, put on the row and tapped
        key(activity, "Right").performLongClick();
        clickInPopup(activity.getString(R.string.add_new_custom));
        View dialog = popup().getContentView();
        ((EditText) dialog.findViewById(R.id.title_new_key)).setText("ll");
        ((EditText) dialog.findViewById(R.id.expression_new_key)).setText("ls -l");
        dialog.findViewById(R.id.add_new_key).performClick();
        clickInPopup("ll");
        key(activity, "ll").performClick();
        waitFor(() -> mServer.received().endsWith("ls -l"));

        // copy "hello" from the prompt line, then paste it at the prompt
        TerminalWidget widget = (TerminalWidget) ((ViewPager) activity.findViewById(R.id.terminal_view_pager)).getChildAt(0);
        float charWidth = widget.getViewFrame().width() / (float) widget.getColumns();
        longPress(widget, charWidth * 7 + 1, 2);
        clickInPopup("Copy");
        assertEquals("hello", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        longPress(widget, widget.getWidth() - 2, widget.getHeight() - 2);
        clickInPopup("Paste");
        waitFor(() -> mServer.received().endsWith("ls -lhello"));

        // a second session opens as a second tab, with the host key known now
        activity.finish();
        manager.startActivityForConnect(new SshConnectionWithAuthentication(uri, "",
                TerminalColorSchemes.getDefaultColorSchemeName(), -1, "UTF-8", new Authentication("secret", null)), sshUri.getId(), null);
        SshTerminalActivity second = Robolectric.buildActivity(SshTerminalActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor(() -> second.getTerminalSession() != null && screen(second.getTerminalSession()).startsWith("$")
                && tabs(second) == 2);

        // close the shown one from the key row, then all
        key(second, "Left").performLongClick();
        clickInPopup("Close");
        key(second, "Close").performClick();
        waitFor(() -> tabs(second) == 1);
        manager.closeAllConnections();
        waitFor(second::isFinishing);
        assertEquals(0, mService.getConnectionsMap().size());
    }

    /** The host key refused, or its dialog closed unanswered: the connection ends instead of waiting. */
    @Test
    public void hostKeyRefusedOrDismissed() throws Exception {
        for (boolean refuse : new boolean[]{true, false}) {
            open("secret");
            waitFor(() -> latestDialog() != null);
            if (refuse) {
                latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                latestDialog().cancel();
            }
            waitFor(() -> mService.getConnectionsMap().isEmpty());
        }
        assertEquals("", mServer.received());
    }

    /** A wrong password is asked again in a dialog: cancelled, the login ends; answered, the shell opens. */
    @Test
    public void wrongPassword() throws Exception {
        open("wrong");
        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // each login method the server offers asks once
        while (ShadowToast.getLatestToast() == null) {
            waitFor(() -> latestDialog() != null || ShadowToast.getLatestToast() != null);
            if (latestDialog() != null) {
                latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(RuntimeEnvironment.getApplication().getString(R.string.toast_auth_canceled)));
        waitFor(() -> mService.getConnectionsMap().isEmpty());

        SshTerminalActivity activity = open("wrong").get();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.editForPassword) != null);
        ((EditText) latestDialog().findViewById(R.id.editForPassword)).setText("secret");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getTerminalSession() != null && screen(activity.getTerminalSession()).startsWith("$"));
    }
}
