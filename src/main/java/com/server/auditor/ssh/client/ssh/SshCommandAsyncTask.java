/*
 * Fetches a command's output off the UI thread and hands it to the listener on the UI thread.
 * doInBackground returns the exec connection's output, and onPostExecute passes that text to
 * onOutput.
 */
package com.server.auditor.ssh.client.ssh;

import android.os.AsyncTask;

import com.valmenex.terminal.exec.ExecConnection;
import com.valmenex.terminal.exec.OnOutputListener;

import java.io.IOException;

public class SshCommandAsyncTask extends AsyncTask<Boolean, Integer, String> {

    private ExecConnection mExec;
    private OnOutputListener mListener;

    public SshCommandAsyncTask(ExecConnection exec, OnOutputListener listener) {
        mExec = exec;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Boolean... params) {
        String os;
        if (mExec == null) {
            os = "";
        } else {
            // An I/O failure is logged and reported as "Unknown" rather than thrown, so the
            // listener is still called.
            try {
                os = mExec.getOutput();
            } catch (IOException e) {
                e.printStackTrace();
                os = "Unknown";
            }
        }
        return os;
    }

    @Override
    protected void onPostExecute(String os) {
        mListener.onOutput(os);
    }
}
