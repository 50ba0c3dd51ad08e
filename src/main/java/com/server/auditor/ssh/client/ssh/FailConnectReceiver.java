/*
 * Handles broadcasts about failed SSH connection attempts. Each failure is processed once, keyed
 * by its history id. Network and authentication failures end in a toast. Password and passphrase
 * requests open a dialog whose input is written into the connection, which is put back into the
 * failed intent and handed to CurrentSshConnectionsManager.connect for a retry. setContext must
 * run before any intent is handled, because every toast and dialog uses that context. Retries
 * happen only after setManager has supplied a manager.
 */
package com.server.auditor.ssh.client.ssh;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.api.SshKeyApiAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.ConnectionManager;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class FailConnectReceiver extends BroadcastReceiver {
    public static final String FAIL_TO_CONNECT = "com.valmenex.gloria.FAIL_TO_CONNECT";
    public static final String RESULT_CODE_KEY = "result_code_key";
    /**
     * Static, so it is shared by every receiver instance for the life of the process; nothing here
     * removes ids.
     */
    public static final Set<Long> HANDLED_CONNECTIONS_IDS = new HashSet<>();
    private Context mContext;
    private SshKeyApiAdapter mSshKeyApiAdapter;
    private LayoutInflater mInflater;
    private CurrentSshConnectionsManager mCurrentConnectionsManager;
    private AuthenticationStorage mAuthStorage;
    private ConnectionManager mConnectionManager;

    /**
     * Must be called before handle: mContext, mInflater and the three factory-provided
     * collaborators are all set only here.
     */
    public void setContext(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SAFactory factory = SAFactory.getInstance();
        mSshKeyApiAdapter = factory.getSshKeyApiAdapter();
        mAuthStorage = factory.getAuthenticationStorage();
        mConnectionManager = factory.getConnectionManager();
    }

    /**
     * The broadcast's own context is ignored; all UI work uses the one from setContext.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        handle(intent);
    }

    public void handle(Intent intent) {
        // A missing result code gives -1, which matches no case and so ends silently.
        int resultCode = intent.getIntExtra(RESULT_CODE_KEY, -1);
        // A missing exception type counts as unknown and falls through to the result-code switch
        // below.
        int exceptionType = intent.getIntExtra("exceptionMessage", SshConstants.EXCEPTION.EXCEPTION_UNKNOWN);
        SshConnection connection = intent.getParcelableExtra("parameter_connection");
        // History id written by startActivityForConnect; -1 when absent.
        long connectionId = intent.getLongExtra("parameter_history", -1);

        // Each failed connection is handled only once
        if (connectionId != -1) {
            // Intents without a history id (-1) skip this check, so they are handled every time
            // they arrive.
            if (HANDLED_CONNECTIONS_IDS.contains(connectionId)) return;
            HANDLED_CONNECTIONS_IDS.add(connectionId);
        }

        // Formatted once up front because most branches below show it in their toast.
        String uriConnection = getUriString(connection);

        switch (exceptionType) {
            case SshConstants.EXCEPTION.EXCEPTION_JAVA_UNKNOWN_HOST:
            case SshConstants.EXCEPTION.EXCEPTION_JAVA_SOCKET:
                Toast.makeText(mContext, String.format("%s of %s"
                        , mContext.getString(R.string.toast_connection_failed_by_host_or_addres)
                        , uriConnection), Toast.LENGTH_LONG).show();
                return;
            case SshConstants.EXCEPTION.EXCEPTION_JAVA_CONNECT:
                Toast.makeText(mContext, String.format("%s to %s"
                        , mContext.getString(R.string.toast_connection_failed)
                        , uriConnection), Toast.LENGTH_LONG).show();
                return;
            // A rejected host key ends here with no message and no retry.
            case SshConstants.EXCEPTION.EXCEPTION_JSCH_REJECT_HOST_KEY:
                break;
            default:
                switch (resultCode) {
                    case SshConstants.SshResultActivityCode.RESULT_CANCELED_BY_USER:
                        Toast.makeText(mContext, String.format("%s to %s"
                                , mContext.getString(R.string.toast_auth_canceled)
                                , uriConnection), Toast.LENGTH_LONG).show();
                        return;
                    case SshConstants.SshResultActivityCode.RESULT_CONNECTION_FAILED:
                        Toast.makeText(mContext, String.format("%s to %s"
                                , mContext.getString(R.string.toast_connection_failed)
                                , uriConnection), Toast.LENGTH_LONG).show();
                        return;
                    case SshConstants.SshResultActivityCode.RESULT_AUTHORIZATION_EXCEPTION:
                        Toast.makeText(mContext, String.format("%s for %s"
                                , mContext.getString(R.string.toast_connection_failed_by_password)
                                , uriConnection), Toast.LENGTH_LONG).show();
                        return;
                    case SshConstants.SshResultActivityCode.RESULT_REQUEST_PASSWORD:
                    case SshConstants.SshResultActivityCode.RESULT_REQUEST_SAVEV_PASSWORD:
                        // Only a connection that carries authentication can be updated with a
                        // password, so other types are ignored.
                        if (connection != null && connection instanceof SshConnectionWithAuthentication) {
                            requestAlertDialogForConnectByPassword(resultCode, (SshConnectionWithAuthentication) connection, intent);
                        }
                        return;
                    case SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT:
                        if (connection != null && connection instanceof SshConnectionWithAuthentication) {
                            askPasswordAndConnectViaSsh(SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT
                                    , (SshConnectionWithAuthentication) connection
                                    , intent);
                        }
                        return;
                    default:
                }
        }
    }

    /**
     * Asks for a password and retries with it; when save is ticked, it is also written into the
     * connection's existing authentication and persisted through the connection manager.
     */
    protected void askPasswordAndConnectViaSsh(int mode, final SshConnectionWithAuthentication connection, final Intent intent) {
        final View viewDialog = mInflater.inflate(R.layout.password_dialog, null);
        final EditText editForPassword = (EditText) viewDialog.findViewById(R.id.editForPassword);
        final CheckBox checkBoxForSave = (CheckBox) viewDialog.findViewById(R.id.checkBoxForSave);

        AlertDialogBuilderUtils util = createUtil();
        final AlertDialog dialog = util.buildAskPasswordForConnect(mode, viewDialog).setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        View.OnClickListener callback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(editForPassword.getText().toString())) {
                    String password = editForPassword.getText().toString();
                    if (checkBoxForSave.isChecked()) {
                        connection.getAuthentication().setPassword(password);
                        mConnectionManager.updateConnection(connection);
                    }
                    // The retry gets a new Authentication built from the password alone, replacing
                    // whatever the connection carried, whether or not the password was saved.
                    Authentication auth = new Authentication(password, null);
                    connection.setAuthentication(auth);
                    // The failed intent is reused for the retry, so any other extras it carried,
                    // such as the PREVIOUS_ACTION marker, stay in place.
                    intent.putExtra("parameter_connection", connection);
                    if (mCurrentConnectionsManager != null)
                        mCurrentConnectionsManager.connect(intent);
                    dialog.dismiss();
                } else {
                    Toast.makeText(mContext, String.format("%s %s"
                            , mContext.getString(R.string.toast_set_password_of)
                            , getUriString(connection)), Toast.LENGTH_LONG).show();
                }
            }
        };
        dialog.show();
        // The click listener is attached after show, since getButton only returns the button once
        // the dialog is shown. This also keeps the dialog open on an empty password so the toast
        // can ask again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(callback);
    }

    /**
     * Offers to fall back to password login. For RESULT_REQUEST_SAVEV_PASSWORD it clears the key
     * and retries with the password stored for the URI. For RESULT_REQUEST_PASSWORD it opens the
     * password prompt in its after-key-failure mode. The negative button has no listener and just
     * closes.
     */
    private void requestAlertDialogForConnectByPassword(final int resultCode, final SshConnectionWithAuthentication connection, final Intent intent) {

        AlertDialogBuilderUtils util = createUtil();
        final AlertDialog dialog = util.buildSuggestPasswordAuth().setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, null).create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                URI uri = connection.getUri();
                if (resultCode == SshConstants.SshResultActivityCode.RESULT_REQUEST_SAVEV_PASSWORD) {
                    Authentication authentication = connection.getAuthentication();
                    String password = mAuthStorage.getPasswordByUri(uri);
                    authentication.setSshKey(null);
                    authentication.setPassword(password);
                    intent.putExtra("parameter_connection", connection);
                    if (mCurrentConnectionsManager != null)
                        mCurrentConnectionsManager.connect(intent);
                } else if (resultCode == SshConstants.SshResultActivityCode.RESULT_REQUEST_PASSWORD) {
                    askPasswordAndConnectViaSsh(SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT_AFTER_KEY_AUTH_FAILED, connection, intent);
                }
                dialog.dismiss();
            }
        };
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
    }

    /**
     * Asks for the private key's passphrase and sets it on the key object held by the connection's
     * authentication, so the retried connection carries it. The key is stored through the key API
     * adapter only when save is ticked.
     */
    protected void requestAlertDialogForChangingPassphraseForPrivateKey(final SshConnectionWithAuthentication connection,
                                                                        final Intent intent) {
        SshKeyDBModel sshKey = connection.getAuthentication().getSshKey();
        final View viewDialog = mInflater.inflate(R.layout.passphrase_dialog, null);
        final EditText editForPassword = (EditText) viewDialog.findViewById(R.id.editForPassphrase);
        final CheckBox checkBoxForSave = (CheckBox) viewDialog.findViewById(R.id.checkBoxForSave);
        AlertDialogBuilderUtils util = createUtil();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (!TextUtils.isEmpty(editForPassword.getText().toString())) {
                        String passphrase = editForPassword.getText().toString();
                        sshKey.setPassphrase(passphrase);
                        if (checkBoxForSave.isChecked()) {
                            mSshKeyApiAdapter.putItem(sshKey);
                        }
                        intent.putExtra("parameter_connection", connection);

                        if (mCurrentConnectionsManager != null) {
                            mCurrentConnectionsManager.connect(intent);
                        }
                    } else {
                        Toast.makeText(mContext, String.format("%s of %s"
                                , mContext.getString(R.string.toast_set_passphrase)
                                , getUriString(connection)), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                dialog.dismiss();
                dialog.cancel();
            }
        };
        util.buildAskPassphrase(viewDialog)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();

    }

    private String getUriString(SshConnection connection) {
        return String.format("%s@%s:%d", connection.getUser(), connection.getHost(), connection.getPort());
    }

    /**
     * Without this call every retry path skips connect and only the dialog closes.
     */
    public void setManager(CurrentSshConnectionsManager currentConnectionsManager) {
        mCurrentConnectionsManager = currentConnectionsManager;
    }

    /**
     * A new builder per dialog, bound to the context from setContext.
     */
    private AlertDialogBuilderUtils createUtil() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        return new AlertDialogBuilderUtils(builder);
    }
}
