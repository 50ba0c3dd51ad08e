/*
 * Builds and shows the SFTP screen's AlertDialogs: a preferences dialog backed by the default
 * SharedPreferences, an error dialog for failed transfers or removals, confirm and text-input
 * dialogs chosen by a string resource id, a permission editor, and a dialog that picks which of
 * two connections runs an scp transfer. Button presses reach the caller's listeners, either
 * directly or after local bookkeeping such as saving preferences or logging EasyTracker events.
 * The helper keeps state between calls: prepareView binds the permission checkboxes that the
 * permission dialog's OK handler reads back, and showScpDialog sets the URI that getChosenUri
 * returns afterwards.
 */
package com.server.auditor.ssh.client.fragments.sftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmenex.terminal.sftp.FileModel;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.SftpFactory;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;

import java.net.URI;
import java.util.List;

public class SftpDialogHelper {
    private static final String TAG = "SftpDialogHelper";
    /**
     * Selects the message in showTransferErrorAlertDialog: remove uses the remove-file string, any
     * other value the transfer string.
     */
    enum TypeDialogError {
        remove,
        transfer
    }

    /**
     * Bound by prepareView to the most recent permission dialog and read when its OK button is
     * pressed; showing another permission dialog rebinds them.
     */
    private CheckBox boxRO, boxRR, boxRA, boxWO, boxWR, boxWA, boxEO, boxER, boxEA;
    /**
     * Preference key whose stored value is the seek bar position, an index into the max_scp_size
     * string array, not a size.
     */
    private String MAX_SIZE = "Max_size_limit_scp";
    /**
     * Connection chosen by showScpDialog; reset to null at the start of each call.
     */
    private URI mCheckedUri;

    public SftpDialogHelper() {

    }

