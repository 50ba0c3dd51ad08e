/*
 * Actions the SFTP header and file list hand to their host: per-file operations take a FileModel,
 * folder, upload and script actions take a path, and sorting takes a SortType.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.sftp.FileModel;
import com.valmenex.terminal.sftp.SortType;

public interface OnSftpItemEventListener {
    public void onEdit(FileModel model);

    public void onCopy(FileModel model);

    public void onRename(FileModel model);

    public void onDelete(FileModel model);

    public void onMkDir(String path);

    public void onPutClick(String pathToFile);

    public void onScriptClick(String scriptPath);

    public void onSort(SortType type);

    void onCopyPaste(FileModel model);
}
