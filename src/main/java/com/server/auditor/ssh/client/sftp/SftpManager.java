/*
 * Runs SFTP commands over an ISftpSessionChannel as background tasks and reports each result to
 * one OnSfptSessionActionListener, while size totals go to a separate OnSftpCalcSizeListener. Each
 * public command builds a new SftpAsyncTask and queues it on the shared pool, passing a request
 * code and its arguments. doInBackground calls the channel for that code, and onProgressUpdate and
 * onPostExecute turn the outcome back into listener callbacks. The manager keeps the current
 * remote path and a back/forward history list with an index, which cd, ls and path tasks update.
 * Batch get, put and rm pause the worker on a shared lock when an item fails, publish an error
 * with a click listener, and resume when a Cancel, Skip, Skip All or Retry button sets a flag and
 * notifies. A session listener must be set before any task finishes, since callbacks use it
 * without a null check.
 */
package com.server.auditor.ssh.client.sftp;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.sftp.FileModel;
import com.valmenex.terminal.sftp.ISftpSessionChannel;
import com.valmenex.terminal.sftp.SortType;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * класс для работы с сервером по протоколу sftp.
 */
public class SftpManager {
    private static final String TAG = "SftpManager";

    /**
     * Request codes travel as params[0] of each task; doInBackground picks the channel operation
     * from it and onPostExecute picks the listener callback.
     */
    private static final int REQUEST_CODE_CD = 0;
    private static final int REQUEST_CODE_CD_WITHOUT_HISTORY = 1;
    private static final int REQUEST_CODE_LS = 2;

    private static final int REQUEST_CODE_GET_PATH = 3;
    private static final int REQUEST_CODE_MK_DIR = 6;
    private static final int REQUEST_CODE_RENAME= 7;

    private static final int REQUEST_CODE_GET_CHOOSEN = 9;
    private static final int REQUEST_CODE_PUT_CHOOSEN = 11;
    private static final int REQUEST_CODE_RM_CHOOSEN = 12;

    private static final int REQUEST_CODE_GET_HOME_PATH = 13;

    private static final int REQUEST_CODE_EDIT_PERMISSION = 14;
    private static final int REQUEST_CODE_CALC_SIZE_RECOURSIVE = 15;

    /**
     * Not a command: doInBackground swaps the task's code to this value when the channel is not
     * ready, so onPostExecute sends onError(66) instead of the requested callback.
     */
    private static final int REQUEST_CODE_ERROR_CHANNEL_NOT_READY = 66;


    /**
     * Required and checked in the constructor; every task reads it from the worker thread.
     */
    private ISftpSessionChannel mChannel;
    /**
     * Optional target for putPath; only the three-argument constructor sets it.
     */
    private TerminalSession mTerminalSession;

    private OnSfptSessionActionListener mOnSfptSessionActionListener;
    /**
     * Replaced on each calculateSizeChoosen call, so a pending size task reports to whichever
     * listener was set last.
     */
    private OnSftpCalcSizeListener mOnSftpCalcSizeListener;

    /**
     * Remote directory the manager believes it is in; set by successful cd tasks, by ls recovery
     * and by getChannelPath, and used as the base directory for rm, rename, changeMode and ls.
     */
    private String mCurrentPath;
    private String mHomePath;

    /**
     * Holds at most ten waiting tasks. While it has room, tasks wait here for the single core
     * thread and run one at a time in order; once ten are waiting, the pool starts extra threads,
     * up to 128, and tasks can then run at the same time.
     */
    private BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(10);

