/*
 * Coordinates file actions between two SFTP panes: copying, opening, renaming, permission edits,
 * and handing large copies to an scp command. A copy takes one of three routes, chosen from the
 * panes' URLs. Local to remote is an upload and remote to local is a download. Remote to remote
 * either passes through a local temp folder in two steps or, above a size limit from preferences,
 * becomes an editable scp command run over SSH. The flags mNeedToUpload and mOpenAfterGet carry
 * state between these calls, and one progress dialog and monitor are rebuilt for each transfer.
 */
package com.server.auditor.ssh.client.fragments.sftp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.terminal.sftp.FileModel;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.OnSftpCalcSizeListener;
import com.server.auditor.ssh.client.sftp.SftpFactory;
import com.server.auditor.ssh.client.sftp.SftpTransferProgressMonitor;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SftpActionManager {

    private final static String TAG = "SftpActionManager";
    /**
     * Scratch folder on external storage. It holds the first leg of remote-to-remote copies and
     * remote files downloaded for opening, and clearTempDir empties it.
     */
    private static final String SA_TEMP_FOLDER_NAME = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Server_Auditor_Temp";
    /**
     * Passed to startActivityForResult when opening a file; onActivityResult uses it to recognise
     * the viewer's return.
     */
    private static final int REQUEST_CODE_OPEN_FILE = 7;

    private Fragment mRootFragment;
    /**
     * The two file-system panes. The getAnother* helpers take from this list the pane that is not
     * the one passed in, so it must be set before any transfer.
     */
    private List<Fragment> mFragmentList;
    /**
     * Local path of a remote file downloaded for opening, inside the temp folder. It is read by
     * getDestinationTransferPath, openLocalFile and onActivityResult.
     */
    private String mGettedFileName;
    private AlertDialog mTransferProgressDialog;
    /**
     * True from the moment the user chooses to open a remote file until onActivityResult handles
     * the viewer's return. While set, transfers target the temp folder and the end of a transfer
     * opens the file.
     */
    private boolean mOpenAfterGet = false;
    /**
     * Preferences key whose stored int is an index into the max_scp_size string array.
     */
    private String MAX_SIZE = "Max_size_limit_scp";
    /**
     * Shows the scp, script, rename and permission dialogs. It also remembers the host URI the
     * user chose, which createScpCommand and makePut read.
     */
    private SftpDialogHelper mDialogHelper;
    /**
     * Pane the opened remote file came from, kept so onActivityResult can upload the edited copy
     * back to it.
     */
    private SftpFileSystemFragment mSourceFileSystemFragment;

    /**
     * Set after a file lands in the temp folder; the next transfer call then uploads from that
     * folder instead of the pane's path and clears it.
     */
    private boolean mNeedToUpload = false;
    /**
     * Monitor of the transfer in progress, held so the progress dialog's cancel button can stop
     * it.
     */
    private SftpTransferProgressMonitor mSftpTransferProgressMonitor;

    /**
     * Only the dialog helper and root fragment are set here; setSftpFileSystemFragments must be
     * called before anything looks up the other pane.
     */
    public SftpActionManager(SftpFragment fragment) {
        mDialogHelper = new SftpDialogHelper();
        mRootFragment = fragment;
    }

    public AlertDialog getTransferProgressDialog() {
        return mTransferProgressDialog;
    }

    public void setSftpFileSystemFragments(List<Fragment> fragmentList) {
        mFragmentList = fragmentList;
    }

    /**
     * Returns the current path of the first listed pane that is not the given one. It throws
     * NullPointerException when no such pane exists.
     */
    private String getAnotherPath(SftpFileSystemFragment sftpFileSystemFragment) {
        for (Fragment fragment : mFragmentList) {
            if (!sftpFileSystemFragment.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment).getCurrentPath();
            }
        }
        throw new NullPointerException();
    }

    /**
     * Same lookup as getAnotherPath, but returns the other pane's URL; transfer compares it with
     * SftpFactory.LOCAL_URI to pick a route.
     */
    private URI getAnotherUrl(SftpFileSystemFragment sftpFileSystemFragment) {
        for (Fragment fragment : mFragmentList) {
            if (!sftpFileSystemFragment.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment).getCurrentUrl();
            }
        }
        throw new NullPointerException();
    }

    /**
     * Returns the other pane itself, whose SftpManager does uploads and SSH puts. It throws
     * NullPointerException if the list holds no other pane.
     */
    private SftpFileSystemFragment getAnotherFragment(SftpFileSystemFragment sftpFileSystemFragment) {
        for (Fragment fragment : mFragmentList) {
            if (!sftpFileSystemFragment.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment);
            }
        }
        throw new NullPointerException();
    }

    public void refreshFragment(SftpFileSystemFragment sftpFileSystemFragment) {
        // Re-lists the pane's current directory through its own SftpManager.
        sftpFileSystemFragment.getSftpManager().ls();
    }

    public void refreshAnotherFragment(SftpFileSystemFragment sftpFileSystemFragment) {
        getAnotherFragment(sftpFileSystemFragment).getSftpManager().ls();
    }

    /**
     * Wraps a single file in a one-element list so it takes the same path as a multi-file
     * transfer.
     */
    public void transfer(SftpFileSystemFragment sftpFileSystemFragment, FileModel file) {
        List<FileModel> templist = new ArrayList<FileModel>();
        templist.add(file);
        transfer(sftpFileSystemFragment, templist);
    }

    /**
     * The destination is resolved first because it depends on mOpenAfterGet. The monitor is built
     * around the inflated view before the dialog shows that view, and is stored in a field so the
     * cancel button can stop it.
     */
    public void transfer(SftpFileSystemFragment sftpFileSystemFragment, List<FileModel> fileModels) {
        String pathDest = getDestinationTransferPath(sftpFileSystemFragment);
        View view = LayoutInflater.from(sftpFileSystemFragment.getActivity()).inflate(R.layout.spinner_user_profile_dropdown, null);
        mSftpTransferProgressMonitor = createSftpProgressMonitor(sftpFileSystemFragment, view);
        showTransferDialog(sftpFileSystemFragment.getActivity(), view);

        // Source pane is local, so the files are uploaded; mNeedToUpload is logged because it
        // makes transferToRemoteHost read from the temp folder.
        if (sftpFileSystemFragment.getCurrentUrl().equals(SftpFactory.LOCAL_URI)) {
            EasyTracker.getTracker().sendEvent(TAG,  "transfer", "transferToRemoteHost needUpload = " + mNeedToUpload, 0L);
            transferToRemoteHost(sftpFileSystemFragment, fileModels, pathDest, mSftpTransferProgressMonitor);
        } else {
            // Source remote and other pane local: a direct get into the local destination path.
            if (getAnotherUrl(sftpFileSystemFragment).equals(SftpFactory.LOCAL_URI)) {
                EasyTracker.getTracker().sendEvent(TAG,  "transfer", "transferFromRemoteHost", 0L);
                sftpFileSystemFragment.getSftpManager().get(sftpFileSystemFragment.getCurrentPath(), fileModels, pathDest, mSftpTransferProgressMonitor);
            } else {
                EasyTracker.getTracker().sendEvent(TAG,  "transfer", "transferBetweenRemoteHosts", 0L);
                transferBetweenRemoteHosts(sftpFileSystemFragment, fileModels, pathDest, mSftpTransferProgressMonitor);
            }
        }
    }

    /**
     * Both panes remote. With mNeedToUpload set, the files already sit in the temp folder and this
     * call uploads them. Otherwise an ordinary copy first checks the size, while an open-after-get
     * downloads straight into the temp folder.
     */
    private void transferBetweenRemoteHosts(final SftpFileSystemFragment sftpFileSystemFragment,
                                            final List<FileModel> fileModels,
                                            final String pathDest,
                                            final SftpTransferProgressMonitor sftpProgressMonitor) {
        if (mNeedToUpload) {
            mNeedToUpload = false;
            uploadTempFiles(sftpFileSystemFragment, fileModels, pathDest, sftpProgressMonitor);
        } else {
            if (!mOpenAfterGet) {
                checkSizeForTransferBetweenRemoteHosts(sftpFileSystemFragment, fileModels, pathDest, sftpProgressMonitor);
            } else {
                // Destination here is the temp folder, from getDestinationTransferPath, and the
                // monitor's end() then opens the file.
                sftpFileSystemFragment.getSftpManager().get(sftpFileSystemFragment.getCurrentPath(), fileModels, pathDest, sftpProgressMonitor);
                mNeedToUpload = false;
            }
        }
    }

    /**
     * Asks the source manager to total the chosen files. The callback compares that total with the
     * size limit from preferences. Above the limit, the user chooses between an scp command and
     * the temp-folder route; at or below it, the temp-folder download starts at once.
     */
    private void checkSizeForTransferBetweenRemoteHosts(final SftpFileSystemFragment sftpFileSystemFragment,
                                                        final List<FileModel> fileModels,
                                                        final String pathDest,
                                                        final SftpTransferProgressMonitor sftpProgressMonitor) {
        sftpFileSystemFragment.getSftpManager().calculateSizeChoosen(sftpFileSystemFragment.getCurrentPath(), fileModels,
                new OnSftpCalcSizeListener() {
            @Override
            public void onCalculateSizeChoosenFilesFinished(long size) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(sftpFileSystemFragment.getActivity());
                final String[] sizeList = sftpFileSystemFragment.getActivity().getResources().getStringArray(R.array.max_scp_size);
                // With no stored choice the middle entry is used. For a five-entry array the
                // default index is 5 / 2 = 2.
                String settetSize = sizeList[sharedPreferences.getInt(MAX_SIZE, sizeList.length / 2)];
                long maxSize = transformSizeFromString(settetSize);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            // The scp route runs over SSH rather than through this dialog, so the
                            // progress dialog is closed and released before the script dialog
                            // opens.
                            mTransferProgressDialog.dismiss();
                            removeTransferProgressDialog();
                            dialog.cancel();

                            String script = createScpCommand(sftpFileSystemFragment, fileModels, pathDest, mDialogHelper.getChosenUri());
                            showScriptDialog(script);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining scp falls back to downloading into the temp folder, the
                            // first of the two steps.
                            downloadTempFiles(sftpFileSystemFragment, fileModels, pathDest, sftpProgressMonitor);
                            break;

                        default:
                            break;
                        }
                    }

                };
                if (size > maxSize) {
                    // Backing out of the scp dialog also closes the progress dialog that transfer
                    // already showed.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTransferProgressDialog != null) {
                                mTransferProgressDialog.dismiss();
                                removeTransferProgressDialog();
                            }
                        }
                    };
                    mDialogHelper.showScpDialog(sftpFileSystemFragment, listener, fileModels, onCancelListener, getAnotherFragment(sftpFileSystemFragment));
                } else {
                    downloadTempFiles(sftpFileSystemFragment, fileModels, pathDest, sftpProgressMonitor);
                }


            }

            // Parses a size such as "10 MB": the number before the space, times 1024 per unit
            // step. "10 MB" gives 10 * 1048576 = 10485760 bytes.
            private long transformSizeFromString(String settedSize) {
                String[] splitedSize = settedSize.split("\\ ");
                Long value = Long.valueOf(0);
                try {
                    // A non-numeric first word leaves the value at 0, which is handled below.
                    value = Long.parseLong(splitedSize[0]);
                } catch (Exception e) {
                    // unparsable size stays 0
                }
                if (splitedSize.length > 1) {
                    if (splitedSize[1].equals("kB")) {
                        value *= 1024;
                    } else if (splitedSize[1].equals("MB")) {
                        value *= 1024 * 1024;
                    } else if (splitedSize[1].equals("GB")) {
                        // 1024 * 1024 * 1024 = 1073741824 still fits in an int, so the
                        // multiplication cannot overflow before widening.
                        value *= 1024 * 1024 * 1024;
                    }
                }
                EasyTracker.getTracker().sendEvent(TAG,  "showScpDialog", "transformSizeFromString", value);
                if (value == 0) {
                    Log.w(TAG, "Possible incorrect settedSize");
                    // A zero or unparsable limit becomes Long.MAX_VALUE, so no selection is ever
                    // over the limit and the temp-folder route is always taken.
                    value = Long.MAX_VALUE;
                }
                return value;
            }

            /**
             * (in)Script dialog abilities
             */
            private void showScriptDialog(String script) {
                // The generated command is placed in an editable field, so the user can change it
                // before it is sent.
                final EditText editText = new EditText(sftpFileSystemFragment.getActivity());
                editText.setText(script);
                mDialogHelper.showAlertDialog(sftpFileSystemFragment, R.string.script, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The edited text, not the generated one, is what makePut sends.
                            String script = editText.getText().toString();
                            EasyTracker.getTracker().sendEvent(TAG, "onScriptClick", "PUT script = " + script, 0L);
                            makePut(sftpFileSystemFragment, script);
                            dialog.cancel();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancelling closes the soft keyboard that the edit field may have
                            // opened.
                            InputMethodManager imm = (InputMethodManager) sftpFileSystemFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            dialog.dismiss();
                            break;
                        default:
                            break;
                        }

                    }
                }, editText);
            }

        });
    }


    /**
     * Builds a command meant to run on one host, activeUri: the user's choice, else the terminal's
     * current URI, else this pane's session URI. An endpoint that is not activeUri gets a
     * user@host:"..." prefix and a -P flag for a non-22 port. The local endpoint is a plain quoted
     * path. For example, if the remote destination is active and the source is A on port 2222, the
     * result is scp -P 2222 user@A:"'/home/x/f.txt' " '/dst'.
     */
    private String createScpCommand(SftpFileSystemFragment sftpFileSystemFragment, List<FileModel> fileModels, String pathDest, URI chosenUri) {
        StringBuilder scpCommandBuilder = new StringBuilder();
        scpCommandBuilder.append("scp ");
        URI remoteUrl = getAnotherUrl(sftpFileSystemFragment);
        URI currentUri = sftpFileSystemFragment.getSftpManager().getSftpSessionUri();
        Activity activity = (Activity) mRootFragment.getActivity();
        URI activeUri = chosenUri;
        // Only a terminal activity can supply a current connection; other activities fall through
        // to the session URI.
        if (chosenUri == null && activity instanceof SshTerminalActivity) {
           activeUri = ((SshTerminalActivity)mRootFragment.getActivity()).getCurrentUri();
        }

        if (activeUri == null) {
            activeUri = currentUri;
        }

        if (!(activeUri.equals(currentUri))) {
            if (currentUri.getPort() != 22) {
                scpCommandBuilder.append("-P ").append(currentUri.getPort()).append(" ");
            }
        }

        if (!(activeUri.equals(remoteUrl))) {
            if (remoteUrl.getPort() != 22) {
                scpCommandBuilder.append("-P ").append(remoteUrl.getPort()).append(" ");
            }
        }

        // For -r option
        for (FileModel fileModel : fileModels) {
            if (fileModel.isDir()) {
                scpCommandBuilder.append("-r ");
                break;
            }
        }
        if (!(activeUri.equals(currentUri))) {
             scpCommandBuilder.append(currentUri.getUserInfo())
                 .append("@")
                 .append(currentUri.getHost())
                 .append(":\"");
        }
        for (FileModel fileModel : fileModels) {
            // Each name is single-quoted for the shell. A remote source sits inside double quotes,
            // so the quoted text is also escaped for that layer.
            String sourcePath = quoteForShell(sftpFileSystemFragment.getCurrentPath() + "/" + fileModel.getFileName());
            if (!(activeUri.equals(currentUri))) {
                scpCommandBuilder.append(escapeForDoubleQuotes(sourcePath));
            } else {
                scpCommandBuilder.append(sourcePath);
            }
            scpCommandBuilder.append(" ");
        }
        if (!(activeUri.equals(currentUri))) {
            scpCommandBuilder.append("\" ");
        }

        if (!(activeUri.equals(remoteUrl))) {
            scpCommandBuilder.append(remoteUrl.getUserInfo())
                .append("@")
                .append(remoteUrl.getHost())
                .append(":\"")
                .append(escapeForDoubleQuotes(quoteForShell(pathDest)))
                .append("\"");
        } else {
            scpCommandBuilder.append(quoteForShell(pathDest));
        }

        return scpCommandBuilder.toString();
    }

    /**
     * Wraps a value in single quotes and writes each embedded quote as '\'' so the shell rejoins
     * it. For example, a'b becomes 'a'\''b'.
     */
    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Backslash-escapes the four characters a shell still interprets inside double quotes. For
     * example, a$b"c becomes a\$b\"c.
     */
    private static String escapeForDoubleQuotes(String value) {
        StringBuilder builder = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Second step of a remote-to-remote copy: the other pane's manager uploads from the temp
     * folder to pathDest. mkdir creates only the last folder level, and if it fails nothing is
     * sent.
     */
    private void uploadTempFiles(SftpFileSystemFragment sftpFileSystemFragment, List<FileModel> fileModels, String pathDest, SftpTransferProgressMonitor sftpProgressMonitor) {
        File folder = new File(SA_TEMP_FOLDER_NAME);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            getAnotherFragment(sftpFileSystemFragment).getSftpManager().put(folder.getAbsolutePath(), fileModels, pathDest, sftpProgressMonitor);
        }
       EasyTracker.getTracker().sendEvent(TAG,  "uploadTempFiles", "folder.mkdir() = " + success, 0L);
    }

    /**
     * First step of a remote-to-remote copy: downloads into the temp folder and sets mNeedToUpload
     * so the next transfer call uploads from there. If the folder cannot be created, the flag
     * stays as it was and a toast is shown.
     */
    protected void downloadTempFiles(SftpFileSystemFragment sftpFileSystemFragment, List<FileModel> fileModels, String pathDest, SftpTransferProgressMonitor sftpProgressMonitor) {
        File folder = new File(SA_TEMP_FOLDER_NAME);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            sftpFileSystemFragment.getSftpManager().get(sftpFileSystemFragment.getCurrentPath(),
                    fileModels, folder.getAbsolutePath(), sftpProgressMonitor);
            mNeedToUpload = true;
        } else {
            Toast.makeText(sftpFileSystemFragment.getActivity(), R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT).show();
        }
        EasyTracker.getTracker().sendEvent(TAG,  "downloadTempFiles", "folder.mkdir() = " + success, 0L);
    }

    /**
     * Uploads run through the other, remote pane's manager. The source directory is the temp
     * folder when a first step left files there, otherwise this local pane's current path.
     */
    private void transferToRemoteHost(final SftpFileSystemFragment sftpFileSystemFragment, final List<FileModel> fileModels, final String pathDest, final SftpTransferProgressMonitor sftpProgressMonitor) {
        if (mNeedToUpload) {
            getAnotherFragment(sftpFileSystemFragment).getSftpManager().put(SA_TEMP_FOLDER_NAME, fileModels, pathDest, sftpProgressMonitor);
            mNeedToUpload = false;
        } else {
            getAnotherFragment(sftpFileSystemFragment).getSftpManager().put(sftpFileSystemFragment.getCurrentPath(), fileModels, pathDest, sftpProgressMonitor);
        }
    }



    private String getDestinationTransferPath(SftpFileSystemFragment sftpFileSystemFragment) {
        String pathDest;
        if(mOpenAfterGet) {
            // While opening a remote file, the destination is the folder holding mGettedFileName.
            // For example, .../Server_Auditor_Temp/a.log gives the temp folder itself.
            pathDest = new File(mGettedFileName).getParent();
        } else {
            pathDest = getAnotherPath(sftpFileSystemFragment);
        }
        return pathDest;
    }

    /**
     * Display transfer progress dialog.
     */
    private void showTransferDialog(Context context, View view) {
        // A held dialog still shows the previous transfer's view, so it is replaced with one built
        // around the new progress view.
        if (mTransferProgressDialog != null) {
            mTransferProgressDialog.dismiss();
            removeTransferProgressDialog();
        }
        // Always true at this point, since any held dialog was released just above.
        if (mTransferProgressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.sftp_transfer_title);
            builder.setView( view );
            // Back presses do not close the dialog; only the cancel button does.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                EasyTracker.getTracker().sendEvent(TAG, "showTransferDialog", "onClick cancel", 0L);
                                if(mSftpTransferProgressMonitor != null){
                                    // Stopping the monitor makes its next count() return false,
                                    // which is how the copy loop is told to stop.
                                    mSftpTransferProgressMonitor.stop();
                                }
                                // A cancelled first step must not let the next transfer upload
                                // from the temp folder.
                                mNeedToUpload = false;
                                dialog.cancel();
                            }
                        });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Releases the dialog after it closes, so showTransferDialog and the scp
                    // dialogs see no live dialog.
                    mTransferProgressDialog.dismiss();
                    removeTransferProgressDialog();
                }
            });
            mTransferProgressDialog = builder.create();
        }
        mTransferProgressDialog.show();
    }

    /**
     * Creates a monitor bound to the views of one progress layout. Transfer callbacks may arrive
     * off the UI thread, so every view change is posted with runOnUiThread. That includes the
     * counter updates, which happen inside those posts.
     */
    private SftpTransferProgressMonitor createSftpProgressMonitor(final SftpFileSystemFragment sftpFileSystemFragment, final View view) {
        final TextView title = (TextView) view.findViewById(R.id.spiner_dropdown_title);
        title.setEllipsize(null);
        title.setSingleLine(false);

        final TextView fromTextView = (TextView) view.findViewById(R.id.tvTransferFrom);
        final TextView toTextView = (TextView) view.findViewById(R.id.tvTransferTo);
        final TextView currentFileSize = (TextView) view.findViewById(R.id.textViewSubLeftAt);
        final TextView currentFileProgress = (TextView) view.findViewById(R.id.textViewToday);
        final ProgressBar fileProgressBar = (ProgressBar) view.findViewById(R.id.progressBarSubscript);
        final TextView totalSize = (TextView) view.findViewById(R.id.textViewTotal);
        final TextView totalProgress = (TextView) view.findViewById(R.id.textViewCurrent);
        final ProgressBar totalProgressBar = (ProgressBar) view.findViewById(R.id.additionalProgressBar);

        SftpTransferProgressMonitor sftpProgressMonitor = new SftpTransferProgressMonitor() {

            // Byte size of the current file, used as the divisor for the per-file percent.
            private float mFileSize;
            private float mCurrentSize;
            // Sum for the whole batch, set through totalSize(); while it stays 0 the overall
            // percent is not updated.
            private long mTotalSize = 0;

            private float mTotalCurrent = 0;

            /**
             * Indicate can app continue to transfer files
             */
            private boolean mContinueCopy = true;
            @Override
            public void stop() {
                mContinueCopy = false;
            }

            @Override
            public boolean isContinue() {
                return mContinueCopy;
            }

            @Override
            public void init(final int arg0, final String path1, final String path2, final long maxSize) {
                mCurrentSize = 0;
                // Set to 1 until the UI post stores maxSize, so an early count() does not divide
                // by zero.
                mFileSize = 1;
                sftpFileSystemFragment.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        title.setVisibility(View.GONE);
                        ((View) totalProgressBar.getParent()).setVisibility(View.VISIBLE);
                        fromTextView.setText(path1);
                        toTextView.setText(path2);
                        currentFileSize.setVisibility(View.VISIBLE);
                        currentFileSize.setText(humanReadableByteCount(maxSize, true));
                        mFileSize = maxSize;
                        currentFileProgress.setVisibility(View.VISIBLE);
                        currentFileProgress.setText(String.valueOf(0));
                        fileProgressBar.setMax(100);
                        // A batch whose total equals this file's size is treated as a single file,
                        // and the overall bar is hidden.
                        if (mTotalSize == mFileSize) {
                            totalProgressBar.setVisibility(View.GONE);
                            totalProgress.setVisibility(View.GONE);
                        } else {
                            totalProgressBar.setVisibility(View.VISIBLE);
                            totalProgressBar.setMax(100);
                            totalSize.setText(humanReadableByteCount(mTotalSize, true));
                        }
                    }
                });


                Log.v("SFTP Loading", String.format("Init : arg0 = %d, path1 = %s, path2 = %s", arg0, path1, path2));
            }

            @Override
            public void end() {
                sftpFileSystemFragment.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mOpenAfterGet) {
                            // Passing null makes openLocalFile use mGettedFileName, the file just
                            // downloaded to the temp folder.
                            openLocalFile(mRootFragment, null);
                        }
                    }
                });
                Log.v("SFTP Loading", "end");
            }

            @Override
            public boolean count(final long progress) {
                sftpFileSystemFragment.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mCurrentSize += progress;
                        int currentPercent = Math.round((mCurrentSize / mFileSize) * 100);
                        if (currentPercent > 100) {
                            currentPercent = 100;
                        }
                        currentFileProgress.setText(new StringBuilder().append(currentPercent).append("%").toString());
                        if (fileProgressBar.isIndeterminate()) {

                            fileProgressBar.setIndeterminate(false);
                        }
                        fileProgressBar.setProgress(currentPercent);

                        mTotalCurrent += progress;
                        if (mTotalSize != 0) {
                            int totalPercent = Math.round((mTotalCurrent / mTotalSize) * 100);
                            if (totalPercent > 100) {
                                totalPercent = 100;
                            }
                            totalProgress.setText(new StringBuilder().append(totalPercent).append("%").toString());
                            if (totalProgressBar.isIndeterminate()) {

                                totalProgressBar.setIndeterminate(false);
                            }
                            totalProgressBar.setProgress(totalPercent);
                        }
                    }
                });
                Log.v("SFTP Loading", "Return value = " + Boolean.toString(mContinueCopy));
                // Returns the flag as it is now, not after the posted update; false after stop()
                // tells the caller to abort.
                return mContinueCopy;
            }

            @Override
            public void totalSize(long totalSize) {
                mTotalSize = totalSize;
            }

        };
        return sftpProgressMonitor;
    }

    /**
     * A local file opens in place. A remote file first shows an action dialog and may be
     * downloaded to the temp folder.
     */
    public void openFile(SftpFileSystemFragment sftpFileSystemFragment, FileModel clickedModel) {
        boolean isLocal = sftpFileSystemFragment.getCurrentUrl().equals(SftpFactory.LOCAL_URI);
        EasyTracker.getTracker().sendEvent(TAG,  "openFile", "open local file = " + isLocal, 0L);
        if (isLocal) {
            String absolutePath = sftpFileSystemFragment.getCurrentPath() + File.separator + clickedModel.getFileName();
            openLocalFile(mRootFragment, absolutePath);
        } else {
            openRemoteFile(sftpFileSystemFragment, clickedModel);
        }
    }

    private void openRemoteFile(final SftpFileSystemFragment sftpFileSystemFragment, final FileModel clickedModel) {
        mDialogHelper.showAlertDialog(sftpFileSystemFragment, R.string.sftp_remote_file_action_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open Remote
                mOpenAfterGet = true;
                File folder = new File(SA_TEMP_FOLDER_NAME);
                boolean success = true;
                if (!folder.exists()) {
                    success = folder.mkdir();
                }
                if (success) {
                    mGettedFileName = folder.getAbsolutePath() + File.separator + clickedModel.getFileName();
                    mSourceFileSystemFragment = sftpFileSystemFragment;
                    transfer(sftpFileSystemFragment, clickedModel);
                } else {
                    // The flag is reset on failure so later transfers are not redirected into the
                    // temp folder.
                    mOpenAfterGet = false;
                    Toast.makeText(sftpFileSystemFragment.getActivity(), R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT).show();
                }
                EasyTracker.getTracker().sendEvent(TAG,  "openRemoteFile", "onClick folder.mkdir() = " + success, 0L);
            }

        }, null);

    }

    /**
     * For file open
     */
    private void openLocalFile(Fragment rootFragment, String absolutePath) {
        // The MIME type comes from the text after the last dot, lowercased. For example, Notes.TXT
        // gives txt, and a type the map does not know falls back to text/plain.
        String path = (absolutePath == null) ? mGettedFileName : absolutePath;
        File file = new File(path);
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        String[] fileSplit = file.getName().split("\\.");
        String ext = fileSplit[fileSplit.length - 1].toLowerCase(Locale.US);
        String type = mime.getMimeTypeFromExtension(ext);

        if(type == null){
            type = "text/plain";
        }

        // Creating the intent
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        try{
            // Started for a result so that, when the viewer returns, onActivityResult can offer to
            // upload the edited copy. A toast is shown if no app can handle the file.
            rootFragment.startActivityForResult(intent, REQUEST_CODE_OPEN_FILE);
        }catch(ActivityNotFoundException ex){
            Toast.makeText(rootFragment.getActivity(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show();
        }
        EasyTracker.getTracker().sendEvent(TAG,  "openLocalFile", "open local file ext = " + ext, 0L);

    }

    public void rename(final SftpFileSystemFragment sftpFileSystemFragment, final String path) {
        final EditText editText = new EditText(sftpFileSystemFragment.getActivity());
        // The text after the last separator pre-fills the dialog, with the caret placed at its
        // end.
        String[] splittedPath = path.split(File.separator);

        String lastPath = "";
        if (splittedPath.length != 0) {
            lastPath = splittedPath[splittedPath.length - 1];
        }
        editText.setText(lastPath);
        editText.setSelection(lastPath.length());
        mDialogHelper.showAlertDialog(sftpFileSystemFragment, R.string.sftp_rename_dialog_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptRename(dialog, editText, splittedPath,
                        sftpFileSystemFragment, path);
            }

        }, editText);
    }

    private void acceptRename(DialogInterface dialog, final EditText editText,
            String[] splittedPath, final SftpFileSystemFragment sftpFileSystemFragment,
            final String path) {
        // An empty entry renames to "Untitled"; otherwise the entry is trimmed of surrounding
        // spaces.
        String name = "Untitled";
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            name = editText.getText().toString().trim();
        }
        splittedPath[splittedPath.length - 1] = name;
        StringBuilder newPath = new StringBuilder();
        for (String part : splittedPath) {
            newPath.append(part);
        }
        sftpFileSystemFragment.getSftpManager().rename(path, newPath.toString());
        dialog.dismiss();
        // Shows the pane's loading indicator, when it has one, while the rename runs.
        if (sftpFileSystemFragment.getLoadingFragment() != null) {

            sftpFileSystemFragment.getLoadingFragment().show(sftpFileSystemFragment.getChildFragmentManager());
        }
    }
    /**
     * Formats a byte count with SI (1000) or binary (1024) units. The unit exponent is the floor
     * of log(bytes) / log(unit). For example, 1500 with si gives 1.5 kB and 2048 without it gives
     * 2.0 KiB; anything below the unit stays in B.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Only drops the reference; callers dismiss the dialog themselves first.
     */
    public void removeTransferProgressDialog() {
        mTransferProgressDialog = null;
    }

    public boolean isNeedToUpload() {
        return mNeedToUpload;
    }

    /**
     * Deletes everything inside the temp folder but keeps the folder itself.
     */
    public void clearTempDir() {
        File folder = new File(SA_TEMP_FOLDER_NAME);
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                deleteDirRecoursive(child);
            }
        }
    }

    /**
     * Depth-first, so a directory's children are removed before the directory, which must be empty
     * to be deleted.
     */
    private boolean deleteDirRecoursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteDirRecoursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_OPEN_FILE:
            // Only a return from a download-to-open is handled; the result code is not checked.
            // The flag is cleared first so the upload below writes to the other pane's path, not
            // back into the temp folder.
            if(mOpenAfterGet){
                mOpenAfterGet = false;
                final File file = new File(mGettedFileName);
                mDialogHelper.showAlertDialog(mSourceFileSystemFragment, R.string.sftp_local_temp_file_action, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Upload
                        case DialogInterface.BUTTON_POSITIVE:
                            EasyTracker.getTracker().sendEvent(TAG,  "onActivityResult", "showAlertDialog = upload", 0L);
                            // Setting the flag makes transferToRemoteHost upload from the temp
                            // folder. Running the transfer from the other pane sends the file back
                            // to the source pane's current directory.
                            mNeedToUpload = true;
                            transfer(getAnotherFragment(mSourceFileSystemFragment),
                                    new FileModel(file.getName(), file.getAbsolutePath(), file.length(), file.isDirectory(), 0));
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            EasyTracker.getTracker().sendEvent(TAG,  "onActivityResult", "showAlertDialog = discard", 0L);
                            // Discarding the edited copy empties the temp folder.
                            clearTempDir();
                            break;

                        default:
                            break;
                        }
                    }
                }, null);
            }

            break;

        default:
            break;
        }

    }

    public void editPermission(final SftpFileSystemFragment sftpFileSystemFragment,
            FileModel fileModel) {
        mDialogHelper.showPermissionDialog(sftpFileSystemFragment, fileModel);
    }

    /**
     * Sends the scp command over SSH with " && exit\n" appended, so the shell closes only after
     * the command succeeds. Under the navigation-drawer activity it always opens a new SSH
     * connection to the chosen host. Otherwise it first tries putPath on a pane already connected
     * to that host.
     */
    private void makePut(SftpFileSystemFragment sftpFileSystemFragment, String path) {
        SnippetItem snippent = new SnippetItem(path + " && exit\n", -1);
        if (sftpFileSystemFragment.getActivity() instanceof SshNavigationDrawerActivity) {
            SAFactory.getInstance().getCurrentConnectionManager(
                    sftpFileSystemFragment.getActivity()).connectViaSsh(mDialogHelper.getChosenUri(), snippent);
        } else {
           // This pane's host was chosen. If its putPath fails, the other pane is tried when it
           // has the same host, and a new SSH connection is the fallback.
           if(sftpFileSystemFragment.getCurrentUrl().equals(mDialogHelper.getChosenUri())){
                boolean isSuccess = sftpFileSystemFragment.getSftpManager().putPath(path);
                if (!isSuccess) {
                    if (getAnotherUrl(sftpFileSystemFragment).equals(mDialogHelper.getChosenUri())) {
                        isSuccess = getAnotherFragment(sftpFileSystemFragment).getSftpManager().putPath(path);
                        if (isSuccess) {
                            // Returning here skips the pager switch below.
                            return;
                        }
                    }
                    SAFactory.getInstance().getCurrentConnectionManager(
                            sftpFileSystemFragment.getActivity()).connectViaSsh(mDialogHelper.getChosenUri(), snippent);
                }
            } else {
               if(getAnotherUrl(sftpFileSystemFragment).equals(mDialogHelper.getChosenUri())){
                    boolean isSuccess = getAnotherFragment(sftpFileSystemFragment).getSftpManager().putPath(path);
                    if (!isSuccess) {
                        SAFactory.getInstance().getCurrentConnectionManager(
                                sftpFileSystemFragment.getActivity()).connectViaSsh(getAnotherUrl(sftpFileSystemFragment), snippent);
                    }
               } else {
                    SAFactory.getInstance().getCurrentConnectionManager(
                            sftpFileSystemFragment.getActivity()).connectViaSsh(mDialogHelper.getChosenUri(), snippent);
               }
            }
            // Moves the parent pager to its first page, when there is one, to show the session the
            // command went to.
            if (((SftpFragment) sftpFileSystemFragment.getParentFragment()).getParentFragmentViewPager() != null)
                ((SftpFragment) sftpFileSystemFragment.getParentFragment()).getParentFragmentViewPager().setCurrentItem(0, true);
        }
    }
}
