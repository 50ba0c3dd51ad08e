/*
 * Shows the chosen key's title, builds its public key text and lists, in a spinner, every
 * non-deleted host whose uri row exists. mUris and mHosts are kept in matching order, so the
 * spinner position picks the uri. Export uses the stored authentication for that uri, or asks for
 * a password when there is none. It then binds the SSH service, builds and connects a session, and
 * on connect runs the append command over an exec channel. A connect, a first failure or a build
 * error ends in onExportFinished, which dismisses the progress dialog, unbinds and reports the
 * result.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.ConnectionsSpinnerAdapter;
import com.server.auditor.ssh.client.api.models.connection.ConnectionWithKeyId;
import com.server.auditor.ssh.client.api.models.connection.ConnectionWithoutSshKey;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.keymanager.tool.KeyTool;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.ssh.SshUserInfoAbs;
import com.server.auditor.ssh.client.utils.SshUtils;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderUtils;
import com.server.auditor.ssh.client.utils.dialogs.SAProgressDialogBuilder;
import com.valmenex.terminal.SshSessionStateChanged;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.exec.ExecConnection;

import java.net.URI;
import java.util.ArrayList;

/**
 * Exports the public part of a key ("ssh_key_extra") to a chosen host: logs in over SSH in an
 * export_key_connection session of the SSH service and appends the key to ~/.ssh/authorized_keys.
 */
public class SshKeyExpActivity extends SshBaseFragmentActivity {

    /**
     * mkdir -p succeeds whether or not ~/.ssh exists, and >> adds the key as a new line after any
     * lines already in the file.
     */
    private static final String EXPORT_COMMAND = "mkdir -p ~/.ssh && echo '%s' >> ~/.ssh/authorized_keys";