    // We want at least 1 thread to cover any scenario.
    private static final int CORE_POOL_SIZE = 1;
    // We want at most 128 threads to handle any extraneous spikes in load.
    private static final int MAXIMUM_POOL_SIZE = 128;
    /**
     * Remembered by ls(SortType) so the no-argument ls can repeat the last listing; the worker
     * reads it in the LS case.
     */
    private SortType mSortType;
    // Sets the amount of time an idle thread will wait for a task before terminating.
    private static final int KEEP_ALIVE = 1;
    /**
     * Shared by every task of this manager; threads beyond the single core thread exit after one
     * idle second.
     */
    private Executor SERIAL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue);

    /**
     * Visited paths for back/forward navigation, with mIdxHistory pointing at the entry for the
     * current directory. Entries are appended and trimmed by the UI callback of a CD task, seeded
     * by a path or home-path result, and dropped when a listing fails.
     */
    private List<String> mHistroryPaths = new ArrayList<String>();
    private int mIdxHistory = 0;
    private URI mCurrentUri;
    /**
     * Monitor shared by all tasks: batch workers wait on it after an error, and the dialog click
     * listener sets a flag and notifies on it.
     */
    private Object mWaitVariable;

    /**
     * Throws NullPointerException for a null channel; currentUri is stored as given and returned
     * by getSftpSessionUri.
     */
    public SftpManager(ISftpSessionChannel channel, URI currentUri) {
        mWaitVariable = new Object();

        if (channel == null)
            throw new NullPointerException("Sftp Channel cannot be null");

        mChannel = channel;
        mCurrentUri = currentUri;
    }

    public SftpManager(ISftpSessionChannel channel, URI currentUri, TerminalSession terminalSession) {
        this(channel, currentUri);
        mTerminalSession = terminalSession;
    }

    public void setSftpActionListener (OnSfptSessionActionListener channelListner) {
        mOnSfptSessionActionListener = channelListner;
    }

    public URI getSftpSessionUri() {
        return mCurrentUri;
    }

    public boolean putPath(String path) {
        return putPath(path, null);
    }

    /**
     * Writes the path into a terminal session, preferring the explicit argument over the stored
     * session; returns false only when neither exists.
     */
    public boolean putPath(String path, TerminalSession sessionTerminal) {
        boolean result = true;
        if (sessionTerminal != null)
            sessionTerminal.acceptString(path);
        else if (mTerminalSession != null)
            mTerminalSession.acceptString(path);
        else
            result = false;

        return  result;
    }

    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    public ISftpSessionChannel getChannel() {
        return mChannel;
    }

    /**
     * Reads the path synchronously from the channel on the calling thread and caches it in
     * mCurrentPath.
     */
    public String getChannelPath() {
        mCurrentPath = mChannel.getCurrentPath();
        return mCurrentPath;
    }

    /**
     * Reports the cached mCurrentPath without touching the channel, so it is null before any
     * successful cd or getChannelPath.
     */
    public void getRealCurrentPath() {
        Log.i(TAG, "getCurrentPath = " + mCurrentPath);
        mOnSfptSessionActionListener.onGetPathRequestFinished(mCurrentPath);
    }

    /**
     * With no cached home path, asks the channel on the pool and answers in onPostExecute;
     * otherwise answers at once on the calling thread.
     */
    public void getHomePath() {
        if(mHomePath == null) {
            SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
            mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_GET_HOME_PATH);
        } else {
            mOnSfptSessionActionListener.onGetHomePathRequestFinished(mHomePath);
        }
    }

    /**
     * Does nothing until ls(SortType) has been called once.
     */
    public void ls() {
        if(mSortType != null)
            ls(mSortType);
    }

    /**
     * Lists mCurrentPath as the worker reads it when the task runs, not as it was when ls was
     * called.
     */
    public void ls(SortType sortType ) {
        mSortType = sortType;
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_LS);
    }

    /**
     * On success the path is also recorded in history, in the CD branch of onPostExecute.
     */
    public void cd(String path) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_CD, path);
    }

    /**
     * Used by cdForward and cdBackward, which move the index themselves, so the history list stays
     * unchanged.
     */
    private void cdWithoutHistory(String path) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_CD_WITHOUT_HISTORY, path);
    }

    /**
     * Precondition: hasForwardHistory(). The index moves before the task is queued, so it stays on
     * the new entry even if that cd fails, and with no forward entry get throws
     * IndexOutOfBoundsException after the index has moved.
     */
    public void cdForward() {
        mIdxHistory++;
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    /**
     * Precondition: hasBackwardHistory(); the index moves before the cd runs, as in cdForward.
     */
    public void cdBackward() {
        mIdxHistory--;
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    /**
     * Example: three entries at index 1 gives true (1 < 2); at index 2 it gives false.
     */
    public  boolean hasForwardHistory(){
        return mIdxHistory < mHistroryPaths.size()-1;
    }

    /**
     * False at index 0, where a fresh history starts.
     */
    public boolean hasBackwardHistory() {
        return mIdxHistory > 0 &&  mHistroryPaths.size() > 0;
    }

    public void rm(FileModel fileModel) {
        List<FileModel> lstFileModels = new ArrayList<FileModel>();
        lstFileModels.add(fileModel);

        rm(lstFileModels);
    }

    /**
     * The base directory is mCurrentPath as it stands when rm is called; the channel expands the
     * list before anything is deleted.
     */
    public void rm(List<FileModel> lstFileModels) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask(lstFileModels);
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_RM_CHOOSEN, mCurrentPath);
    }

    public void mkDir(String nameNewFolder) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_MK_DIR, nameNewFolder);
    }

    /**
     * The worker renames inside mCurrentPath as read when the task runs.
     */
    public void rename(String oldFileName, String newFileName) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_RENAME, oldFileName, newFileName);
    }

    /**
     * pathSrc is the remote directory and pathDest the local target. The monitor receives the
     * batch total and is polled before each file, so it can stop the batch.
     */
    public void get(String pathSrc, List<FileModel> listRemoteFiles, String pathDest, SftpTransferProgressMonitor sftpProgressMonitor) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask(listRemoteFiles, sftpProgressMonitor);
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_GET_CHOOSEN, pathSrc, pathDest);
    }

    /**
     * pathSrc is the local directory holding the listed files and pathDest the remote target; each
     * item's source becomes pathSrc/name.
     */
    public void put(String pathSrc, List<FileModel> listRemoteFiles, String pathDest, SftpTransferProgressMonitor sftpProgressMonitor) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask(listRemoteFiles, sftpProgressMonitor);
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_PUT_CHOOSEN, pathSrc, pathDest);
    }

    /**
     * The worker passes the int mode to the channel together with mCurrentPath read at run time.
     */
    public void changeMode(String fileName, int permission) {
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask();
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_EDIT_PERMISSION, fileName, permission);
    }

    /**
     * The result arrives as a Long through the given listener, not through the session listener.
     */
    public void calculateSizeChoosen(String currPath, List<FileModel> listFileModels, OnSftpCalcSizeListener onSftpCalcSizeListener) {
        mOnSftpCalcSizeListener = onSftpCalcSizeListener;
        SftpAsyncTask mSftpAsyncTask = new SftpAsyncTask(listFileModels);
        mSftpAsyncTask.executeOnExecutor(SERIAL_EXECUTOR, REQUEST_CODE_CALC_SIZE_RECOURSIVE, currPath);
    }

    /**
     * One instance per command. Its flags and file list belong to that command only, while the
     * lock, the path and the history belong to the manager.
     */
    private class SftpAsyncTask extends SupportAsyncTask <Object, Object, Object> {
        private List<FileModel> mListFileModel;
        private int mRequestCode;
        /**
         * Error text from the last channel call; for ls, get, put and rm items an empty string
         * means success.
         */
        private String mErrorMessage = "";
        private boolean mSkipFlag = false;
        /**
         * Not cleared between items, so after Skip All later errors in the same batch are not
         * shown.
         */
        private boolean mSkipAllFlag = false;
        private boolean mRetryFlag = false;
        private boolean mCancelFlag = false;
        /**
         * Full path of the failing item, sent with the error to the listener.
         */
        private String mPathErrorFileModel = "";
        private SftpTransferProgressMonitor mSftpProgressMonitor;

        public SftpAsyncTask() {
        }

        public SftpAsyncTask(List<FileModel> listRemoteFiles) {
            this();
            mListFileModel = listRemoteFiles;
        }

        public SftpAsyncTask(List<FileModel> listRemoteFiles, SftpTransferProgressMonitor sftpProgressMonitor) {
            this(listRemoteFiles);
            mSftpProgressMonitor = sftpProgressMonitor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * params[0] is the request code and the rest depend on it. cd, get, put, rm and size take
         * a path plus an optional destination, rename takes old and new names, mkdir takes a name,
         * and chmod takes a name and an Integer mode. LS and the path queries take nothing more.
         */
        @Override
        protected Object doInBackground(Object... params) {

            String currPath = "";
            String future = "";
            int permission = 0;

            Object result = null;
            mRequestCode = (Integer) params[0];
            if (mRequestCode == REQUEST_CODE_CD ||
                    mRequestCode == REQUEST_CODE_CD_WITHOUT_HISTORY ||
                    mRequestCode == REQUEST_CODE_GET_CHOOSEN ||
                    mRequestCode == REQUEST_CODE_PUT_CHOOSEN ||
                    mRequestCode == REQUEST_CODE_RM_CHOOSEN ||
                    mRequestCode == REQUEST_CODE_CALC_SIZE_RECOURSIVE) {
                currPath = (String) params[1];
                if (params.length > 2)
                    future = (String) params[2];
            } else if (mRequestCode == REQUEST_CODE_RENAME) {
                currPath = (String) params[1];
                future = (String) params[2];
            } else if (mRequestCode == REQUEST_CODE_MK_DIR) {
                currPath = (String) params[1];
            } else if (mRequestCode == REQUEST_CODE_EDIT_PERMISSION) {
                currPath = (String) params[1];
                permission = (Integer) params[2];
            }

            // Checked after the arguments are parsed, so with a channel that is not ready any
            // request ends in a single onError callback and no channel call is made.
            if (!mChannel.isReady()) {
                mRequestCode = REQUEST_CODE_ERROR_CHANNEL_NOT_READY;
                result = false;
            } else {
                switch (mRequestCode) {
                    case REQUEST_CODE_GET_CHOOSEN: {

                        /// Get size of selected files
                        long totalSize = mChannel.getGetSizeFileModels(currPath, mListFileModel);

                        // The monitor gets the batch total before any file is transferred.
                        mSftpProgressMonitor.totalSize(totalSize);

                        /// on first step prepare list for copy, when we create directory structure
                        mListFileModel = mChannel.prepareListForDeleteAndGet(currPath, mListFileModel);

                        for (FileModel fileModel : mListFileModel)
                            Log.v("Copy to local", fileModel.getFileName());

                        View.OnClickListener clickListener = getErrorDialogClickListner();
                        // Pause/resume loop. For each item the flags are reset and the item is
                        // fetched; on an error the worker publishes the click listener and waits
                        // until a button sets a flag. Retry decrements i, so the same index runs
                        // again after the increment. Skip and Skip All continue, Cancel breaks,
                        // and isContinue can also end the batch before the next item.
                        for (int i = 0; i < mListFileModel.size(); i++) {
                            if (!mSftpProgressMonitor.isContinue())
                                break;

                            resetErrorFalgs();

                            FileModel  item = mListFileModel.get(i);
                            mErrorMessage = mChannel.get(currPath, item.getFileName(), item.isDir(), future, mSftpProgressMonitor);
                            // The check and the wait share one synchronized block, so a click
                            // cannot notify before the worker is waiting; onClick needs the same
                            // lock and only gets it once wait releases it.
                            synchronized(mWaitVariable) {
                                if (!TextUtils.isEmpty(mErrorMessage) && !mSkipAllFlag) {
                                    mPathErrorFileModel = String.format("%s/%s", mChannel.getCurrentPath(), item.getFileName());

                                    publishProgress(clickListener);
                                    try {
                                        // An interrupt is only logged; with no flag set, the loop
                                        // then moves on to the next item.
                                        mWaitVariable.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (mSkipFlag || mSkipAllFlag) {
                                continue;
                            } else if (mRetryFlag) {
                                i--;
                            } else if (mCancelFlag) {
                                break;
                            }
                        }
                        for (FileModel fileModel : mListFileModel)
                            Log.v("Copy file", fileModel.getFileName());

                        // An empty result makes onPostExecute send an empty error with a null
                        // listener, which marks the batch as done.
                        result = "";
                        break;
                    }
                    case REQUEST_CODE_PUT_CHOOSEN: {

                        long totalSize = mChannel.getPutSizeFileModels(currPath, mListFileModel);
                        mSftpProgressMonitor.totalSize(totalSize);

                        /// on first step prepare list for copy, when we create directory structure on server
                        mListFileModel = mChannel.preparePutList(currPath, mListFileModel);
                        View.OnClickListener clickListener = getErrorDialogClickListner();

                        for (FileModel fileModel : mListFileModel)
                            Log.v("Copy from local", fileModel.getFileName());

                        for (int i = 0; i < mListFileModel.size(); i++) {
                            if (!mSftpProgressMonitor.isContinue())
                                break;

                            resetErrorFalgs();

                            FileModel  item = mListFileModel.get(i);
                            // Remote folder for this item. Example: destination /srv and file
                            // dir/sub/a.txt give lastIndexOf 7, so folderCopy is /srv/dir/sub/; a
                            // top-level file a.txt gives idx -1 and /srv/; a directory dir gives
                            // /srv/dir.
                            String folderCopy = future;
                            if(!item.isDir()) {
                                int idx = item.getFileName().lastIndexOf("/");
                                folderCopy = String.format("%s/%s", folderCopy, item.getFileName().substring(0, idx + 1)); //idx + 1 for symbol "/"
                            }
                            else {
                                folderCopy = String.format("%s/%s", folderCopy, item.getFileName());
                            }

                            mErrorMessage = mChannel.put(String.format("%s/%s",currPath , item.getFileName()), item.isDir(), folderCopy, mSftpProgressMonitor);
                            synchronized(mWaitVariable) {
                                if (!TextUtils.isEmpty(mErrorMessage) && !mSkipAllFlag) {
                                    // Unlike get and rm, the reported path uses the local source
                                    // directory rather than the channel's current path.
                                    mPathErrorFileModel = String.format("%s/%s", currPath, item.getFileName());

                                    publishProgress(clickListener);
                                    try {
                                        mWaitVariable.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (mSkipFlag || mSkipAllFlag) {
                                continue;
                            } else if (mRetryFlag) {
                                i--;
                            } else if (mCancelFlag) {
                                break;
                            }
                        }
                        result = "";
                        break;
                    }
                    case REQUEST_CODE_CD: {
                        // The channel returns the resolved path, or an empty string on failure;
                        // history is updated later, in onPostExecute.
                        String path = mChannel.cd(currPath);
                        // a failed cd ("") leaves the current path as it was
                        if (!TextUtils.isEmpty(path))
                            mCurrentPath = path;
                        result = path;
                        break;
                    }
                    // Same as CD, but the history is left alone because cdForward and cdBackward
                    // have already moved the index.
                    case REQUEST_CODE_CD_WITHOUT_HISTORY: {
                        String path = mChannel.cd(currPath);
                        // a failed cd ("") leaves the current path as it was
                        if (!TextUtils.isEmpty(path))
                            mCurrentPath = path;
                        result = path;

                        break;
                    }
                    case REQUEST_CODE_LS: {
                        // The list becomes the result before the channel fills it, so the LS
                        // callback always gets a list along with the error text.
                        ArrayList<FileModel> listFileModels = new ArrayList<FileModel>();
                        result = listFileModels;
                        mErrorMessage = mChannel.ls(mSortType, listFileModels, mCurrentPath);
                        if (!TextUtils.isEmpty(mErrorMessage) && mIdxHistory > 0) {
                            // When listing fails, steps back one history entry, returns the
                            // channel and the current path there and drops the failed entry. If
                            // the index is 0 the history is left as it is.
                            mIdxHistory--;
                            // Example: history [/, /a, /b] at index 2 and listing /b fails. The
                            // index becomes 1, the channel returns to /a and /b is removed,
                            // leaving [/, /a]; the error text is still reported with whatever the
                            // channel put into the list.
                            mCurrentPath = mChannel.cd(mHistroryPaths.get(mIdxHistory));
                            mHistroryPaths.remove(mIdxHistory+1);
                        }
                        break;
                    }
                    case REQUEST_CODE_GET_PATH: {
                        String curPath = mChannel.getCurrentPath();
                        result = curPath;
                        break;
                    }
                    case REQUEST_CODE_GET_HOME_PATH: {
                        String homePath = mChannel.getHomePath();
                        result = homePath;
                        break;
                    }
                    case REQUEST_CODE_MK_DIR: {
                        String message = mChannel.mkDir(currPath);
                        result = message;

                        break;
                    }
                    case REQUEST_CODE_RENAME: {
                        // Renames inside mCurrentPath; the channel's returned string goes to
                        // onRenameRequestFinished.
                        String nameNewFolder = mChannel.rename(mCurrentPath, currPath, future);
                        result = nameNewFolder;
                        break;
                    }
                    case REQUEST_CODE_RM_CHOOSEN: {

                        View.OnClickListener clickListener = getErrorDialogClickListner();

                        // The same expansion as get, walked back to front here. This loop does not
                        // poll a monitor, so only Cancel stops it early.
                        mListFileModel = mChannel.prepareListForDeleteAndGet(currPath, mListFileModel);

                        Collections.reverse(mListFileModel);
                        for(FileModel fileModel : mListFileModel)
                            Log.v("Delete Models", fileModel.getFileName());

                        int sizeFileModel = mListFileModel.size();
                        for (int i = 0; i < sizeFileModel; i++) {
                            resetErrorFalgs();

                            FileModel  item = mListFileModel.get(i);
                            mErrorMessage = mChannel.rm(currPath, item.getFileName(), item.isDir());

                            synchronized(mWaitVariable) {
                                if (!TextUtils.isEmpty(mErrorMessage) && !mSkipAllFlag) {
                                    mPathErrorFileModel = String.format("%s/%s", mChannel.getCurrentPath(), item.getFileName());

                                    publishProgress(clickListener);
                                    try {
                                        mWaitVariable.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (mSkipFlag || mSkipAllFlag) {
                                continue;
                            } else if (mRetryFlag) {
                                i--;
                            } else if (mCancelFlag) {
                                break;
                            }
                        }

                        result = "";
                        break;
                    }

                    case REQUEST_CODE_EDIT_PERMISSION: {
                        String message = mChannel.changeMode(mCurrentPath, currPath, permission);
                        result = message;
                        break;
                    }
                    case REQUEST_CODE_CALC_SIZE_RECOURSIVE: {
                        // Reuses the get-size computation; the long is boxed to Long and unboxed
                        // again by the cast in onPostExecute.
                        long sizeListModels = mChannel.getGetSizeFileModels(currPath, mListFileModel);
                        result = sizeListModels;

                        break;
                    }


                    default:
                        break;
                }
            }

            return result;
        }

        /**
         * Only batch commands publish progress, each time with one click listener. The receiver
         * must route a dialog button click back to that listener, since the worker stays blocked
         * until then.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            View.OnClickListener clickListener = (View.OnClickListener)values[0];
            switch (mRequestCode) {
                case REQUEST_CODE_GET_CHOOSEN: {
                    mOnSfptSessionActionListener.onGetRequestFinished(mErrorMessage, mPathErrorFileModel, clickListener);
                    break;
                }
                case REQUEST_CODE_PUT_CHOOSEN: {
                    mOnSfptSessionActionListener.onPutRequestFinished(mErrorMessage, mPathErrorFileModel, clickListener);
                    break;
                }
                case REQUEST_CODE_RM_CHOOSEN: {
                    mOnSfptSessionActionListener.onRmDirRequestFinished(mErrorMessage, mPathErrorFileModel, clickListener);
                    break;
                }
            }
        }

        /**
         * Batch codes report completion with an empty error and a null click listener; each other
         * code maps to one callback.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            switch (mRequestCode) {
                case REQUEST_CODE_GET_CHOOSEN: {
                    mOnSfptSessionActionListener.onGetRequestFinished("", (String) result, null);
                    break;
                }
                case REQUEST_CODE_PUT_CHOOSEN: {
                    mOnSfptSessionActionListener.onPutRequestFinished("", (String) result, null);
                    break;
                }
                case REQUEST_CODE_RM_CHOOSEN: {
                    mOnSfptSessionActionListener.onRmDirRequestFinished("", (String) result, null);
                    break;
                }
                case REQUEST_CODE_CD: {
                    String path = (String) result;
                    // A failed cd leaves the history as it was.
                    if (!TextUtils.isEmpty(path)) {
                        // Navigating after going back discards the forward entries. Example: [/,
                        // /a, /b] at index 1 and cd to /c: one removal gives [/, /a], then /c is
                        // appended and the index becomes 2.
                        if (mIdxHistory != mHistroryPaths.size() - 1) {
                            int size = mHistroryPaths.size();
                            // Removes size - index - 1 entries from the end; the bound uses the
                            // size saved before the removals.
                            for (int i = mIdxHistory + 1; i < size; i++)
                                mHistroryPaths.remove(mHistroryPaths.size() - 1);
                        }
                        // The index moves to the last entry. A repeated cd to the same path adds
                        // nothing and leaves the index on that entry.
                        if (mHistroryPaths.size() == 0 || !mHistroryPaths.get(mHistroryPaths.size() - 1).equals(path))
                            mHistroryPaths.add(path);
                        mIdxHistory = mHistroryPaths.size() - 1;
                    }

                    // Success is judged only by a non-empty path.
                    mOnSfptSessionActionListener.onCdRequestFinished(!TextUtils.isEmpty((String) result));
                    break;
                }
                case REQUEST_CODE_CD_WITHOUT_HISTORY: {
                    mOnSfptSessionActionListener.onCdRequestFinished(!TextUtils.isEmpty((String) result));
                    break;
                }
                case REQUEST_CODE_LS: {
                    mOnSfptSessionActionListener.onLsRequestFinished((List <FileModel>)result, mErrorMessage);
                    break;
                }
                case REQUEST_CODE_GET_PATH:
                case REQUEST_CODE_GET_HOME_PATH: {
                    String path = (String) result;
                    // Seeds the history with the first known path so later navigation has a back
                    // target; once entries exist, this path is not recorded.
                    if(mHistroryPaths.size() == 0)
                        mHistroryPaths.add(path);

                    if(mRequestCode == REQUEST_CODE_GET_PATH)
                        mOnSfptSessionActionListener.onGetPathRequestFinished(path);
                    else
                        mOnSfptSessionActionListener.onGetHomePathRequestFinished(path);
                    break;
                }
                case REQUEST_CODE_MK_DIR: {
                    mOnSfptSessionActionListener.onMkDirRequestFinished((String) result);
                    break;
                }
                case REQUEST_CODE_RENAME: {
                    mOnSfptSessionActionListener.onRenameRequestFinished((String) result);
                    break;
                }
                case REQUEST_CODE_EDIT_PERMISSION:{
                    mOnSfptSessionActionListener.onChangeModeRequestFinished((String)result);
                    break;
                }
                case REQUEST_CODE_CALC_SIZE_RECOURSIVE: {
                    // Uses the listener stored by the last calculateSizeChoosen call; the cast
                    // relies on doInBackground's long result.
                    mOnSftpCalcSizeListener.onCalculateSizeChoosenFilesFinished((Long)result);
                    break;
                }
                case REQUEST_CODE_ERROR_CHANNEL_NOT_READY: {
                    // Sends the code 66 itself, the only code passed to onError.
                    mOnSfptSessionActionListener.onError(mRequestCode);
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Each batch task builds one listener. Its onClick runs on the UI thread and wakes the
         * worker waiting in doInBackground.
         */
        private View.OnClickListener getErrorDialogClickListner() {
            View.OnClickListener okListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    /// waiting process, user decided what press Skip Cancel Retry, after that process work again
                    /// Lock object "The lock on which I'm waiting, I must own"
                    synchronized (mWaitVariable) {
                        // An unknown view id sets no flag and does not notify, so the worker keeps
                        // waiting.
                        switch (v.getId()) {
                            case R.id.btnCancel:
                                EasyTracker.getTracker().sendEvent("SftpAsyncTask", "getErrorDialogClickListner", "cancel" ,0L);
                                mCancelFlag = true;
                                mWaitVariable.notifyAll();
                                break;
                            case R.id.btnSkip:
                                EasyTracker.getTracker().sendEvent("SftpAsyncTask", "getErrorDialogClickListner", "skip" ,0L);
                                mSkipFlag = true;
                                mWaitVariable.notifyAll();
                                break;
                            case R.id.btnSkipAll:
                                EasyTracker.getTracker().sendEvent("SftpAsyncTask", "getErrorDialogClickListner", "skip_all" ,0L);
                                mSkipAllFlag = true;
                                mWaitVariable.notifyAll();
                                break;
                            case R.id.btnRetry:
                                EasyTracker.getTracker().sendEvent("SftpAsyncTask", "getErrorDialogClickListner", "retry" ,0L);
                                mRetryFlag = true;
                                mWaitVariable.notifyAll();
                                break;
                            default:
                                break;

                        }
                    }
                }
            };

            return okListener;
        }

        /**
         * Called before each item, so a Skip, Retry or Cancel answer applies only to the failure
         * that caused it.
         */
        private void resetErrorFalgs() {
            mSkipFlag = false;
            mRetryFlag = false;
            mCancelFlag = false;
        }
    }
}
