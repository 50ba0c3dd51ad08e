package com.server.auditor.ssh.client.fragments.pfrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshService;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * rules made in the editor of the Port Forwarding screen, started and stopped from their rows,
 * carry TCP connections to an echo server through an SSH server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PortForwardingTest {

    private SshServer mSshd;
    private ServerSocket mEcho;
    private SshService mService;
    private SshNavigationDrawerActivity mMain;

    @Before
    public void setUp() throws Exception {
        mSshd = SshServer.setUpDefaultServer();
        mSshd.setHost("127.0.0.1");
        mSshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        mSshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        mSshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        mSshd.start();
        mEcho = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = mEcho.accept();
                    new Thread(() -> {
                        try {
                            client.getInputStream().transferTo(client.getOutputStream());
                            client.close();
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();

        mService = AppStart.bindSshService();
        // A new process: no receivers of earlier tests' screens (and their databases) stay registered.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        mMain = (SshNavigationDrawerActivity) AppStart.launch();
        SAFactory.getInstance().getConnectionManager().addConnection(new SshConnectionWithAuthentication(
                URI.create("ssh://user@127.0.0.1:" + mSshd.getPort()), "box", "Default", -1, "UTF-8",
                new Authentication("secret", null)));
        AppStart.clickDrawerRow(mMain, "Port Forwarding");
    }

    @After
    public void tearDown() throws Exception {
        mSshd.stop(true);
        mEcho.close();
    }

    /** -L with local port 0: the port the start got is stored, a connection echoes through it. */
    @Test
    public void localRule() throws Exception {
        createRule(0, "", "127.0.0.1", String.valueOf(mEcho.getLocalPort()));
        quickAction(0, "Connect");
        waitFor(() -> rule(0).isActive());
        int port = storedRules().get(0).getLocalPort();
        assertNotEquals(0, port);
        assertEchoes(new Socket("127.0.0.1", port));

        list().performItemClick(row(0), 0, 0);
        assertEquals("This Rule already started", ShadowToast.getTextOfLatestToast());

        quickAction(0, "Close");
        waitFor(() -> !rule(0).isActive());
        assertRefused(() -> new Socket("127.0.0.1", port));

        quickAction(0, "Edit");
        assertEquals(String.valueOf(port), ((EditText) mMain.findViewById(R.id.editForLPort)).getText().toString());
        save("2222", null, null);
        assertEquals(2222, storedRules().get(0).getLocalPort());
        assertEquals(1, list().getCount());
    }

    /** -R: the server's port reaches the echo server; the same rule again is refused; discard deletes. */
    @Test
    public void remoteRule() throws Exception {
        int serverPort = freePort();
        createRule(1, String.valueOf(mEcho.getLocalPort()), "127.0.0.1", String.valueOf(serverPort));
        createRule(1, String.valueOf(mEcho.getLocalPort()), "127.0.0.1", String.valueOf(serverPort));
        assertEquals("This rule has already existed", ShadowToast.getTextOfLatestToast());
        mMain.onBackPressed();
        AppStart.idle();
        assertEquals(1, storedRules().size());

        quickAction(0, "Connect");
        waitFor(() -> rule(0).isActive());
        assertEchoes(new Socket("127.0.0.1", serverPort));

        quickAction(0, "Close");
        waitFor(() -> !rule(0).isActive());
        quickAction(0, "Discard");
        assertTrue(storedRules().isEmpty());
        assertEquals(0, list().getCount());
    }

    /** Dynamic: a SOCKS client reaches the echo server; a rule on a busy port tells the user why it failed. */
    @Test
    public void dynamicRule() throws Exception {
        int socksPort = freePort();
        createRule(2, String.valueOf(socksPort), null, null);
        quickAction(0, "Connect");
        waitFor(() -> rule(0).isActive());
        Socket socks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
        socks.connect(new InetSocketAddress("127.0.0.1", mEcho.getLocalPort()));
        assertEchoes(socks);

        createRule(2, String.valueOf(mEcho.getLocalPort()), null, null);
        quickAction(1, "Connect");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("127.0.0.1: "));
        assertTrue(rule(0).isActive() && !rule(1).isActive());

        quickAction(0, "Close");
        waitFor(() -> !rule(0).isActive() && !rule(1).isActive());
        assertRefused(() -> new Socket("127.0.0.1", socksPort));
    }

    /** A rule of a host whose server does not answer: the failed connection is told. */
    @Test
    public void unreachableHostIsTold() throws Exception {
        mSshd.stop(true);
        createRule(0, String.valueOf(freePort()), "127.0.0.1", "80");
        quickAction(0, "Connect");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(" of user@127.0.0.1:" + mSshd.getPort()));
        assertTrue(!rule(0).isActive());
    }

    /** Menu New rule, the type chosen, the fields filled, Save. */
    private void createRule(int type, String localPort, String host, String remotePort) {
        shadowOf(mMain).clickMenuItem(R.id.new_rule);
        AppStart.idle();
        ((IcsSpinner) mMain.findViewById(R.id.choose_type_pf)).setSelection(type);
        AppStart.idle();
        save(localPort, host, remotePort);
    }

    private void save(String localPort, String host, String remotePort) {
        String[] values = {localPort, host, remotePort};
        int[] ids = {R.id.editForLPort, R.id.editForHost, R.id.editForRPort};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                ((EditText) mMain.findViewById(ids[i])).setText(values[i]);
            }
        }
        mMain.findViewById(R.id.save_pf_rule_button).performClick();
        AppStart.idle();
    }

    private ListView list() {
        return (ListView) ((ViewFlipper) mMain.findViewById(R.id.grid_view).getParent()).findViewById(R.id.listView);
    }

    private View row(int position) {
        ListView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(position);
    }

    private PFRuleViewItem rule(int position) {
        return (PFRuleViewItem) list().getAdapter().getItem(position);
    }

    private static List<RuleDBModel> storedRules() {
        return SAFactory.getInstance().getPFRulesDbAdapter().getStorageItemListWhichNotDeleted();
    }

    /** Taps the row's more-button and the named item of the popup it opens. */
    private void quickAction(int position, String title) {
        row(position).findViewById(R.id.button_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<View>();
        popup.getContentView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        AppStart.idle();
    }

    /** Runs the main looper, hands SshService its intents and accepts the host key, until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        AppStart.waitFor(mService, 20000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return condition.call();
        });
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void assertEchoes(Socket socket) throws Exception {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write("ping".getBytes());
            out.flush();
            InputStream in = s.getInputStream();
            byte[] answer = new byte[4];
            for (int n = 0; n < 4; ) {
                n += in.read(answer, n, 4 - n);
            }
            assertEquals("ping", new String(answer));
        }
    }

    private static void assertRefused(Callable<Socket> connect) throws Exception {
        try {
            connect.call().close();
            fail("still forwarded");
        } catch (ConnectException expected) {
        }
    }
}
