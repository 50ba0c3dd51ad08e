package com.server.auditor.ssh.client.keymanager;

import static com.server.auditor.ssh.client.AppStart.latestDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/** Keys generated, pasted, imported, listed, exported to a host that then logs in with one, deleted. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {
    private KeysTestServer mServer;
    private SshService mService;

    @Before
    public void setUp() throws Exception {
        mServer = new KeysTestServer();
        mService = AppStart.bindSshService();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        AppStart.waitFor(mService, 30000, condition);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(intent.toString(), type.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static File key(String name) throws Exception {
        return new File(KeyManagerTest.class.getResource("/keys/" + name).toURI());
    }

    private void generate(SshNavigationDrawerActivity main, String title, int type) throws Exception {
        shadowOf(main).clickMenuItem(R.id.key_gen);
        SshKeyGenActivity gen = next(main, SshKeyGenActivity.class);
        ((Spinner) gen.findViewById(R.id.spinner_type)).setSelection(type);
        AppStart.idle();
        type(gen, R.id.title_gen_key, title);
        type(gen, R.id.generate_passphrase, "pw");
        type(gen, R.id.generate_passphrase_repeat, "pw");
        shadowOf(gen).clickMenuItem(R.id.generate);
        waitFor(gen::isFinishing);
    }

    private static void save(SshKeyManagerChangeActivity editor, String title, String passphrase) {
        type(editor, R.id.editForTitleOfPublicKey, title);
        type(editor, R.id.editForPassPhrase, passphrase);
        shadowOf(editor).clickMenuItem(R.id.add);
        assertTrue(ShadowToast.getTextOfLatestToast(), editor.isFinishing());
        AppStart.idle();
    }

    /** The shown list of the content frame, laid out. */
    private static ListView list(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static View row(Activity main, String title) {
        ListView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.header_text)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void tap(Activity main, String title) {
        ListView list = list(main);
        View row = row(main, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppStart.idle();
    }

    /** Answers yes to a host key question, if one is shown. */
    private static boolean acceptHostKey() {
        AlertDialog dialog = latestDialog();
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return false;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row's more-button and the named item of its popup. */
    private static void more(Activity main, String rowTitle, String action) {
        row(main, rowTitle).findViewById(R.id.button_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<View>();
        popup.getContentView().findViewsWithText(found, action, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        AppStart.idle();
    }

    @Test
    public void keys() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SshNavigationDrawerActivity main = (SshNavigationDrawerActivity) AppStart.launch();
        AppStart.clickDrawerRow(main, "Key Manager");

        generate(main, "rsa key", 0);
        generate(main, "dsa key", 1);
        assertTrue(SAFactory.getInstance().getSshKeyDbAdapter().getStorageKeysByLabel("dsa key").getPrivateKey()
                .contains("ENCRYPTED"));

        shadowOf(main).clickMenuItem(R.id.add_key);
        SshKeyManagerChangeActivity paste = next(main, SshKeyManagerChangeActivity.class);
        type(paste, R.id.editForPrivateKey, new String(Files.readAllBytes(key("id_rsa").toPath())));
        save(paste, "pasted key", "secret");

        // An OpenSSH PEM file through the file chooser, which hands it to the key editor.
        shadowOf(main).clickMenuItem(R.id.import_key);
        shadowOf(latestDialog()).clickOnItem(0);
        Intent toChooser = shadowOf(main).getNextStartedActivity();
        SshKeyChooserActivity chooser = Robolectric.buildActivity(SshKeyChooserActivity.class, toChooser).setup().get();
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(key("id_rsa"))));
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        save(next(main, SshKeyManagerChangeActivity.class), "pem key", "secret");

        // A PuTTY file found by the storage search.
        Files.copy(key("key.ppk").toPath(), new File(Environment.getExternalStorageDirectory(), "key.ppk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).clickMenuItem(R.id.import_key);
        shadowOf(latestDialog()).clickOnItem(1);
        waitFor(() -> latestDialog() != null && latestDialog().getListView() != null
                && latestDialog().getListView().getCount() == 1);
        shadowOf(latestDialog()).clickOnItem(0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        save(next(main, SshKeyManagerChangeActivity.class), "putty key", "secret");

        // Type and date in the list; size and fingerprint on the key's screen.
        assertEquals("Type: RSA", text(row(main, "pem key"), R.id.footer_text));
        assertEquals("Type: DSA", text(row(main, "dsa key"), R.id.footer_text));
        assertTrue(text(row(main, "putty key"), R.id.text_date).matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        more(main, "putty key", "Edit");
        SshKeyManagerChangeActivity shown = next(main, SshKeyManagerChangeActivity.class);
        assertEquals("75:d0:d0:df:00:1e:7f:50:a5:3b:33:13:99:9c:80:c7", text(shown.getWindow().getDecorView(), R.id.fingerprint_text));
        assertEquals("1024", text(shown.getWindow().getDecorView(), R.id.key_size_text));

        // A host with a password; the RSA key is exported to it.
        AppStart.clickDrawerRow(main, "Hosts");
        shadowOf(main).clickMenuItem(R.id.new_host);
        AppStart.idle();
        type(main, R.id.alias_edit_text, "server");
        type(main, R.id.host_edit_text, "127.0.0.1");
        type(main, R.id.user_edit_text, "user");
        type(main, R.id.port_edit_text, String.valueOf(mServer.getPort()));
        type(main, R.id.password_edit_text, "secret");
        main.findViewById(R.id.connect_button).performClick();
        AppStart.idle();
        AppStart.clickDrawerRow(main, "Key Manager");
        more(main, "rsa key", "Export");
        SshKeyExpActivity export = next(main, SshKeyExpActivity.class);
        export.findViewById(R.id.button_export).performClick();
        waitFor(() -> acceptHostKey() || export.isFinishing());
        String exported = new String(Files.readAllBytes(mServer.home.resolve(".ssh/authorized_keys")));
        assertTrue(exported.startsWith("ssh-rsa "));

        // The host set to that key through its editor's key button, then logging in with it.
        AppStart.clickDrawerRow(main, "Hosts");
        more(main, "server", "Edit");
        main.findViewById(R.id.buttonGoToKeyManager).performClick();
        AppStart.idle();
        // Back from the key list returns to the editor.
        main.onBackPressed();
        AppStart.idle();
        assertFalse(main.isFinishing());
        main.findViewById(R.id.buttonGoToKeyManager).performClick();
        AppStart.idle();
        tap(main, "rsa key");
        type(main, R.id.password_edit_text, "");
        main.findViewById(R.id.connect_button).performClick();
        AppStart.idle();
        tap(main, "server");
        SshTerminalActivity terminal = next(main, SshTerminalActivity.class);
        // The export opened the first shell with the password; the host now logs in by key only.
        waitFor(() -> acceptHostKey() || mServer.shells.get() == 2 && terminal.getTerminalSession() != null);
        assertTrue(mServer.keyLogins.get() > 0);

        // Deleting a key a host uses asks first, naming the host.
        AppStart.clickDrawerRow(main, "Key Manager");
        more(main, "rsa key", "Discard");
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("server"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(4, list(main).getCount());
    }
}
