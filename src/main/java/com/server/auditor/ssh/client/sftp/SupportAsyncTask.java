package com.server.auditor.ssh.client.sftp;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;

/**
 * android.os.AsyncTask's contract, kept for the old platforms where executeOnExecutor is missing
 * (support-v4's ModernAsyncTask is package-private): onPreExecute runs on the calling thread, the
 * main one; doInBackground runs on the given executor; onProgressUpdate and onPostExecute are posted
 * to the main thread. A task runs once.
 */
public abstract class SupportAsyncTask<Params, Progress, Result> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExecuted = false;

    public SupportAsyncTask() {
    }

    public final SupportAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        // The flag is set before onPreExecute runs, so a second call throws even if the first
        // call's onPreExecute threw.
        if (mExecuted) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        mExecuted = true;
        onPreExecute();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                // This lowers the priority of the executor's own thread, and the thread keeps that
                // priority for later work it runs.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                final Result result = doInBackground(params);
                // Progress and the result go through the same main-thread handler in posting
                // order, so onPostExecute comes after every progress update posted before
                // doInBackground returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * This can be called from any thread. Each call posts one onProgressUpdate with the same
     * values array.
     */
    protected final void publishProgress(final Progress... values) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }
}
