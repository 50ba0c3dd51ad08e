package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.SshService;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.settings.TerminalColorSchemes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Checks that the font size, color scheme and charset chosen in forms reach the terminal sessions
 * opened against a local test server.
 */
@RunWith(RobolectricTestRunner.class)
public class FontSettingsTest {

    private TestSshServer mServer;

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * the host editor's font settings dialog previews the chosen size and scheme live; saved
     * with the host, they reach that host's terminal. A Quick Connect's own size, scheme and charset
     * reach its terminal, and its scheme stays when the host's terminal shows it as a tab.
     */
    @Test
    public void fontSizeAndSchemeReachTheHostsTerminal() throws Exception {
        mServer = new TestSshServer();
        SshService service = AppStart.bindSshService();

        Activity main = AppStart.launch();
        AppStart.clickDrawerRow(main, "Quick Connect");
        // The seek bar's progress is 2 below the size: progress 14 gives size 16, and 18 gives 20.
        fillForm(main, "localhost", 14, TerminalColorSchemes.GRASS).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        main.findViewById(R.id.charsetButton).performClick();
        // The charset dialog lists Charset.availableCharsets() in key order, so the index is
        // worked out the same way.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(
                new ArrayList<String>(Charset.availableCharsets().keySet()).indexOf("ISO-8859-1"));
        main.findViewById(R.id.connect_button).performClick();
        TerminalSession quick = openTerminal(main, service).getTerminalSession();
        assertEquals(16, quick.getSessionChannel().getFontSize());
        assertEquals("ISO-8859-1", quick.getSessionChannel().getCharset());

        shadowOf(main).clickMenuItem(R.id.new_host);
        AppStart.idle();
        AlertDialog dialog = fillForm(main, "127.0.0.1", 18, TerminalColorSchemes.OCEAN);
        Button fontSettings = (Button) main.findViewById(R.id.fontSettingsBtn);
        TextView preview = (TextView) dialog.findViewById(R.id.terminal_preview);
        assertEquals("20", ((TextView) dialog.findViewById(R.id.choose_font_size)).getText().toString());
        // The preview size is in pixels: 20 sp times scaledDensity.
        assertEquals(20 * main.getResources().getDisplayMetrics().scaledDensity, preview.getTextSize(), 0.01);
        // The preview's background follows the chosen scheme while the dialog is still open.
        assertEquals(TerminalColorSchemes.getColorScheme(TerminalColorSchemes.OCEAN).getBackgroundColor(9),
                ((ColorDrawable) preview.getBackground()).getColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The button sums up the choice as "scheme/size".
        assertEquals("Ocean/20", fontSettings.getText().toString());
        // In the host editor this button saves the host; nothing connects yet.
        main.findViewById(R.id.connect_button).performClick();
        AppStart.idle();

        ListView hosts = (ListView) main.findViewById(R.id.listView);
        // The row is made with getView and no layout, and is then tapped to connect.
        hosts.performItemClick(hosts.getAdapter().getView(0, null, hosts), 0, hosts.getAdapter().getItemId(0));
        TerminalSession session = openTerminal(main, service).getTerminalSession();
        assertEquals(20, session.getSessionChannel().getFontSize());
        assertEquals(TerminalColorSchemes.OCEAN, session.getSessionChannel().getColorScheme());
        // The Quick Connect session keeps Grass after the host's Ocean terminal opens beside it as
        // a tab.
        assertEquals(TerminalColorSchemes.GRASS, quick.getSessionChannel().getColorScheme());
    }

    /** Types the test server's address and login into the shown form and picks the size and scheme in its font dialog. */
    private AlertDialog fillForm(Activity main, String host, int sizeProgress, String scheme) {
        ((EditText) main.findViewById(R.id.host_edit_text)).setText(host);
        ((EditText) main.findViewById(R.id.port_edit_text)).setText(Integer.toString(mServer.port()));
        ((EditText) main.findViewById(R.id.user_edit_text)).setText("user");
        ((EditText) main.findViewById(R.id.password_edit_text)).setText("secret");
        main.findViewById(R.id.fontSettingsBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.font_size_seek_bar)).setProgress(sizeProgress);
        // No break, so the last matching entry wins; with no match, the selection stays as it was.
        IcsSpinner schemes = (IcsSpinner) dialog.findViewById(R.id.choose_color_scheme_spinner);
        for (int i = 0; i < schemes.getCount(); i++) {
            if (scheme.equals(schemes.getItemAtPosition(i))) {
                schemes.setSelection(i);
            }
        }
        // Lets the selection callback run, so the preview and the choice are updated before the
        // dialog is used.
        AppStart.idle();
        return dialog;
    }

    /** The terminal screen the main screen started, once connected (its host key accepted). */
    private static SshTerminalActivity openTerminal(Activity main, SshService service) throws Exception {
        SshTerminalActivity terminal = Robolectric.buildActivity(SshTerminalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Either the session starts or the host key prompt shows; a server already accepted goes
        // straight to a session.
        AppStart.waitFor(service, 20000, () -> terminal.getTerminalSession() != null || AppStart.latestDialog() != null);
        if (terminal.getTerminalSession() == null) {
            AppStart.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppStart.waitFor(service, 20000, () -> terminal.getTerminalSession() != null);
        return terminal;
    }
}