    /**
     * Trimmed so no surrounding whitespace ends up inside the quoted key. It stays null when the
     * key fails to format, and then the screen shows only the error dialog.
     */
    private String mPublicKey;
    private Spinner mHostsSpinner;
    /**
     * Parallel to mUris: index i of both lists is the same host.
     */
    private final ArrayList<ConnectionWithoutSshKey> mHosts = new ArrayList<ConnectionWithoutSshKey>();
    /**
     * Filled in the same loop as mHosts, one entry per host whose uri row was found.
     */
    private final ArrayList<URI> mUris = new ArrayList<URI>();
    private SAProgressDialogBuilder mProgressDialogBuilder;
    /**
     * Non-null only while the service is bound for an export; onExportFinished and onDestroy use
     * it as the sign that an unbind is still due.
     */
    private ServiceConnection mServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_exp_layout);

        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.export_key_title);
        bar.setDisplayHomeAsUpEnabled(true);

        // The caller passes the key row as a Parcelable under this extra name.
        SshKeyDBModel sshKey = getIntent().getParcelableExtra("ssh_key_extra");
        ((TextView) findViewById(R.id.key_title_text)).setText(sshKey.getLabel());
        // A key KeyTool cannot format stops setup here: the dialog's OK closes the screen, and the
        // host list and export button are never wired.
        try {
            mPublicKey = new KeyTool(sshKey).getFormatedPublicKey().trim();
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialogBuilderUtils(new AlertDialog.Builder(this)).buildFailedParsedPrivateKey()
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
            return;
        }

        AuthenticationStorage authenticationStorage = SAFactory.getInstance().getAuthenticationStorage();
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();
        // Hosts whose uri row is missing are skipped for both lists, so the two lists stay the
        // same length.
        for (HostDBModel host : SAFactory.getInstance().getHostDbAdapter().getStorageItemListWhichNotDeleted()) {
            SshUri sshUri = urisDBAdapter.getStorageItemByLocalId(host.getUriId());
            if (sshUri != null) {
                URI uri = sshUri.getURI();
                mUris.add(uri);
                // The stored password for the uri goes into the connection model the spinner
                // adapter displays.
                mHosts.add(new ConnectionWithKeyId(uri, host, authenticationStorage.getPasswordByUri(uri), null));
            }
        }
        mHostsSpinner = (Spinner) findViewById(R.id.spinner_hosts);
        mHostsSpinner.setAdapter(new ConnectionsSpinnerAdapter(this, mHosts));

        mProgressDialogBuilder = new SAProgressDialogBuilder(this, getString(R.string.exporting_key));

        findViewById(R.id.button_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no hosts the spinner has no selection, so the click stops here before
                // indexing mUris.
                if (mHosts.isEmpty()) {
                    Toast.makeText(SshKeyExpActivity.this, R.string.no_hosts_for_export, Toast.LENGTH_LONG).show();
                    return;
                }
                // Spinner position i matches index i of mUris, because both lists were filled
                // together in onCreate.
                URI uri = mUris.get(mHostsSpinner.getSelectedItemPosition());
                Authentication auth = SAFactory.getInstance().getAuthenticationStorage().getAuthenticationForUri(uri);
                // With no stored credentials a password is asked first; otherwise the export
                // starts at once with what is stored.
                if (auth.getType() == Authentication.AuthType.WithoutAuth) {
                    askPassword(uri);
                } else {
                    exportKey(uri, auth);
                }
            }
        });
    }

    private void askPassword(final URI uri) {
        View view = getLayoutInflater().inflate(R.layout.password_dialog, null);
        final EditText editForPassword = (EditText) view.findViewById(R.id.editForPassword);
        // The save checkbox is hidden because the typed password is only passed to this export.
        view.findViewById(R.id.checkBoxForSave).setVisibility(View.GONE);
        new AlertDialogBuilderUtils(new AlertDialog.Builder(this)).buildAskPasswordForExportKey(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel does nothing and binds no service; OK starts the export with the
                        // typed text as the password.
                        exportKey(uri, new Authentication(editForPassword.getText().toString(), null));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Opens the session through the SSH service, which keeps export sessions without a
     * notification, then runs the append command on an exec channel and closes the session.
     */
    private void exportKey(final URI uri, final Authentication auth) {
        // The dialog stays up until onExportFinished dismisses it on the UI thread.
        mProgressDialogBuilder.showProgressDialog();
        // The session is built only after binding, because the binder supplies the session
        // builder; each export replaces the previous connection object.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SshService.SshServiceBinder binder = (SshService.SshServiceBinder) service;
                SshUserInfoAbs userInfo = new SshUserInfoAbs(SshKeyExpActivity.this, uri) {
                    @Override
                    public void onChanged() {
                    }
                };
                // The current time in milliseconds serves as the session id, and the listener
                // keeps it so it can later close exactly this session.
                final long id = System.currentTimeMillis();
                try {
                    // Built with the export connection type; the emulation comes from the
                    // emulationkey setting, with xterm when it is unset.
                    final TerminalSession session = binder.getTerminalSessionBuilder()
                            .setID(id)
                            .setType(SshConstants.SshConnections.EXPORT_KEY_CONNECTION)
                            .setEmulation(mSharedPrefs.getString("emulationkey", "xterm"))
                            .setURI(uri)
                            .setUserInfo(userInfo)
                            .setAuthentication(auth)
                            .build();
                    // The session is given the app's known hosts file from SAFactory.
                    session.setKnownHostsFile(SAFactory.getInstance().getKnownHostsFile());
                    // The listener is attached before connectSession, so no state change from the
                    // connection is missed.
                    session.setOnSessionStateChangedListener(new ExportStateListener(session, uri, id));
                    binder.connectSession(session);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A build or connect error ends the export at once with a failure;
                    // onExportFinished posts its work to the UI thread, so it can be called from
                    // here.
                    onExportFinished(false);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is then
        // called on the main thread.
        bindService(new Intent(this, SshService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void onExportFinished(final boolean exported) {
        // Listener callbacks can come from the session's thread, so the dialog, toast, unbind and
        // finish all run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Makes the report happen once per export: a later call, or one after onDestroy
                // has unbound, finds null and returns.
                if (mServiceConnection == null) {
                    return;
                }
                mProgressDialogBuilder.dismissProgressDialog();
                // Unbinding and clearing the field together keep onDestroy from unbinding a second
                // time.
                unbindService(mServiceConnection);
                mServiceConnection = null;
                Toast.makeText(SshKeyExpActivity.this, exported ? R.string.key_exported : R.string.key_export_failed,
                        Toast.LENGTH_LONG).show();
                // The analytics label is "true" or "false" for the outcome.
                EasyTracker.getTracker().sendEvent("SshKeyExpActivity", "export", String.valueOf(exported), 0L);
                // On failure the screen stays open, so another host can be picked or the export
                // tried again.
                if (exported) {
                    finish();
                }
            }
        });
    }

    private class ExportStateListener implements SshSessionStateChanged {
        private final TerminalSession mSession;
        private final URI mUri;
        private final long mId;
        /**
         * Set once the command has run or a failure was reported, so a failure that follows does
         * not report a second result.
         */
        private boolean mDone;

        ExportStateListener(TerminalSession session, URI uri, long id) {
            mSession = session;
            mUri = uri;
            mId = id;
        }

        @Override
        public void onConnect() {
            // The public key is formatted into the command, and the result of exec.connect on the
            // session's SSH session decides success.
            ExecConnection exec = new ExecConnection(String.format(EXPORT_COMMAND, mPublicKey));
            boolean exported = exec.connect(mSession.getSession());
            if (exported) {
                try {
                    // The output is read only to drain the channel; its text is not used, and a
                    // read error does not change the outcome.
                    exec.getOutput();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Marked done before the close request, so a connection failure caused by closing is
            // not reported as another result.
            mDone = true;
            // The close goes to the service as an intent naming this session's uri and id, with
            // the NEED_NOTIFY extra set to false.
            Intent close = new Intent(SshKeyExpActivity.this, SshService.class);
            close.setAction(SshService.ACTION_CLOSE_CONNECTION);
            close.putExtras(SshUtils.insertUri(mUri, new Bundle()));
            close.putExtra(SshService.ID_OF_CLOSE_CONNECTION, mId);
            close.putExtra("NEED_NOTIFY", false);
            startService(close);
            // Reported after the close request is sent, so the screen can finish while the service
            // is still closing the session.
            onExportFinished(exported);
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onConnectionFailed(Exception e) {
            // Only the first outcome counts: a failure before connect reports false once, and
            // later failures are ignored.
            if (!mDone) {
                mDone = true;
                onExportFinished(false);
            }
        }

        @Override
        public void onPromptPassword() {
        }

        @Override
        public void onPromptPassphrase() {
        }

        @Override
        public void onPromptYesNo(String hosts) {
        }

        @Override
        public void onExecChannelConnected(boolean connected) {
        }
    }

    @Override
    public void onDestroy() {
        // Covers leaving the screen during an export: it unbinds if onExportFinished has not yet
        // done so, and a later onExportFinished then finds null and returns.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen, as back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
