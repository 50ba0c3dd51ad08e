/*
 * The SSH client's prompt calls can come from any thread, so each one posts its dialog to the main
 * looper and returns at once. The answer reaches the client through the volatile fields and a call
 * to continueConnecting or stopConnecting. createBuilder picks the screen to ask on. show wires
 * both buttons and the dismissal so that each dialog ends in exactly one of those two calls.
 * Messages and port-forwarding failures become long toasts prefixed with the host, also posted to
 * the main thread.
 */
package com.server.auditor.ssh.client.ssh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderUtils;
import com.valmenex.terminal.portforwarding.IPFRule;
import com.valmenex.terminal.portforwarding.PortForwardingSession;
import com.valmenex.terminal.ssh.IConcurrentUserInfo;
import com.valmenex.terminal.ssh.SshClient;

import java.net.URI;
import java.util.ArrayList;

/**
 * Answers the SSH client's prompts (host key, password, passphrase) with dialogs on the screen.
 * The connecting thread waits until a dialog is answered: OK goes on through continueConnecting,
 * and Cancel, Back or no screen to ask on stops it through stopConnecting. Also reports the
 * port-forwarding rules of the session.
 */
public abstract class SshUserInfoAbs implements IConcurrentUserInfo, PortForwardingSession.IPFStateListener {

    private final Context mContext;
    private final URI mUri;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * These are written on the main thread by the dialog callbacks and read by the thread that
     * waits on the prompt; volatile makes the write visible to that thread.
     */
    private volatile String mPassword;
    private volatile String mPassphrase;
    private volatile boolean mAccepted;

    public SshUserInfoAbs(Context context, URI uri) {
        mContext = context;
        mUri = uri;
    }

    public SshUserInfoAbs(Context context, URI uri, long connectionId) {
        this(context, uri);
    }

    public abstract void onChanged();

    @Override
    public String getPassphrase() {
        return mPassphrase;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public boolean isAccepted() {
        return mAccepted;
    }

    @Override
    public void setAccepted(boolean accepted) {
        mAccepted = accepted;
    }

    @Override
    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void promptYesNo(final String message, final SshClient sshClient) {
        // Dialogs may only be built on the main thread, so the work is posted there and the
        // caller's thread is not blocked here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createBuilder(sshClient);
                // A null builder means createBuilder has already called stopConnecting, so no
                // dialog is needed.
                if (builder != null) {
                    builder.setTitle(R.string.title_host_key).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(message);
                    show(builder, android.R.string.yes, android.R.string.no, sshClient, null);
                }
            }
        });
    }

    @Override
    public void promptPassword(final String passMessage, final SshClient sshClient) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createBuilder(sshClient);
                if (builder != null) {
                    View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.password_dialog, null);
                    final EditText editForPassword = (EditText) view.findViewById(R.id.editForPassword);
                    view.findViewById(R.id.checkBoxForSave).setVisibility(View.GONE);
                    new AlertDialogBuilderUtils(builder).buildAskPasswordForConnect(passMessage, view);
                    // The onPositive runnable runs before continueConnecting in show, so the typed
                    // password is already stored when the client resumes and reads getPassword.
                    show(builder, android.R.string.ok, android.R.string.cancel, sshClient, new Runnable() {
                        @Override
                        public void run() {
                            setPassword(editForPassword.getText().toString());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void promptPassphrase(final String message, final SshClient sshClient) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createBuilder(sshClient);
                if (builder != null) {
                    View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.passphrase_dialog, null);
                    final EditText editForPassphrase = (EditText) view.findViewById(R.id.editForPassphrase);
                    view.findViewById(R.id.checkBoxForSave).setVisibility(View.GONE);
                    new AlertDialogBuilderUtils(builder).buildAskPassphrase(view).setMessage(message);
                    // As with the password, the passphrase is stored before continueConnecting
                    // lets the client read it.
                    show(builder, android.R.string.ok, android.R.string.cancel, sshClient, new Runnable() {
                        @Override
                        public void run() {
                            setPassphrase(editForPassphrase.getText().toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks on the given screen, or else on the screen in front; with none, the prompt is refused.
     */
    private AlertDialog.Builder createBuilder(SshClient sshClient) {
        // The constructor's context is used when it is itself an Activity; otherwise the dialog
        // goes on whatever activity the base class last recorded as current.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : SshBaseFragmentActivity.mCurrentActivity;
        if (activity == null || activity.isFinishing()) {
            sshClient.stopConnecting();
            return null;
        }
        return new AlertDialog.Builder(activity);
    }

    private void show(AlertDialog.Builder builder, int positive, int negative, final SshClient sshClient,
                      final Runnable onPositive) {
        // This one-element array is a mutable flag the anonymous listeners can share. A button
        // click also dismisses the dialog, so without it onDismiss would call stopConnecting right
        // after continueConnecting.
        final boolean[] answered = new boolean[1];
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                // Only the positive button continues; the negative button, or any other which
                // value, stops the connection.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (onPositive != null) {
                        onPositive.run();
                    }
                    sshClient.continueConnecting();
                } else {
                    sshClient.stopConnecting();
                }
            }
        };
        AlertDialog dialog = builder.setPositiveButton(positive, listener).setNegativeButton(negative, listener).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Back, a touch outside the dialog or the activity going away dismisses the dialog
                // without a click, and that counts as a refusal.
                if (!answered[0]) {
                    sshClient.stopConnecting();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void showMessage(String message) {
        toast(message);
    }

    @Override
    public void onFailedStart(String message) {
        toast(message);
    }

    @Override
    public void onFailedStarts(ArrayList<String> messages) {
        // All messages go into one toast, one per line, rather than a toast each.
        toast(TextUtils.join("\n", messages));
    }

    @Override
    public void onFailedStop(String message) {
        toast(message);
    }

    @Override
    public void onFailedStops(ArrayList<String> messages) {
        toast(TextUtils.join("\n", messages));
    }

    /**
     * A rule started on another local port than it asked for keeps the new one.
     */
    @Override
    public void updatePFRule(IPFRule rule) {
        // Rules of any other IPFRule type are not saved.
        if (rule instanceof RuleDBModel) {
            SAFactory.getInstance().getPFRulesApiAdapter().putItem((RuleDBModel) rule);
        }
    }

    private void toast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, String.format("%s: %s", mUri.getHost(), message), Toast.LENGTH_LONG).show();
            }
        });
    }
}
