/*
 * Scans the whole external storage tree on a background thread for files that JSch can load as
 * private-key identities, and reports their absolute paths to a listener. startSearch launches an
 * AsyncTask whose doInBackground walks directories recursively through fill, which appends each
 * accepted path to the shared mListPath. onPostExecute then hands that same list to the listener
 * on the UI thread. Set the listener before starting, because the list is delivered only if one is
 * registered when the task finishes.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.AsyncTask;
import android.os.Environment;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SshKeySDSearch {
    /**
     * Never cleared, so a second startSearch appends its paths to those of the first; the listener
     * receives this list itself, not a copy.
     */
    private List<String > mListPath = new ArrayList<String>();
    /**
     * Used only as a parser: addIdentity throws JSchException for files it can't load as a key,
     * and that is how non-keys are filtered out.
     */
    private JSch mJschHandle = new JSch();
    private IOnSdSearchFinished mOnSearchFinishedListener;

    /**
     * Null is rejected with NullPointerException and the existing listener is kept, so once set
     * the listener can't be cleared.
     */
    public void setOnSearchFinishedListener(IOnSdSearchFinished onSdSearchFinished) {
        if (onSdSearchFinished == null) {
            throw new NullPointerException("IOnSDSearchFinished listener is null");
        }
        mOnSearchFinishedListener = onSdSearchFinished;
    }

    public void startSearch() {
        SshKeySmartSearchAsyncTask searchAsyncTask = new SshKeySmartSearchAsyncTask();
        searchAsyncTask.execute();
    }

    public class SshKeySmartSearchAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            File rootSd = Environment.getExternalStorageDirectory().getAbsoluteFile();
            fill(rootSd);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no listener registered, the collected paths are dropped silently.
            if (mOnSearchFinishedListener != null) {
                mOnSearchFinishedListener.onSearchFinished(mListPath);
            }
        }

        private void fill(File directory) {
            // listFiles returns null for unreadable directories or on I/O errors, so those
            // subtrees are skipped.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        String filename = file.getAbsolutePath();
                        // Only files of a typical key size that JSch accepts as an identity are collected
                        if (file.length() > 0x2BC && file.length() <= 0x1004 && file.canRead()) {
                            try {
                                // The path is recorded only when JSch parses the file without
                                // throwing; the empty catch lets the walk continue past failures.
                                mJschHandle.addIdentity(filename);
                                mListPath.add(filename);
                            } catch (JSchException e) {
                            }
                        }
                    } else {
                        // The walk is depth-first, so a subdirectory's keys are added before those
                        // of its later siblings.
                        fill(file);
                    }
                }
            }
        }
    }
}
