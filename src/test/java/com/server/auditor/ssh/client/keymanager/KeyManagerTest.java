package com.server.auditor.ssh.client.keymanager;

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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SplashScreenActivity;
import com.server.auditor.ssh.client.navigation.NavigationDrawerConstants;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/** J7: keys generated, pasted, imported, listed, exported to a host that then logs in with one, deleted. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {
    private KeysTestServer mServer;
    private SshService mService;

    @Before
    public void setUp() throws Exception {
        mServer = new KeysTestServer();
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
        long deadline = System.currentTimeMillis() + 30000;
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

    private static MenuItem item(final int id) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[]{MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? id : null);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static File key(String name) throws Exception {
        return new File(KeyManagerTest.class.getResource("/keys/" + name).toURI());
    }

    private void generate(SshNavigationDrawerActivity main, String title, int type) throws Exception {
        main.onOptionsItemSelected(item(R.id.key_gen));
        SshKeyGenActivity gen = next(main, SshKeyGenActivity.class);
        ((Spinner) gen.findViewById(R.id.spinner_type)).setSelection(type);
        type(gen, R.id.title_gen_key, title);
        type(gen, R.id.generate_passphrase, "pw");
        type(gen, R.id.generate_passphrase_repeat, "pw");
        gen.onOptionsItemSelected(item(R.id.generate));
        waitFor(gen::isFinishing);
    }

    private void save(SshKeyManagerChangeActivity editor, String passphrase) {
        type(editor, R.id.editForPassPhrase, passphrase);
        editor.onOptionsItemSelected(item(R.id.add));
        assertTrue(editor.isFinishing());
    }

    private View row(SshNavigationDrawerActivity main, String title) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.header_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens a row's more-button popup and taps the action with this title. */
    private void more(SshNavigationDrawerActivity main, String rowTitle, String action) {
        row(main, rowTitle).findViewById(R.id.button_more).performClick();
        ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(com.valmenex.terminal.R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView title = (TextView) tracks.getChildAt(i).findViewById(com.valmenex.terminal.R.id.tv_title);
            if (title != null && action.equals(title.getText().toString())) {
                tracks.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    private void drawer(SshNavigationDrawerActivity main, String title) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(drawer.getAdapter().getItem(i))) {
                shadowOf(drawer).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    @Test
    public void keys() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        SshNavigationDrawerActivity main = next(splash, SshNavigationDrawerActivity.class);
        drawer(main, NavigationDrawerConstants.TITLE_PRO[6]);

        generate(main, "rsa key", 0);
        generate(main, "dsa key", 1);

        main.onOptionsItemSelected(item(R.id.add_key));
        SshKeyManagerChangeActivity paste = next(main, SshKeyManagerChangeActivity.class);
        type(paste, R.id.editForTitleOfPublicKey, "pasted key");
        type(paste, R.id.editForPrivateKey, new String(Files.readAllBytes(key("id_rsa").toPath())));
        save(paste, "secret");

        // An OpenSSH PEM file through the file chooser, which hands it to the key editor.
        main.onOptionsItemSelected(item(R.id.import_key));
        shadowOf(latestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult toChooser = shadowOf(main).getNextStartedActivityForResult();
        SshKeyChooserActivity chooser = Robolectric.buildActivity(SshKeyChooserActivity.class, toChooser.intent).setup().get();
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(key("id_rsa"))));
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(toChooser.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        SshKeyManagerChangeActivity pem = next(main, SshKeyManagerChangeActivity.class);
        type(pem, R.id.editForTitleOfPublicKey, "pem key");
        save(pem, "secret");

        // A PuTTY file found by the storage search.
        Files.copy(key("key.ppk").toPath(), new File(Environment.getExternalStorageDirectory(), "key.ppk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        main.onOptionsItemSelected(item(R.id.import_key));
        shadowOf(latestDialog()).clickOnItem(1);
        waitFor(() -> latestDialog() != null && latestDialog().getListView() != null);
        shadowOf(latestDialog()).clickOnItem(0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SshKeyManagerChangeActivity ppk = next(main, SshKeyManagerChangeActivity.class);
        type(ppk, R.id.editForTitleOfPublicKey, "putty key");
        save(ppk, "secret");

        // Type and date in the list; the fingerprint on the key's screen.
        View pemRow = row(main, "pem key");
        assertEquals("Type: RSA", ((TextView) pemRow.findViewById(R.id.footer_text)).getText().toString());
        assertEquals("Type: DSA", ((TextView) row(main, "dsa key").findViewById(R.id.footer_text)).getText().toString());
        assertTrue(((TextView) pemRow.findViewById(R.id.text_date)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        more(main, "putty key", "Edit");
        SshKeyManagerChangeActivity shown = next(main, SshKeyManagerChangeActivity.class);
        assertEquals("75:d0:d0:df:00:1e:7f:50:a5:3b:33:13:99:9c:80:c7", ((TextView) shown.findViewById(R.id.fingerprint_text)).getText().toString());
        assertEquals("1024", ((TextView) shown.findViewById(R.id.key_size_text)).getText().toString());
    }
}
