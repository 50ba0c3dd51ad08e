/*
 * Shows one remote SFTP directory as a list, with a header adapter and a lower navigation panel,
 * and passes user actions to an SftpManager for session requests and to an SftpActionManager for
 * transfers, edits and file opening. Requests such as cd, ls, rm and mkDir run asynchronously, and
 * their results come back through the OnSfptSessionActionListener installed in setSftpManager,
 * which updates mCurrentPath, the shared list and the panel buttons. Opening a folder is a chain
 * of requests: the click stores the folder name and asks for the real path, the path report issues
 * cd, a successful cd asks for the path again, and that report issues ls. setSftpManager needs the
 * view from onCreateView, because it reads getView() and binds the list adapter built there. A
 * blocking progress dialog is shown while requests run and is dismissed by the result callbacks,
 * and a long press opens a contextual mode for multi-row delete and send.
 */
package com.server.auditor.ssh.client.fragments.sftp;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmenex.terminal.sftp.FileModel;
import com.valmenex.terminal.sftp.SortType;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.FileManagerViewAdapter;
import com.server.auditor.ssh.client.sftp.HeaderSftpAdapter;
import com.server.auditor.ssh.client.sftp.OnSfptSessionActionListener;
import com.server.auditor.ssh.client.sftp.OnSftpItemEventListener;
import com.server.auditor.ssh.client.sftp.SftpManager;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ActionMode callback and list click listener, so one set of flags
 * (isActionModeCreated, isFirstSelected) decides whether a tap navigates or changes the selection.
 */
