/*
 * Callbacks reporting the outcome of SFTP requests, one per operation, carrying the affected
 * paths, an optional click listener for the caller's UI, or an error code through onError.
 */
package com.server.auditor.ssh.client.sftp;

import android.view.View;

import com.valmenex.terminal.sftp.FileModel;

import java.util.List;

public interface OnSfptSessionActionListener {

    public void onGetRequestFinished(String url, String localPath, View.OnClickListener listener);

    public void onPutRequestFinished(String url, String localPath, View.OnClickListener listener);

    public void onRmRequestFinished(String path, String localPath);

    public void onRmDirRequestFinished(String path, String localPath, View.OnClickListener listener);

    /**
     * Delivers the listing together with the directory it belongs to.
     */
    public void onLsRequestFinished(List<FileModel> list, String currentPath);

    public void onRenameRequestFinished(String oldName);

    public void onChangeModeRequestFinished(String permission);

    public void onCdRequestFinished(boolean success);

    public void onMkDirRequestFinished(String mNewFolderName);

    public void onGetPathRequestFinished(String currentDir);

    public void onGetHomePathRequestFinished(String homePath);

    public void onError(int errorCode);

}