    public void showPrefsDialog(Context context,
                                final android.content.DialogInterface.OnClickListener parentListener) {

        // A null context shows nothing and reports nothing.
        if(context!=null) {
            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle(R.string.preferences);
            builderSingle.setCancelable(true);

            View view = LayoutInflater.from(context).inflate(
                    R.layout.sftp_settings, null);
            builderSingle.setView(view);

            final CheckBox checkBoxFiles = (CheckBox) view.findViewById(R.id.checkBox_hide_files);
            final CheckBox checkBoxInfo = (CheckBox) view.findViewById(R.id.checkBox_hide_info);

            // Both flags read as true when they were never stored.
            checkBoxFiles.setChecked(sharedPreferences.getBoolean("show_hidden_settings", true));
            checkBoxInfo.setChecked(sharedPreferences.getBoolean("more_info_for_files", true));
            final String[] title_list = context.getResources().getStringArray(R.array.max_scp_size);

            final TextView textMaxSize = (TextView) view.findViewById(R.id.textViewMaxSize);
            final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarMaxSize);

            // A maximum of length - 1 keeps every progress value a valid index into title_list;
            // five entries give progress 0 to 4.
            seekBar.setMax(title_list.length - 1);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    textMaxSize.setText(title_list[progress]);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    EasyTracker.getTracker().sendEvent("SftpDialogHelper", "showPrefsDialog",
                            "onStopTrackingTouch", (long)seekBar.getProgress());
                    // The size limit is saved as soon as the thumb is released, so it persists
                    // even if the dialog is then cancelled.
                    sharedPreferences.edit().putInt(MAX_SIZE,seekBar.getProgress()).commit();
                }
            });

            // Defaults to the middle index, length / 2, e.g. 2 for five entries. The label is set
            // explicitly on the next line because setProgress does not call onProgressChanged when
            // the value equals the current progress, such as a stored 0.
            seekBar.setProgress(sharedPreferences.getInt(MAX_SIZE, title_list.length / 2));
            textMaxSize.setText(title_list[sharedPreferences.getInt(MAX_SIZE, title_list.length / 2)]);

            final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Saves and notifies the parent only when a checkbox differs from its stored
                    // value; OK after changing only the seek bar does neither, since that value is
                    // already saved.
                    if (sharedPreferences.getBoolean("show_hidden_settings", true) != checkBoxFiles.isChecked()
                            || sharedPreferences.getBoolean("more_info_for_files", true) != checkBoxInfo.isChecked()) {
                        sharedPreferences.edit()
                                .putBoolean("show_hidden_settings", checkBoxFiles.isChecked())
                                .putBoolean("more_info_for_files", checkBoxInfo.isChecked())
                                .commit();
                        parentListener.onClick(dialog, which);
                        EasyTracker.getTracker().sendEvent("SftpDialogHelper", "showPrefsDialog",
                                "onClick show_hidden_settings = " + checkBoxFiles.isChecked()
                                + "; more_info_for_files = " + checkBoxInfo.isChecked() + "; "
                                + MAX_SIZE + " = " + seekBar.getProgress(),
                                0L);
                    }
                }
            };

            builderSingle.setPositiveButton(android.R.string.ok,
                    listener);
            // A null listener makes Cancel just close the dialog.
            builderSingle.setNegativeButton(android.R.string.cancel, null);
            builderSingle.create().show();

        }
    }

    /**
     * Show error dialog when download or upload file was with error
     * @param parentListener  click listener when user choose some button
     * @param path  path file
     */
    public void showTransferErrorAlertDialog (Context context, final View.OnClickListener parentListener,
                                              String path, String errorMessage, TypeDialogError errorTypeDialog) {

        // A null context only logs and shows nothing.
        if(context==null) {
            Log.e(TAG,"showTransferErrorAlertDialog, context == null");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.sftp_error_dialog_title).setCancelable(false);
            View view = LayoutInflater.from(context).inflate(
                    R.layout.sftp_dialog_error_transfer, null);
            Button btnSkip = (Button) view.findViewById(R.id.btnSkip);
            Button btnSkipAll = (Button) view.findViewById(R.id.btnSkipAll);
            Button btnStop = (Button) view.findViewById(R.id.btnCancel);
            Button btnRetry = (Button) view.findViewById(R.id.btnRetry);
            builder.setView(view);
            if (errorTypeDialog == TypeDialogError.remove) {
                // String.format fills placeholders in order, so the first placeholder of the
                // resource string receives path and the appended "Reason" placeholder receives
                // errorMessage.
                builder.setMessage(String.format(context.getString(R.string.sftp_error_message_remove_file) + "\n Reason: %s",
                        path, errorMessage));
            } else {
                builder.setMessage(String.format(context.getString(R.string.sftp_error_message_transfer_file) + "\n Reason: %s",
                                path, errorMessage));
            }
            // Not cancelable, so only the four custom buttons close it.
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // One listener serves all four buttons: it closes the dialog first, then passes the
            // clicked View on so the caller can tell the buttons apart by id.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    parentListener.onClick(v);
                }
            };




            btnSkip.setOnClickListener(onClickListener);
            btnSkipAll.setOnClickListener(onClickListener);
            btnRetry.setOnClickListener(onClickListener);
            btnStop.setOnClickListener(onClickListener);
        }
    }


    /**
     * res is a string resource id that both picks the dialog and supplies its title or message;
     * any other id throws IllegalArgumentException. The new-folder, rename and script dialogs
     * place the caller's editText in the dialog, and the caller reads its text in parentListener.
     */
    public void showAlertDialog(final SftpFileSystemFragment fileSystemFragment, int res,
                                final android.content.DialogInterface.OnClickListener parentListener,
                                final EditText editText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fileSystemFragment.getActivity());
        switch (res) {
            case R.string.sftp_remote_file_action_title: {
                builder.setTitle(R.string.sftp_remote_file_action_title);
                builder.setMessage(R.string.sftp_remote_file_action_message);
                builder.setPositiveButton(R.string.sftp_positive_button_text, parentListener);
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
                break;
            }
            // Not cancelable and both buttons go to parentListener, which distinguishes them by
            // the which argument.
            case R.string.sftp_local_temp_file_action: {
                builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.sftp_local_temp_file_action)
                        .setCancelable(false)
                        .setPositiveButton(R.string.sftp_local_temp_file_positive_button_text, parentListener)
                        .setNegativeButton(R.string.sftp_local_temp_file_negative_button_text, parentListener);
                builder.show();
                break;
            }
            case R.string.sftp_delete_dialog_message: {
                builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.sftp_delete_dialog_message);
                builder.setPositiveButton(android.R.string.ok, parentListener).setNegativeButton(android.R.string.no, null);
                builder.show();
                break;
            }
            case R.string.sftp_new_folder_dialog_tile: {
                builder.setTitle(R.string.sftp_new_folder_dialog_tile);
                builder.setView(editText);
                builder.setPositiveButton(android.R.string.ok, parentListener).setNegativeButton(android.R.string.no, null);

                // Created before the editor listener is attached because the Done key passes this
                // dialog to parentListener as a positive click; the dialog itself stays open after
                // Done unless the caller closes it.
                final AlertDialog dialog = builder.create();

                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            parentListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                        }
                        // Returning false leaves the keyboard's default Done handling in place.
                        return false;
                    }
                });
                editText.setHint(R.string.hint_title);

                dialog.show();
                break;
            }
            // Same input handling as the new-folder dialog, but no title is set.
            case R.string.sftp_rename_dialog_title: {
                builder.setView(editText);
                builder.setPositiveButton(android.R.string.ok, parentListener).setNegativeButton(android.R.string.no, null);
                final AlertDialog dialog = builder.create();

                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            parentListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.hint_title);

                dialog.show();
                break;
            }
            // Both buttons go to parentListener, which tells Put from Cancel by the which
            // argument.
            case R.string.script: {
                builder.setIcon(R.drawable.ic_action_edit);
                builder.setTitle(R.string.script);
                builder.setView(editText);
                builder.setPositiveButton(R.string.put, parentListener);
                builder.setNegativeButton(android.R.string.cancel, parentListener);
                builder.show();
                break;
            }
            default: {
                throw new IllegalArgumentException("'int res' param has no diclaration");
            }
        }

    }


    /**
     * Binds the nine fields and checks them from the standard Unix mode bits: bits 8, 7, 6 are
     * owner read, write, execute, bits 5, 4, 3 the group's and bits 2, 1, 0 everyone else's. For a
     * local session only the three owner boxes stay enabled.
     */
    private void prepareView(final SftpFileSystemFragment sftpFileSystemFragment, View permissionView,
                             FileModel fileModel) {
        boxRO = (CheckBox) permissionView.findViewById(R.id.CheckBoxReadO);
        boxRR = (CheckBox) permissionView.findViewById(R.id.CheckBoxReadR);
        boxRA = (CheckBox) permissionView.findViewById(R.id.CheckBoxReadA);
        boxWO = (CheckBox) permissionView.findViewById(R.id.checkBoxWriteO);
        boxWR = (CheckBox) permissionView.findViewById(R.id.checkBoxWriteR);
        boxWA = (CheckBox) permissionView.findViewById(R.id.checkBoxWriteA);
        boxEO = (CheckBox) permissionView.findViewById(R.id.CheckBoxExeO);
        boxER = (CheckBox) permissionView.findViewById(R.id.CheckBoxExeR);
        boxEA = (CheckBox) permissionView.findViewById(R.id.CheckBoxExeA);

        if (sftpFileSystemFragment.getSftpManager().getSftpSessionUri().equals(SftpFactory.LOCAL_URI)){
            boxRR.setEnabled(false);
            boxRA.setEnabled(false);
            boxWR.setEnabled(false);
            boxWA.setEnabled(false);
            boxER.setEnabled(false);
            boxEA.setEnabled(false);
        }

        int per = fileModel.getPermissions();

        // Example: per = 0644 sets bits 8, 7, 5 and 2, so boxRO, boxWO, boxRR and boxRA are
        // checked and the rest unchecked; bits above 8 are ignored.
        boxRO.setChecked((per & 1 << 8) != 0);
        boxWO.setChecked((per & 1 << 7) != 0);
        boxRR.setChecked((per & 1 << 5) != 0);
        boxWR.setChecked((per & 1 << 4) != 0);
        boxRA.setChecked((per & 1 << 2) != 0);
        boxWA.setChecked((per & 1 << 1) != 0);
        boxEA.setChecked((per & 1) != 0);
        boxEO.setChecked((per & 1 << 6) != 0);
        boxER.setChecked((per & 1 << 3) != 0);

    }

    /**
     * The permission applied on OK comes from the checkboxes at click time, not from fileModel's
     * stored permissions.
     */
    public void showPermissionDialog(final SftpFileSystemFragment fileSystemFragment, final FileModel fileModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fileSystemFragment.getActivity());
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setTitle(R.string.edit);

        LayoutInflater localInflater = (LayoutInflater) fileSystemFragment.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View permissionView = localInflater.inflate(R.layout.permission_dialog, null);
        prepareView(fileSystemFragment, permissionView, fileModel);
        builder.setView(permissionView);
        builder.setPositiveButton(android.R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int permission = getPervissionFromView(fileModel);
                        // Only the file name is passed, so the SFTP manager resolves it against
                        // its own current directory.
                        fileSystemFragment.getSftpManager().changeMode(fileModel.getFileName(), permission);
                    }

                    // Builds the octal mode from the checked permission boxes
                    private int getPervissionFromView(FileModel fileModel) {
                        int permission = 0;
                        if (boxRO.isChecked()) {
                            permission += FileModel.S_IRUSR;
                        }
                        if (boxRR.isChecked()) {
                            permission += FileModel.S_IRGRP;
                        }
                        if (boxRA.isChecked()) {
                            permission += FileModel.S_IROTH;
                        }
                        if (boxWO.isChecked()) {
                            permission += FileModel.S_IWUSR;
                        }
                        if (boxWR.isChecked()) {
                            permission += FileModel.S_IWGRP;
                        }
                        if (boxWA.isChecked()) {
                            permission += FileModel.S_IWOTH;
                        }
                        if (boxEO.isChecked()) {
                            permission += FileModel.S_IXUSR;
                        }
                        if (boxER.isChecked()) {
                            permission += FileModel.S_IXGRP;
                        }
                        if (boxEA.isChecked()) {
                            permission += FileModel.S_IXOTH;
                        }
                        return permission;
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Sets mCheckedUri automatically when the choice is clear and hides the radio group, otherwise
     * leaves it to the radio buttons when the positive button is pressed. Cancelling the dialog
     * goes to onCancelListener, not to listener.
     */
    public void showScpDialog(final SftpFileSystemFragment sftpFileSystemFragment,
                              final android.content.DialogInterface.OnClickListener listener,
                              List<FileModel> fileModels,
                              android.content.DialogInterface.OnCancelListener onCancelListener,
                              final SftpFileSystemFragment secondFragment) {
        String source = sftpFileSystemFragment
                .getString(R.string.sftp_scp_dialog_message);

        View view = View
                .inflate(sftpFileSystemFragment.getActivity(), R.layout.sftp_dialog_scp, null);
        TextView text = (TextView)view.findViewById(R.id.textViewMessage);
        text.setText(source);

        final RadioButton firstButton = (RadioButton) view.findViewById(R.id.radioFirstUri);
        final RadioButton secondButton = (RadioButton) view.findViewById(R.id.radioSecondUri);

        // Radio labels show only the authority of each panel's URL.
        firstButton.setText(sftpFileSystemFragment.getCurrentUrl().getAuthority());
        secondButton.setText(secondFragment.getCurrentUrl().getAuthority());

        mCheckedUri = null;

        // The activity's current connection, or LOCAL_URI when the host activity is not an
        // SshTerminalActivity.
        URI uri = SftpFactory.LOCAL_URI;
        if (sftpFileSystemFragment.getActivity() instanceof SshTerminalActivity) {
            SshTerminalActivity activity = (SshTerminalActivity) sftpFileSystemFragment.getActivity();
            uri = activity.getCurrentUri();
        }
        // A remote terminal connection that matches either panel is chosen outright, and the radio
        // group, firstButton's grandparent view, is hidden.
        if (!uri.equals(SftpFactory.LOCAL_URI)
                && (uri.equals(sftpFileSystemFragment.getCurrentUrl()) || uri.equals(secondFragment.getCurrentUrl()))) {
            mCheckedUri = uri;
            ((View)firstButton.getParent().getParent()).setVisibility(View.GONE);

        }

        // Both panels on the same URL leave nothing to choose; this overrides the previous step.
        if (sftpFileSystemFragment.getCurrentUrl().equals(secondFragment.getCurrentUrl())) {
            mCheckedUri = sftpFileSystemFragment.getCurrentUrl();
            ((View)firstButton.getParent().getParent()).setVisibility(View.GONE);
        }


        // Fallback: the panel whose SFTP manager has a terminal session, checking the first panel
        // before the second.
        if (mCheckedUri == null) {

            if (sftpFileSystemFragment.getSftpManager().getTerminalSession() != null) {
                mCheckedUri = sftpFileSystemFragment.getCurrentUrl();
                ((View)firstButton.getParent().getParent()).setVisibility(View.GONE);
            } else if (secondFragment.getSftpManager().getTerminalSession() != null) {
                mCheckedUri = secondFragment.getCurrentUrl();
                ((View)firstButton.getParent().getParent()).setVisibility(View.GONE);
            }
        }


        final android.content.DialogInterface.OnClickListener currentDialogListener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE: {
                        // The radio buttons decide only when nothing was chosen automatically; if
                        // the first is not checked, the second panel is used.
                        if (mCheckedUri == null) {
                            if (firstButton.isChecked()) {
                                mCheckedUri = sftpFileSystemFragment.getCurrentUrl();
                            } else {
                                mCheckedUri = secondFragment.getCurrentUrl();
                            }
                        }

                        EasyTracker.getTracker().sendEvent("SftpDialogHelper", "showScpDialog",
                                "onClick scp firstButton.isChecked = " + firstButton.isChecked(),
                                0L);
                        break;
                    }
                    case AlertDialog.BUTTON_NEGATIVE:
                        EasyTracker.getTracker().sendEvent("SftpDialogHelper", "showScpDialog",
                                "onClick Local",
                                0L);
                        break;
                }
                // Every button click reaches listener after mCheckedUri has been set for the
                // positive case, so the caller can read getChosenUri inside its callback.
                listener.onClick(dialog, which);
            }
        };


        new AlertDialog.Builder(sftpFileSystemFragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.sftp_scp_positive_button_text, currentDialogListener)
                .setNegativeButton(R.string.sftp_scp_negative_button_text, currentDialogListener)
                .setOnCancelListener(onCancelListener)
                .show();
    }

    /**
     * Returns null before showScpDialog is called, or after a negative click when no automatic
     * choice was made.
     */
    public URI  getChosenUri() {
        return mCheckedUri;
    }
}