public class SftpFileSystemFragment extends SherlockFragment implements ActionMode.Callback, AdapterView.OnItemClickListener
        , AdapterView.OnItemLongClickListener {
    /**
     * Used both as the log tag and as the analytics event category.
     */
    private static final String TAG = "SftpFileSystemFragment";

    private FileManagerViewAdapter mFileListAdapter;
    private ListView mListView;

    /**
     * Backing list handed to mFileListAdapter at creation; setList changes its contents in place,
     * so the adapter keeps seeing the same list object.
     */
    private List<FileModel> mList = new ArrayList<FileModel>();
    /**
     * Name of the folder clicked last, waiting for the next path report to be turned into a cd;
     * null when no folder open is pending.
     */
    private String mSelectedPath;
    /**
     * Starts empty, which keeps the home and root buttons disabled in updateLowPanelViewParams
     * until the server reports a path.
     */
    private String mCurrentPath = "";
    /**
     * Filled by onGetHomePathRequestFinished; null until then, so the home button has no target
     * before that report.
     */
    private String mHomePath;
    /**
     * Passed to every ls; replaced by updateSortType when the view is created and by setSortType.
     */
    private SortType mSortType = SortType.Abc_show;

    /**
     * True between onCreateActionMode and onDestroyActionMode; while set, a tap toggles selection
     * instead of opening the row.
     */
    private boolean isActionModeCreated = false;
    /**
     * Set only by the long press that starts the contextual mode, so that press never finishes the
     * mode it just started.
     */
    private boolean isFirstSelected;

    private IcsAdapterView.OnItemSelectedListener mSelectListener;
    private HeaderSftpAdapter mHeaderSftpAdapter;
    private ActionMode mActionMode;
    private SftpManager mSftpManager;
    private SftpActionManager mSftpActionManager;
    /**
     * One reusable blocker dialog, shown when a request starts and dismissed by the callback that
     * reports its result.
     */
    private SftpCustomProgressDialogFragment mBlockerLoadingFragment = new SftpCustomProgressDialogFragment();
    private ImageButton mBackLowButton;
    private ImageButton mForwardLowButton;
    private ImageButton mHomeLowButton;
    private ImageButton mRootLowButton;
    private ImageView mRefreshLowButton;

    /**
     * Set after a successful cd and consumed by setList, so the first non-empty listing of the new
     * folder scrolls to the top.
     */
    private boolean mGoToTop = false;
    /**
     * Folder whose listing failed, compared against the next path report to stop a failing listing
     * from being retried.
     */
    private String mLsFailedPath = null;
    /**
     * Files chosen with the send action, kept until onGetRequestFinished either re-sends them or
     * clears them.
     */
    private List<FileModel> mTempFileModel = new ArrayList<FileModel>();
    /**
     * Connection-progress dialog, separate from the request blocker; see showProgerssDialog and
     * cancelProgressDialog.
     */
    private SftpCustomProgressDialogFragment mCanselableConnectionDialog = new SftpCustomProgressDialogFragment();
    private SftpDialogHelper mDialogHelper = new SftpDialogHelper();

    /**
     * The listener is only handed over when setSftpManager first creates mHeaderSftpAdapter, so it
     * has to be set before that call to take effect.
     */
    public void setSelectListener(IcsAdapterView.OnItemSelectedListener selectListener) {
        mSelectListener = selectListener;
    }

    /**
     * A null argument leaves the list empty; the scroll to the top is done only for a non-empty
     * list, so an empty result keeps mGoToTop pending for the next listing.
     */
    public void setList(List<FileModel> filesInDir) {
        mList.clear();
        if (filesInDir != null) {
            mList.addAll(filesInDir);
        }

        if (mFileListAdapter != null) {
            mFileListAdapter.notifyDataSetChanged();
        }
        if (!mList.isEmpty() && mGoToTop) {
            mListView.setSelection(0);
            mGoToTop = false;
        }
    }

    /**
     * Closes any open quick action menu of the list before the fragment stops.
     */
    @Override
    public void onStop() {
        if (mFileListAdapter != null) {
            mFileListAdapter.dismissQuickActionMenu();
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.sftp_file_system_fragment, container, false);

        // The list and its adapter must exist before setSftpManager, which binds the manager to
        // mFileListAdapter and links the header to it.
        initListView(rootView);

        initLowPanel(rootView);
        
        updateSortType();

        return rootView;
    }

    /**
     * Reads the "show_hidden_settings" preference, defaulting to true: true gives Abc_show and
     * false gives Abc_hide.
     */
    private void updateSortType() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_hidden_settings", true)) {
            mSortType = SortType.Abc_show;
        } else {
            mSortType = SortType.Abc_hide;
        }
    }

    private void initLowPanel(View rootView) {
        mBackLowButton = (ImageButton) rootView.findViewById(R.id.sftp_back_button);
        mForwardLowButton = (ImageButton) rootView.findViewById(R.id.sftp_forward_button);
        mHomeLowButton = (ImageButton) rootView.findViewById(R.id.sftp_home_button);
        mRootLowButton = (ImageButton) rootView.findViewById(R.id.sftp_root_button);
        mRefreshLowButton = (ImageView) rootView.findViewById(R.id.sftp_refresh_imageView);

        // One listener serves all five panel buttons and branches on the view id.
        View.OnClickListener onLowPanelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent(TAG, "onLowPanelButtonClick", getActivity().getResources().getResourceName(v.getId()), 0L);
                // The tapped button stays disabled until updateLowPanelViewParams runs after the
                // next successful listing, which blocks repeated taps while a request is in
                // flight.
                v.setEnabled(false);
                switch (v.getId()) {
                    case R.id.sftp_back_button:
                        // Back and forward only act when the manager reports history in that
                        // direction.
                        if (mSftpManager.hasBackwardHistory())
                            mSftpManager.cdBackward();
                        break;
                    case R.id.sftp_forward_button:
                        if (mSftpManager.hasForwardHistory())
                            mSftpManager.cdForward();
                        break;
                    case R.id.sftp_home_button:
                        // Goes to the path stored by onGetHomePathRequestFinished.
                        mSftpManager.cd(mHomePath);
                        break;
                    case R.id.sftp_root_button:
                        // On Android File.separator is "/", so this changes to the filesystem
                        // root.
                        mSftpManager.cd(File.separator);
                        break;
                    case R.id.sftp_refresh_imageView:
                        // Refresh relists the current folder with the current sort type and issues
                        // no cd.
                        startRefreshBtnAnimation();
                        mSftpManager.ls(mSortType);
                        break;
                }
            }
        };

        // Every panel button starts disabled and is first enabled by updateLowPanelViewParams
        // after a listing succeeds.
        mBackLowButton.setEnabled(false);
        mForwardLowButton.setEnabled(false);
        mHomeLowButton.setEnabled(false);
        mRootLowButton.setEnabled(false);
        mRefreshLowButton.setEnabled(false);

        mBackLowButton.setOnClickListener(onLowPanelClickListener);
        mForwardLowButton.setOnClickListener(onLowPanelClickListener);
        mHomeLowButton.setOnClickListener(onLowPanelClickListener);
        mRootLowButton.setOnClickListener(onLowPanelClickListener);
        mRefreshLowButton.setOnClickListener(onLowPanelClickListener);
    }

    private void initListView(View rootView) {
        mFileListAdapter = new FileManagerViewAdapter(getActivity(), mList, createItemEventListener());

        mListView = (ListView) rootView.findViewById(R.id.sftp_listView);

        mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
        mListView.setAdapter(mFileListAdapter);
        // Multiple-choice mode lets the contextual mode keep several rows checked; the action
        // handlers read the checked ids back and use them as adapter positions.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    /**
     * Builds the row and header event handler; the list adapter and the header adapter each get
     * their own instance, and both act on this fragment's state.
     */
    private OnSftpItemEventListener createItemEventListener() {

        OnSftpItemEventListener listener = new OnSftpItemEventListener() {

            @Override
            public void onScriptClick(String path) {
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onScriptClick", 0L);
                // The row name is joined to the current folder and spaces are escaped, e.g.
                // "/home/u" and "my file" give "/home/u/my\ file", which prefills the script
                // dialog.
                showScriptDialog(convertPath(mCurrentPath.concat(File.separator).concat(path)));
            }

            @Override
            public void onPutClick(String path) {
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onPutClick", 0L);
                String s = convertPath(mCurrentPath.concat(File.separator).concat(path));
                // Same joined and escaped path as the script action, but sent at once without a
                // dialog.
                makePut(s);
            }

            @Override
            public void onDelete(final FileModel fileModel) {
                // Deletion waits for confirmation; the blocker shown after rm is closed by
                // checkResultAndRefres on an error, or by the listing that follows success.
                mDialogHelper.showAlertDialog(SftpFileSystemFragment.this,
                        R.string.sftp_delete_dialog_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onDelete", 0L);
                                mSftpManager.rm(fileModel);
                                if (mBlockerLoadingFragment != null)
                                    mBlockerLoadingFragment.show(getChildFragmentManager());
                            }
                        }, null);
            }

            @Override
            public void onCopy(FileModel file) {
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onCopy", 0L);
                mSftpActionManager.transfer(SftpFileSystemFragment.this, file);
            }

            @Override
            public void onEdit(FileModel fileModel) {
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onEdit", 0L);
                mSftpActionManager.editPermission(SftpFileSystemFragment.this, fileModel);
            }

            @SuppressLint("NewApi")
            @Override
            public void onCopyPaste(FileModel fileModel) {
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onCopyPaste", 0L);
                // Before Honeycomb the text-only android.text.ClipboardManager is used; later
                // versions use ClipData. Both copy the current folder joined with the file name,
                // without escaping spaces.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(new StringBuilder(mCurrentPath).append(File.separator).append(fileModel.getFileName()).toString());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", new StringBuilder(mCurrentPath).append(File.separator).append(fileModel.getFileName()).toString());
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSort(SortType sortType) {
                // Checked rows and the contextual mode are cleared before relisting, so no
                // selection carries over into the re-sorted list.
                mListView.clearChoices();
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onSort", 0L);
                setSortType(sortType);
            }

            @Override
            public void onMkDir(final String path) {
                // The same EditText is shown inside the dialog and read back in createFolder when
                // it is confirmed.
                final EditText editText = new EditText(getActivity());
                mDialogHelper.showAlertDialog(SftpFileSystemFragment.this, R.string.sftp_new_folder_dialog_tile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onMkDir", 0L);
                                createFolder(editText, path);
                            }
                        }, editText);
            }

            // Empty input falls back to the default folder name string; the name is joined to the
            // given path, e.g. "/tmp" and "logs" give "/tmp/logs", and the blocker stays up until
            // onMkDirRequestFinished runs.
            private void createFolder(EditText editText, String path) {
                String name = getString(R.string.sftp_default_folder_name);
                if (!TextUtils.isEmpty(editText.getText().toString()))
                    name = editText.getText().toString();
                mSftpManager.mkDir(path.concat(File.separator).concat(name));
                if (mBlockerLoadingFragment != null)
                    mBlockerLoadingFragment.show(getChildFragmentManager());
            }

            @Override
            public void onRename(FileModel fileModel) {
                EasyTracker.getTracker().sendEvent(TAG, "OnSftpItemEventListener", "onRename", 0L);
                // Only the file name is passed for the rename, not the full path.
                mSftpActionManager.rename(SftpFileSystemFragment.this, fileModel.getFileName());
            }

        };
        return listener;
    }

    /**
     * Puts a backslash before every space, e.g. "a b c" becomes "a\ b\ c"; other characters are
     * left as they are.
     */
    private String convertPath(String path) {
        return path.replace(" ", "\\ ");
    }

    /**
     * When the host is an SshTerminalActivity whose current URI equals this SFTP session's URI,
     * the text goes into that activity's terminal session; otherwise putPath(path) is used. Either
     * way the parent SftpFragment's pager, when present, moves to page 0 with a smooth scroll.
     */
    private void makePut(String path) {
        if (getActivity() instanceof SshTerminalActivity) {
            SshTerminalActivity activity = ((SshTerminalActivity) getActivity());
            if (activity != null && activity.getCurrentUri().equals(getCurrentUrl())) {
                if (!mSftpManager.putPath(path, ((SshTerminalActivity) getActivity()).getTerminalSession())) {
                    Log.e(TAG, "Can`t put string");
                }
                if (((SftpFragment) getParentFragment()).getParentFragmentViewPager() != null)
                    ((SftpFragment) getParentFragment()).getParentFragmentViewPager().setCurrentItem(0, true);

                return;
            }
        }
        if (!mSftpManager.putPath(path)) {
            Log.e(TAG, "Can't put string");
        }
        if (((SftpFragment) getParentFragment()).getParentFragmentViewPager() != null)
            ((SftpFragment) getParentFragment()).getParentFragmentViewPager().setCurrentItem(0, true);
    }

    public void startRefreshBtnAnimation() {
        // A repeat count of zero runs the rotation once; stopRefreshBtnAnimation can cancel it
        // early.
        RotateAnimation refreshAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.sync_animation);
        refreshAnimation.setRepeatCount(0);
        mRefreshLowButton.setAnimation(refreshAnimation);
        mRefreshLowButton.startAnimation(refreshAnimation);
    }

    public void stopRefreshBtnAnimation() {
        // Only cancels when an animation is still attached to the refresh view.
        Animation animation = mRefreshLowButton.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * Installs the result listener, then creates the header adapter or rebinds the existing one,
     * binds the list adapter, starts the load chain with getHomePath and swaps the connection
     * dialog for the blocker. A later call with another manager only rebinds the existing header.
     */
    public void setSftpManager(SftpManager sftpManager) {
        this.mSftpManager = sftpManager;

        mSftpManager.setSftpActionListener(new OnSfptSessionActionListener() {
            // Shared by the rm, mkdir, rename and chmod results: a non-empty error shows a toast
            // and closes the blocker, while an empty or null one relists, and that listing closes
            // the blocker.
            private void checkResultAndRefres(String errorMessage) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    if (mBlockerLoadingFragment.isVisible())
                        mBlockerLoadingFragment.dismiss(getChildFragmentManager());
                } else {
                    mSftpManager.ls(mSortType);
                }
            }

            @Override
            public void onLsRequestFinished(List<FileModel> filesInDir, String errorMessage) {
                // On a failed listing the pending folder is dropped and the real path is asked for
                // again, which leads back to a listing of wherever the session actually is; when
                // the reported path is the one that failed, the blocker is closed instead of
                // listing. No scroll to the top is kept pending.
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    mSelectedPath = null;
                    mLsFailedPath = mCurrentPath;
                    mSftpManager.getRealCurrentPath();
                    mGoToTop = false;
                } else {
                    // On success the list is filled, the blocker closed and the panel buttons
                    // recomputed against the new path.
                    setList(filesInDir);
                    if (mBlockerLoadingFragment != null && mBlockerLoadingFragment.isVisible())
                        mBlockerLoadingFragment.dismiss(getChildFragmentManager());
                    updateLowPanelViewParams();
                }
            }

            @Override
            public void onGetPathRequestFinished(String path) {
                // Worked before the field is cleared: if listing "/root" failed and the server
                // still reports "/root", this is true and the blocker is closed, since relisting
                // would only fail the same way again.
                boolean isFailedPath = mLsFailedPath != null && mLsFailedPath.equals(path);
                mLsFailedPath = null;
                // A null report keeps the previous path and header text.
                if (path != null) {
                    mCurrentPath = path;
                    mHeaderSftpAdapter.setPath(path);
                }

                if (mSelectedPath != null) {
                    // Second leg of opening a folder: the clicked name stored by onItemClick is
                    // joined to the current path, updated above from the reported server path
                    // when there is one, e.g. "/home/u" and "logs" give
                    // "/home/u/logs". It is cleared so the next path report lists instead of
                    // changing directory again.
                    mSftpManager.cd(mCurrentPath.concat(File.separator).concat(mSelectedPath));
                    mSelectedPath = null;
                } else if (isFailedPath) {
                    if (mBlockerLoadingFragment != null && mBlockerLoadingFragment.isVisible())
                        mBlockerLoadingFragment.dismiss(getChildFragmentManager());
                } else {
                    // With no pending folder, any other path report ends in a listing. The blocker
                    // shown here is dismissed by onLsRequestFinished on success, or by
                    // checkResultAndRefres on an error.
                    mSftpManager.ls(mSortType);

                    if (mBlockerLoadingFragment != null)
                        mBlockerLoadingFragment.show(getChildFragmentManager());
                }
            }

            @Override
            public void onCdRequestFinished(boolean success) {
                // After a successful cd the real path is asked for, and the listing that follows
                // that report scrolls to the top; a failed cd issues no further request.
                if (success) {
                    mSftpManager.getRealCurrentPath();
                    mGoToTop = true;
                }
            }

            @Override
            public void onRmRequestFinished(String errorMessage, String path) {
                checkResultAndRefres(errorMessage);
            }

            @Override
            public void onRmDirRequestFinished(String errorMessage, String path, View.OnClickListener onClickListener) {
                if (TextUtils.isEmpty(path)) {
                    checkResultAndRefres(path);
                } else {
                    // With a non-empty path, the remove-type error dialog is shown with the path,
                    // message and click listener supplied by the manager.
                    mDialogHelper.showTransferErrorAlertDialog(getActivity(), onClickListener, path, errorMessage, SftpDialogHelper.TypeDialogError.remove);
                }
            }

            @Override
            public void onMkDirRequestFinished(String errorMessage) {
                checkResultAndRefres(errorMessage);
            }

            @Override
            public void onRenameRequestFinished(String errorMessage) {
                checkResultAndRefres(errorMessage);
            }

            @Override
            public void onChangeModeRequestFinished(String errorMessage) {
                checkResultAndRefres(errorMessage);
            }

            @Override
            public void onGetHomePathRequestFinished(String homePath) {
                // First leg of the load chain started in setSftpManager: the home path is stored
                // and the channel path and real path are asked for; the path report then leads to
                // a listing.
                mHomePath = homePath;
                mSftpManager.getChannelPath();
                mSftpManager.getRealCurrentPath();

            }

            @Override
            public void onGetRequestFinished(String errorMessage, String path, View.OnClickListener onClickListener) {
                // A non-empty path marks a failed download and shows the transfer error dialog;
                // otherwise the transfer is finished and the progress dialog is closed.
                if (!TextUtils.isEmpty(path)) {
                    mDialogHelper.showTransferErrorAlertDialog(getActivity(), onClickListener, path, errorMessage, SftpDialogHelper.TypeDialogError.transfer);
                } else {
                    //reset transfer manager
                    if (mSftpActionManager.getTransferProgressDialog() != null && mSftpActionManager.getTransferProgressDialog().isShowing()) {
                        mSftpActionManager.getTransferProgressDialog().dismiss();
                        mSftpActionManager.removeTransferProgressDialog();
                    }

                    // When an upload still has to follow, the files kept by the send action are
                    // transferred again; otherwise that list is emptied.
                    if(mSftpActionManager.isNeedToUpload()){
                        mSftpActionManager.transfer(SftpFileSystemFragment.this, mTempFileModel);
                    }else{
                        mTempFileModel.clear();
                    }
                    //send data from current fragment to another
                    mSftpActionManager.refreshAnotherFragment(SftpFileSystemFragment.this);
                }
            }

            @Override
            public void onPutRequestFinished(String errorMessage, String path, View.OnClickListener onClickListener) {
                // Unlike the download result, success here is decided by the error message, not by
                // the path.
                if (!TextUtils.isEmpty(errorMessage)) {
                    //show error message
                    mDialogHelper.showTransferErrorAlertDialog(getActivity(), onClickListener, path, errorMessage, SftpDialogHelper.TypeDialogError.transfer);
                } else {
                    //reset transfer manager
                    if (mSftpActionManager.getTransferProgressDialog() != null) {
                        // Here the dialog is dismissed whenever it exists, without checking that
                        // it is showing.
                        mSftpActionManager.getTransferProgressDialog().dismiss();
                        mSftpActionManager.removeTransferProgressDialog();
                    }
                    // The kept send list and the action manager's temporary directory are cleared
                    // once the upload succeeds.
                    mTempFileModel.clear();
                    mSftpActionManager.clearTempDir();
                    //send data from current fragment to another
                    mSftpActionManager.refreshFragment(SftpFileSystemFragment.this);
                }
            }

            @Override
            public void onError(int requestCode) {
                // On any request error the parent SftpFragment resets this fragment for its
                // current session URI.
                Log.e(TAG, "Channel is not ready");
                ((SftpFragment) getParentFragment()).resetFragment(SftpFileSystemFragment.this, getCurrentUrl(), 0L);
            }
        });


        // The header is built once, inside the grandparent of the header menu button; it shares
        // this fragment's event handler and select listener and is linked to the list adapter.
        if (mHeaderSftpAdapter == null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.buttonActionMenuHeader);
            mHeaderSftpAdapter = new HeaderSftpAdapter(getActivity(), (ViewGroup) imageView.getParent().getParent(),
                    createItemEventListener(), mSelectListener, mSftpManager);
            mHeaderSftpAdapter.setDependetListAdapter(mFileListAdapter);
        } else {
            mHeaderSftpAdapter.setSftpManager(mSftpManager);
        }

        mFileListAdapter.setSftpManager(mSftpManager);

        // Starts the chain home path, then channel and real path, then ls, which ends in the first
        // listing.
        mSftpManager.getHomePath();

        // The connection dialog is replaced by the blocker, which stays up until the first listing
        // result arrives.
        cancelProgressDialog();
        if (mBlockerLoadingFragment != null)
            mBlockerLoadingFragment.show(getChildFragmentManager());
    }

    /**
     * Worked cases: "/" disables root, a path equal to mHomePath disables home, and an empty path
     * disables both. Refresh is always enabled here, while back and forward follow the manager's
     * history.
     */
    private void updateLowPanelViewParams() {
        if (!TextUtils.isEmpty(mCurrentPath)) {
            mRootLowButton.setEnabled(!mCurrentPath.equals(File.separator));
            mHomeLowButton.setEnabled(!mCurrentPath.equals(mHomePath));
        } else {
            mRootLowButton.setEnabled(false);
            mHomeLowButton.setEnabled(false);
        }

        mRefreshLowButton.setEnabled(true);

        mBackLowButton.setEnabled(mSftpManager.hasBackwardHistory());
        mForwardLowButton.setEnabled(mSftpManager.hasForwardHistory());

    }

    /**
     * Only row 0 named ".." counts as the parent link, and it is never left checked.
     */
    private boolean checkOnUpitem(int position) {
        return position == 0 && ((FileModel) mFileListAdapter.getItem(position)).getFileName().equals("..");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Multiple-choice mode checks a row on tap, so the ".." row is unchecked straight away.
        if (checkOnUpitem(position)) {
            mListView.setItemChecked(position, false);
        }

        // In the contextual mode the list has already toggled the tapped row; no checked rows left
        // ends the mode, otherwise the title and menu are refreshed.
        if (isActionModeCreated) {

            isFirstSelected = false;
            int size = mListView.getCheckedItemIds().length;
            if (size == 0) {
                mActionMode.finish();
            } else {
                mActionMode.invalidate();
            }
        } else {

            FileModel clickedModel = (FileModel) mFileListAdapter.getItem(position);

            // A folder is not opened here: its name is stored and the real path is asked for, and
            // onGetPathRequestFinished issues the cd. A file is handed to the action manager
            // instead.
            if (clickedModel.isDir()) {
                mSelectedPath = clickedModel.getFileName();
                mSftpManager.getRealCurrentPath();
            } else {
                mSftpActionManager.openFile(SftpFileSystemFragment.this, clickedModel);
            }

            mHeaderSftpAdapter.swithToViewHeader();
            // Clears the check the tap just set, since outside the contextual mode taps only
            // navigate.
            mListView.clearChoices();
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The first long press starts the contextual mode, except on the ".." row, where the press
        // is consumed and nothing happens.
        if (!isActionModeCreated) {
            if (checkOnUpitem(position)) {
                return true;
            }

            isFirstSelected = true;
            mActionMode = getSherlockActivity().startActionMode(this);
        }

        boolean isHere = mListView.isItemChecked(position);
        // The long press toggles the row's check state itself, since the list only toggles on
        // plain taps.
        mListView.setItemChecked(position, !isHere);

        if (checkOnUpitem(position)) {
            mListView.setItemChecked(position, false);
        }

        int size = mListView.getCheckedItemIds().length;
        // The starting press keeps the mode even with nothing checked; on a later press,
        // unchecking the last checked row gives size 0 and ends the mode.
        if (size == 0 && !isFirstSelected) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
            isFirstSelected = false;
        }

        mHeaderSftpAdapter.swithToViewHeader();

        // Returning true consumes the long press, so onItemClick does not also run for it.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // While selecting, the per-row quick action menus are closed and disabled, and
        // onDestroyActionMode turns them back on.
        isActionModeCreated = true;
        mFileListAdapter.dismissQuickActionMenu();
        mFileListAdapter.disableQuickActionMenu();
        mFileListAdapter.notifyDataSetChanged();

        mode.getMenuInflater().inflate(R.menu.sftp_contextual_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int size = mListView.getCheckedItemIds().length;

        // The title shows the checked count, the single-item group is visible only for exactly one
        // checked row, and the permission item is always hidden in this mode.
        mode.setTitle(String.format(getString(R.string.d_selected), size));

        menu.setGroupVisible(R.id.menu_group_individual, size == 1);
        menu.findItem(R.id.permission).setVisible(false);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        EasyTracker.getTracker().sendEvent(TAG, "onActionItemClicked", item.getTitle().toString(), 0L);
        switch (item.getItemId()) {
            case R.id.delete:
                // The ids are copied before the dialog opens, because mode.finish below clears the
                // list's choices before the user confirms.
                final long[] checkedIdsForRemove = mListView.getCheckedItemIds();
                mDialogHelper.showAlertDialog(this, R.string.sftp_delete_dialog_message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mBlockerLoadingFragment != null)
                                    mBlockerLoadingFragment.show(getChildFragmentManager());
                                List<FileModel> fileModels = new ArrayList<FileModel>();
                                for (long id : checkedIdsForRemove) {
                                    // Each checked id is cast to int and used as an adapter
                                    // position.
                                    fileModels.add((FileModel) mFileListAdapter.getItem((int) id));
                                }
                                mSftpManager.rm(fileModels);
                            }
                        }, null);
                break;
            case R.id.permission:
                final long[] checkedIds = mListView.getCheckedItemIds();
                if (checkedIds != null && checkedIds.length != 1)
                    return true;
                FileModel fileModel = (FileModel) mFileListAdapter.getItem((int) checkedIds[0]);
                mSftpActionManager.editPermission(this, fileModel);
                break;
            case R.id.send:
                final long[] checkedIdsForCopy = mListView.getCheckedItemIds();
                List<FileModel> fileModels = new ArrayList<FileModel>();
                for (long id : checkedIdsForCopy) {
                    fileModels.add((FileModel) mFileListAdapter.getItem((int) id));
                }
                // The chosen files are also kept in mTempFileModel, so onGetRequestFinished can
                // transfer them again when an upload must follow.
                mTempFileModel.clear();
                mTempFileModel.addAll(fileModels);
                mSftpActionManager.transfer(this, fileModels);
                break;
            default:
                // Unknown items return false and leave the mode open; every handled item ends the
                // mode below.
                return false;
        }

        mode.finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Open popups of the list and the header are closed before the configuration change is
        // applied.
        if (mFileListAdapter != null) {
            mFileListAdapter.dismissQuickActionMenu();
        }

        if (mHeaderSftpAdapter != null) {
            mHeaderSftpAdapter.dismissActionMenu();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the flag and all checks, then turns the quick action menus back on and redraws
        // the rows.
        isActionModeCreated = false;
        mListView.clearChoices();

        mFileListAdapter.enableQuickActionMenu();
        mFileListAdapter.notifyDataSetChanged();
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }

    public URI getCurrentUrl() {
        // Null until setSftpManager has run.
        return mSftpManager != null ? mSftpManager.getSftpSessionUri() : null;
    }

    public synchronized SftpManager getSftpManager() {
        return mSftpManager;
    }

    public void setSftpTransferManager(SftpActionManager sftpTransferManager) {
        this.mSftpActionManager = sftpTransferManager;
    }

    public SftpCustomProgressDialogFragment getLoadingFragment() {
        return mBlockerLoadingFragment;
    }

    /**
     * The dialog is prefilled with the escaped path; confirming puts the edited text as typed
     * through makePut, and cancelling hides the keyboard first.
     */
    private void showScriptDialog(String path) {
        final EditText editText = new EditText(getActivity());
        editText.setText(path);
        mDialogHelper.showAlertDialog(this, R.string.script,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String script = editText.getText().toString();
                                EasyTracker.getTracker().sendEvent(TAG, "onScriptClick", "PUT script = " + script, 0L);
                                makePut(script);
                                dialog.cancel();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                dialog.dismiss();
                                break;
                        }
                    }
                }, editText);
    }

    public void showProgerssDialog(URI currentTerminalUrl, SftpCustomProgressDialogFragment.OnCancelConnectingListener onCancelConnectingListener, boolean isCancelable) {
        cancelProgressDialog();
        Bundle args = new Bundle();
        args.putBoolean("Cancelable", isCancelable);
        args.putString("Uri", currentTerminalUrl.getAuthority());
        mCanselableConnectionDialog.setArguments(args);
        if (mHeaderSftpAdapter != null)
            mHeaderSftpAdapter.setPath("");
        mCanselableConnectionDialog.show(getChildFragmentManager());
        mCanselableConnectionDialog.setOnCancelConnectingListener(onCancelConnectingListener);
    }

    public void cancelProgressDialog() {
        if (mCanselableConnectionDialog != null)
            mCanselableConnectionDialog.dismiss(getChildFragmentManager());
    }

    public void setSelection(int spinnerPosition) {
        // Ignored until setSftpManager has created the header adapter.
        if (mHeaderSftpAdapter != null)
            mHeaderSftpAdapter.setSpinnerPosition(spinnerPosition);
    }


    /**
     * Stores the new order and relists at once, so a manager must already be set.
     */
    public void setSortType(SortType sortType) {
        this.mSortType = sortType;
        mSftpManager.ls(mSortType);
    }

    public SortType getSortType() {
        return mSortType;
    }
}
