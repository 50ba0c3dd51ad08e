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
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.Authentication;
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

    /** J3: host key and password answered in dialogs, a typed command's output on the screen. */
    @Test
    public void terminal() throws Exception {
        Activity launcher = Robolectric.setupActivity(Activity.class);
        URI uri = SshUtils.makeSshUri("user", "127.0.0.1", mServer.port());
        SAFactory factory = SAFactory.getInstance();
        SshUri sshUri = factory.getUrisDbAdapater().getItemByUriCreateIfNotExist(uri);
        factory.getCurrentConnectionManager(launcher).startActivityForConnect(new SshConnectionWithAuthentication(uri, "",
                TerminalColorSchemes.getDefaultColorSchemeName(), -1, "UTF-8", new Authentication("secret", null)), sshUri.getId(), null);
        SshTerminalActivity activity = Robolectric.buildActivity(SshTerminalActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getTerminalSession() != null
                && screen(activity.getTerminalSession()).contains("$"));
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "echo hello", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> screen(activity.getTerminalSession()).contains("\nhello"));
        System.out.println(screen(activity.getTerminalSession()));
        System.out.println(mServer.received());
    }
}
