/*
 * Imports SSH keys from external storage through dialogs. dialogChooseWayImport first checks that
 * storage is mounted, then offers two routes. One launches SshKeyChooserActivity for a result
 * under REQUEST_CHOOSER. The other runs SshKeySDSearch behind a progress dialog, and its
 * completion callback opens a multi-choice list of the found paths. One ticked file is parsed and
 * handed to SshKeyManagerChangeActivity for editing, while several are parsed and posted straight
 * to the API adapter, followed by a synchronous local refresh broadcast. The context must be an
 * Activity, since both routes call startActivityForResult on it.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.dialogs.SAProgressDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImportDialogUtil {

    /**
     * Used for dialogs, toasts and strings, and as the Activity that starts result-returning
     * screens; never null after construction.
     */
    private Context mContext;
    /**
     * Request code under which the hosting Activity receives the key chosen in
     * SshKeyChooserActivity.
     */
    public static final int REQUEST_CHOOSER = 12;

    public ImportDialogUtil(Context context) {
        // Rejecting null here lets every later dialog and toast use mContext without checks.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
    }

    public void dialogChooseWayImport() {
        // Without mounted external storage neither route can find files, so the method reports the
        // problem with a toast and an analytics event and shows no dialog.
        if (!checkSDAvailable()) {
            EasyTracker.getTracker().sendEvent("ImportDialogUtil",
                    "Dialog choose way",
                    "no sd card error", 0L);
            Toast.makeText(mContext, mContext.getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.dialog_import_way));
        // -1 leaves both options unchecked when the dialog opens.
        int selected = -1;
        CharSequence cs[] = new CharSequence[]{
                mContext.getString(R.string.import_file_manager),
                mContext.getString(R.string.import_search_sd_card)};
        builder.setSingleChoiceItems(cs, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed first so the choice dialog does not stay on screen behind the chooser
                // or the progress dialog.
                dialog.dismiss();
                // Index 0 is the file manager entry and 1 the SD search entry, matching the order
                // of cs.
                if (which == 0) {
                    final Intent chooser = new Intent(mContext, SshKeyChooserActivity.class);
                    // SshKeyChooserActivity opens its file chooser in onCreate only when the
                    // intent carries ACTION_MAIN.
                    chooser.setAction(Intent.ACTION_MAIN);
                    ((Activity) mContext).startActivityForResult(chooser, REQUEST_CHOOSER);
                } else if (which == 1) {
                    // The progress dialog stays up until the search listener below dismisses it.
                    final SAProgressDialogBuilder progressDialogBuilder = new SAProgressDialogBuilder(mContext, "Searching... Please, wait");
                    progressDialogBuilder.showProgressDialog();

                    final SshKeySDSearch sshKeySDSearch = new SshKeySDSearch();
                    // Registered before startSearch is called; when results arrive it closes the
                    // progress dialog and shows the found paths.
                    sshKeySDSearch.setOnSearchFinishedListener(new IOnSdSearchFinished() {
                        @Override
                        public void onSearchFinished(List<String> pathsList) {
                            progressDialogBuilder.dismissProgressDialog();
                            dialogChooseKeyFromSearchFiles(pathsList);
                        }
                    });
                    sshKeySDSearch.startSearch();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void dialogChooseKeyFromSearchFiles(final List<String> list) {
        // An empty result shows a toast and ends the flow instead of opening a dialog with no
        // items.
        if (isListFileNameEmpty(list)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.dialog_choose_key));

        // Collects the ticked paths in tick order; unticking removes the path again, so only
        // currently checked entries remain when Ok is pressed.
        final List<String> selectedKeys = new ArrayList<String>();

        // All false, so nothing starts checked; the array and the list share indexes, which lets
        // which map back to list.get(which).
        boolean[] isSelected = new boolean[list.size()];
        CharSequence[] arrListKeys = new CharSequence[list.size()];
        arrListKeys = list.toArray(arrListKeys);
        builder.setMultiChoiceItems(arrListKeys, isSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    selectedKeys.add(list.get(which));
                } else if (selectedKeys.contains(list.get(which))) {
                    selectedKeys.remove(list.get(which));
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Ok with nothing ticked just closes the dialog.
                        if (!selectedKeys.isEmpty()) {
                            SshKeyFileReader fileReader = new SshKeyFileReader();
                            // A single key goes to the editing screen with action import and
                            // request code 1, carried as a parcelable under ssh_key_extra. For
                            // example, ticking one path opens the editor, while ticking two skips
                            // it.
                            if (selectedKeys.size() == 1) {
                                try {
                                    SshKeyDBModel sshKeyDBModel = fileReader.readKeyFromFile(selectedKeys.get(0));
                                    Intent intent = new Intent(mContext, SshKeyManagerChangeActivity.class);
                                    intent.setAction("import");
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("ssh_key_extra", sshKeyDBModel);
                                    intent.putExtras(bundle);
                                    ((Activity) mContext).startActivityForResult(intent, 1);
                                } catch (JSchException e) {
                                    // A read or parse failure of the single key ends the flow with
                                    // an import_failed toast and an analytics exception report.
                                    EasyTracker.getTracker().sendException("Jsch Exception import SSH-keys", false);
                                    Toast.makeText(mContext,
                                            mContext.getString(R.string.import_failed),
                                            Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    EasyTracker.getTracker().sendException("IOException import SSH-keys", false);
                                    Toast.makeText(mContext,
                                            mContext.getString(R.string.import_failed),
                                            Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            } else {
                                // Each of several keys is read and posted on its own, so an
                                // exception on one path is only printed and the loop goes on with
                                // the next.
                                for (String path : selectedKeys) {
                                    try {
                                        SshKeyDBModel sshKeyDBModel = fileReader.readKeyFromFile(path);
                                        // keys whose label is already stored are skipped
                                        if (SAFactory.getInstance().
                                                getSshKeyDbAdapter().getStorageKeysByLabel(sshKeyDBModel.getLabel()) == null) {
                                            SAFactory.getInstance().
                                                    getSshKeyApiAdapter().postItem(sshKeyDBModel);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // After the loop, a synchronous local broadcast makes registered
                                // receivers reload their key lists before this method returns.
                                Intent refreshIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(refreshIntent);
                            }
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true and shows a toast for an empty list so the caller can stop early.
     */
    private boolean isListFileNameEmpty(List<String> list) {
        if (list.isEmpty()) {
            Toast.makeText(mContext, mContext.getString(R.string.list_ssh_key_file_name_is_empty), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }


    private boolean checkSDAvailable() {
        // Only MEDIA_MOUNTED counts; read-only or absent media give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
