/*
 * Deletes SSH keys by looking each one up in the local database by local id and handing the record
 * to the API adapter. A key that still has connections is deleted only after the user confirms an
 * alert that lists them; any other key is deleted at once. When notify is true, the Notifier given
 * to setNotifier is called after the deletion, and callers also fetch that notifier to signal
 * changes themselves.
 */
package com.server.auditor.ssh.client.fragments.sshkeys;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.api.SshKeyApiAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderUtils;

import java.util.List;

public class SshKeyDeleteHelper {

    private SshKeyDBAdapter mDBAdapter;
    private SshKeyApiAdapter mApiAdapter;
    private Notifier mNotifier;
    private AlertDialog.Builder mBuilder;

    /**
     * Takes both adapters from the SAFactory singleton; the other constructor injects them.
     * Neither constructor sets a notifier.
     */
    public SshKeyDeleteHelper(AlertDialog.Builder builder) {
        SAFactory safactory = SAFactory.getInstance();
        mDBAdapter = safactory.getSshKeyDbAdapter();
        mApiAdapter = safactory.getSshKeyApiAdapter();
        mBuilder = builder;

    }

    public SshKeyDeleteHelper(SshKeyDBAdapter dBAdapter, SshKeyApiAdapter apiAdapter, AlertDialog.Builder builder) {
        mDBAdapter = dBAdapter;
        mApiAdapter = apiAdapter;
        mBuilder = builder;
    }

    /**
     * A null key throws IllegalArgumentException. On the dialog path the notify argument is
     * ignored and a confirmed deletion always notifies, so setNotifier must have been called
     * first.
     */
    public void tryToDeleteSshKey(final SshKeyItem key,final boolean notify) {
        if (key == null) {
            throw new IllegalArgumentException("I can not delete null ssh key");
        }
        List<SshConnection> sshs = key.getConnections();
        if (sshs != null && !sshs.isEmpty()) {
            AlertDialogBuilderUtils util = new AlertDialogBuilderUtils(mBuilder);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the OK button deletes; both buttons close the dialog.
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            deleteKeyItem(key.getId(),true);
                            break;
                    }
                    dialogInterface.cancel();
                    dialogInterface.dismiss();
                }
            };
            util.buildDeleteSshKeyItemAlert(key.getTitle(), sshs).setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener).create().show();
        } else {
            deleteKeyItem(key.getId(), notify);
        }

    }

    /**
     * When notify is true, mNotifier must already be set.
     */
    public void deleteKeyItem(long keyItemlocalId, boolean notify) {
        mApiAdapter.deleteItem(mDBAdapter.getStorageItemByLocalId(keyItemlocalId));
        if (notify) {
            mNotifier.notifyChanges();
        }
    }

    public interface Notifier {
        public void notifyChanges();
    }

    public void setNotifier(Notifier notifier) {
        mNotifier = notifier;
    }

    public Notifier getNotifier() {
        return mNotifier;
    }
}
