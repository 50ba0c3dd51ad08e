package com.server.auditor.ssh.client.ssh.terminal;

import static com.server.auditor.ssh.client.AppStart.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.FailConnectReceiver;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.widget.morekeyboard.TagAdditionalKeyboardBtn;
import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.TerminalWidget;
import com.valmenex.terminal.display.TerminalDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SshTerminalActivityTest {

    private TestSshServer mServer;
    private SshService mService;

    @Before
    public void setUp() throws Exception {
        // a new process: the history ids start again
        FailConnectReceiver.HANDLED_CONNECTIONS_IDS.clear();
        mServer = new TestSshServer();
        mService = AppStart.bindSshService();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        AppStart.waitFor(mService, 20000, condition);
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

    /** Two fingers put down side by side, moved together by (dx, dy) and lifted. */
    private static void twoFingerSwipe(View view, float dx, float dy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 200 + 100 * i;
            at[i].y = 200;
        }
        long time = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int action : actions) {
            if (action == MotionEvent.ACTION_MOVE) {
                for (MotionEvent.PointerCoords point : at) {
                    point.x += dx;
                    point.y += dy;
                }
            }
            int pointers = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, pointers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static int tabs(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.terminal_view_pager)).getAdapter().getCount();
    }

    /** The app's main screen, started as Android starts it. */
    private static SshNavigationDrawerActivity launch() {
        return (SshNavigationDrawerActivity) AppStart.launch();
    }

    /** Quick Connect to the test server with this password; returns the terminal screen it opens. */
    private ActivityController<SshTerminalActivity> quickConnect(Activity main, String password) {
        return quickConnect(main, password, false);
    }

    private ActivityController<SshTerminalActivity> quickConnect(Activity main, String password, boolean saveHost) {
        AppStart.clickDrawerRow(main, "Quick Connect");
        ((EditText) main.findViewById(R.id.host_edit_text)).setText("127.0.0.1");
        ((EditText) main.findViewById(R.id.user_edit_text)).setText("user");
        ((EditText) main.findViewById(R.id.port_edit_text)).setText(String.valueOf(mServer.port()));
        ((EditText) main.findViewById(R.id.password_edit_text)).setText(password);
        if (saveHost) {
            main.findViewById(R.id.button_favorite).performClick();
        }
        main.findViewById(R.id.connect_button).performClick();
        return Robolectric.buildActivity(SshTerminalActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The shown texts of each row of the Connections list. */
    private static List<List<String>> rows(Activity main) {
        View shown = ((ViewFlipper) main.findViewById(R.id.grid_view).getParent()).getCurrentView();
        List<List<String>> rows = new ArrayList<List<String>>();
        if (shown instanceof ListView) {
            shown.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            shown.layout(0, 0, 720, 1280);
            for (int i = 0; i < ((ListView) shown).getChildCount(); i++) {
                rows.add(AppStart.visibleTexts(((ListView) shown).getChildAt(i)));
            }
        }
        return rows;
    }

    /** Connects from Quick Connect and waits for the shell's prompt, accepting the host key when asked. */
    private SshTerminalActivity connected(Activity main) throws Exception {
        SshTerminalActivity terminal = quickConnect(main, "secret").get();
        waitFor(() -> latestDialog() != null || terminal.getTerminalSession() != null
                && screen(terminal.getTerminalSession()).startsWith("$"));
        if (latestDialog() != null) {
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> terminal.getTerminalSession() != null && screen(terminal.getTerminalSession()).startsWith("$"));
        return terminal;
    }

    /** A menu item of the main screen whose confirmation is answered yes. */
    private void confirmMenu(Activity main, int id) throws Exception {
        shadowOf(main).clickMenuItem(id);
        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * the password and the host key answered in dialogs, a typed command's output on the screen,
     * the extra keys and a custom key, copy and paste, a second session as a tab, close one and all.
     */
    @Test
    public void terminal() throws Exception {
        SshNavigationDrawerActivity main = launch();
        ActivityController<SshTerminalActivity> controller = quickConnect(main, "", true);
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
        SAFactory factory = SAFactory.getInstance();
        long uriId = factory.getUrisDbAdapater().getItemByUri(activity.getCurrentUri()).getId();
        waitFor(() -> factory.getHostDbAdapter().getItemByUriId(uriId).getOsName() == HostIconFactory.SupportedOS.Ubuntu);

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

        // two-finger swipes up, down, left and right: Page Down, Page Up, End, Home
        twoFingerSwipe(widget, 0, -200);
        twoFingerSwipe(widget, 0, 200);
        twoFingerSwipe(widget, -200, 0);
        twoFingerSwipe(widget, 200, 0);
        waitFor(() -> mServer.received().endsWith("ls -lhello\u001b[6~\u001b[5~\u001bOF\u001bOH"));

        // a second session opens as a second tab, with the host key known now
        activity.finish();
        SshTerminalActivity second = quickConnect(main, "secret").get();
        waitFor(() -> second.getTerminalSession() != null && screen(second.getTerminalSession()).startsWith("$")
                && tabs(second) == 2);

        // close the shown one from the key row, then all
        key(second, "Left").performLongClick();
        clickInPopup("Close");
        key(second, "Close").performClick();
        waitFor(() -> tabs(second) == 1);
        SAFactory.getInstance().getCurrentConnectionManager(main).closeAllConnections();
        waitFor(second::isFinishing);
        assertEquals(0, mService.getConnectionsMap().size());
    }

    /** The host key refused, or its dialog closed unanswered: the connection ends instead of waiting. */
    @Test
    public void hostKeyRefusedOrDismissed() throws Exception {
        SshNavigationDrawerActivity main = launch();
        for (boolean refuse : new boolean[]{true, false}) {
            quickConnect(main, "secret");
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
        SshNavigationDrawerActivity main = launch();
        quickConnect(main, "wrong");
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

        SshTerminalActivity activity = quickConnect(main, "wrong").get();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.editForPassword) != null);
        ((EditText) latestDialog().findViewById(R.id.editForPassword)).setText("secret");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getTerminalSession() != null && screen(activity.getTerminalSession()).startsWith("$"));
    }

    /**
     * Connections lists a history row for each connect and the live sessions; a row reconnects
     * to its session; close all ends the sessions and clear all empties the history.
     */
    @Test
    public void connections() throws Exception {
        SshNavigationDrawerActivity main = launch();
        TerminalSession first = connected(main).getTerminalSession();
        connected(main).finish();

        AppStart.clickDrawerRow(main, "Connections");
        waitFor(() -> rows(main).size() == 2);
        for (List<String> row : rows(main)) {
            assertTrue(row.toString(), row.containsAll(Arrays.asList("user@127.0.0.1:" + mServer.port(), "Active Connection")));
        }

        // a tap on the older row goes back to the first session
        ListView list = (ListView) ((ViewFlipper) main.findViewById(R.id.grid_view).getParent()).getCurrentView();
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        SshTerminalActivity again = Robolectric.buildActivity(SshTerminalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> again.getTerminalSession() == first && tabs(again) == 2);
        again.finish();

        confirmMenu(main, R.id.close_all_connections);
        waitFor(() -> mService.getConnectionsMap().isEmpty() && rows(main).size() == 1);
        assertTrue(rows(main).get(0).contains("Recent: 2"));

        confirmMenu(main, R.id.clear_all_connections);
        waitFor(() -> rows(main).isEmpty());
        assertTrue(SAFactory.getInstance().getConnectionsDbAdapter().getStorageItemList(null).isEmpty());
    }
}
