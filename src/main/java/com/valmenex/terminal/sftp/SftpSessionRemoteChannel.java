/*
 * Carries out the same file browser operations on a remote host over an SFTP channel opened on the
 * SSH session that JSshClient supplies. prepare opens the channel once a session exists, and
 * connect connects the session and then that channel, so every operation depends on that order.
 * Most operations join an absolute directory and a name with a slash, catch SftpException and
 * return its message, or an empty string on success. A folder passed to get only creates a local
 * directory, and prepareListForDeleteAndGet expands folders so their files can be handled one by
 * one.
 */
package com.valmenex.terminal.sftp;

import android.text.TextUtils;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.ssh.IConcurrentUserInfo;
import com.valmenex.terminal.ssh.JSshClient;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SftpSessionRemoteChannel extends JSshClient implements ISftpSessionChannel {

    private static final String SFTP_CHANNEL_NAME = "sftp";

    /**
     * Stays null until prepare runs with a session, and remains null if opening the channel fails.
     */
    public ChannelSftp mSftpChannel;

    public SftpSessionRemoteChannel(IConcurrentUserInfo userInfo, String host, int port, String user, String password,
                                    int aliveInterval, int aliveCount, int timeout) throws JSchException {
        super(userInfo, host, port, user, password, aliveInterval, aliveCount, timeout);
    }

    public SftpSessionRemoteChannel(IConcurrentUserInfo userInfo, String name, int port, String user, String publicKey,
                                    String passphrase, String privateKey, int aliveInterval, int aliveCount, int timeout) throws JSchException {
        super(userInfo, name, port, user, publicKey, passphrase, privateKey, aliveInterval, aliveCount, timeout);
    }

    public SftpSessionRemoteChannel(IConcurrentUserInfo userInfo, String host, int port, String user, String password,
                                    String key, String passphrase, String privateKey,
                                    boolean keyMode, int aliveInterval, int aliveCount, int timeout) throws JSchException {
        super(userInfo, host, port, user, password, key, passphrase, privateKey, keyMode, aliveInterval, aliveCount, timeout);

    }

    /**
     * Same as the public constructor above, except that it takes no user-info callback.
     */
    protected SftpSessionRemoteChannel(String host, int port, String user, String password,
                                       String key, String passphrase, String privateKey,
                                       boolean keyMode, int aliveInterval, int aliveCount, int timeout)
            throws JSchException {
        super(host, port, user, password, key, passphrase, privateKey, keyMode, aliveInterval, aliveCount, timeout);
    }

    /**
     * Connects when isChecked is true and disconnects otherwise; exceptions from either call reach
     * the caller.
     */
    public void setConnected(boolean isChecked) throws Exception {
        if (isChecked) {
            connect();
        } else {
            disconnect();
        }
    }

    public boolean isOpened() {
        return isConnected();
    }

    /**
     * The parent setup runs first so that mSession is available; openChannel then returns an SFTP
     * channel that is not yet connected.
     */
    @Override
    protected void prepare() throws JSchException, IOException {
        super.prepare();
        if (mSession != null) {
            mSftpChannel = getSftpChannel(mSession);
        }
    }

    /**
     * The SSH session has to be connected before the SFTP channel it carries. This relies on
     * prepare having set mSftpChannel.
     */
    @Override
    public void connect() throws Exception, JSchException {
        super.connect();
        mSftpChannel.connect();
    }

    /**
     * Returns null when the session refuses the channel, after reporting the error to the shared
     * exception callback.
     */
    private ChannelSftp getSftpChannel(Session session) {
        ChannelSftp channelSftp = null;

        try {
            channelSftp = (ChannelSftp) session.openChannel(SFTP_CHANNEL_NAME);
        } catch (JSchException e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
            e.printStackTrace();
        }

        return channelSftp;
    }

    /**
     * Asks the server for its working directory and returns null when the request fails.
     */
    @Override
    public String getCurrentPath() {
        String currentPath = null;
        try {
            currentPath = mSftpChannel.pwd();
        } catch (SftpException e) {
            e.printStackTrace();
        }

        return currentPath;
    }

    @Override
    public String getHomePath() {
        String homePath = null;
        try {
            homePath = mSftpChannel.getHome();
        } catch (SftpException e) {
            e.printStackTrace();
        }

        return homePath;
    }

    /**
     * Returns the server's working directory after the change, or an empty string when the channel
     * is missing, not connected, or the change fails.
     */
    @Override
    public String cd(String path) {
        String autput = "";
        if (mSftpChannel != null && mSftpChannel.isConnected()) {
            try {
                mSftpChannel.cd(path);

                autput = mSftpChannel.pwd();
            } catch (SftpException e) {
                e.printStackTrace();
            }
        }

        return autput;
    }

    /**
     * Synchronized, so only one call to this method at a time lists through the channel. Entries
     * are added to data and sorted by the helper, and the SFTP error message is returned on
     * failure.
     */
    @Override
    public synchronized String ls(SortType sortType, List<FileModel> data, String path) {
        String autput = "";

        Vector<ChannelSftp.LsEntry> vector = null;
        try {
            vector = mSftpChannel.ls(path);

            FileModel.valueOf(vector, data);

            SftpSessionChannelHelper.prepareList(data, path, sortType);
        } catch (SftpException e) {
            e.printStackTrace();

            autput = e.getMessage();
        }

        return autput;
    }

    /**
     * SFTP removes files and directories with different requests, so isDir selects rmdir or rm for
     * absPath/path.
     */
    @Override
    public String rm(String absPath, String path, boolean isDir) {
        String autput = "";

        try {
            if (isDir) {
                mSftpChannel.rmdir(String.format("%s/%s", absPath, path));
            } else {
                mSftpChannel.rm(String.format("%s/%s", absPath, path));
            }
        } catch (SftpException e) {
            e.printStackTrace();
            autput = e.getMessage();
        }

        return autput;
    }

    @Override
    public String mkDir(String path) {
        String autput = "";

        try {
            mSftpChannel.mkdir(path);
        } catch (SftpException e) {
            e.printStackTrace();
            autput = e.getMessage();
        }

        return autput;
    }

    @Override
    public String rename(String absPath, String path, String newPath) {
        String autput = "";

        try {
            mSftpChannel.rename(String.format("%s/%s", absPath, path), String.format("%s/%s", absPath, newPath));
        } catch (SftpException e) {
            e.printStackTrace();
            autput = e.getMessage();
        }

        return autput;
    }

    /**
     * A single file is copied from absPathSrc/pathSrc to pathDest/pathSrc, keeping its relative
     * name, so "docs/a.txt" lands inside the local "docs" folder.
     */
    @Override
    public String get(String absPathSrc, String pathSrc, boolean isDir, String pathDest, SftpProgressMonitor sftpProgressMonitor) {
        String autput = "";

        try {
            if (!isDir) {
                mSftpChannel.get(String.format("%s/%s", absPathSrc, pathSrc), String.format("%s/%s", pathDest, pathSrc), sftpProgressMonitor);
            } else {
                String newDir = String.format("%s/%s", pathDest, pathSrc);

                File dir = new File(newDir);
                // The result of mkdir is not checked; testing exists afterwards also accepts a
                // folder that was already there.
                dir.mkdir();

                if (!dir.exists()) {
                    return "Unable create dir with name " + pathSrc;
                }
            }
        } catch (SftpException e) {
            e.printStackTrace();
            // An exception without a message is replaced by a readable one that names the file.
            autput = TextUtils.isEmpty(e.getMessage()) ? "Unable transfer file with name " + pathSrc + ". Please check filename." : e.getMessage();
        }

        return autput;
    }

    /**
     * Uploads a file to pathDest, or creates pathDest as a remote directory when isDir is set.
     * Here pathDest is the full target path, not a folder to copy into.
     */
    @Override
    public String put(String pathSrc, boolean isDir, String pathDest, SftpProgressMonitor sftpProgressMonitor) {
        String output = "";

        try {
            if (!isDir) {
                mSftpChannel.put(pathSrc, pathDest, sftpProgressMonitor);
            } else {
                mSftpChannel.mkdir(pathDest);
            }
        } catch (SftpException e) {
            e.printStackTrace();
            output = TextUtils.isEmpty(e.getMessage()) ? "Unable transfer file with name " + pathSrc + ". Please check filename." : e.getMessage();
        }

        return output;
    }

    /**
     * The value is a numeric mode; for example, octal 0644 (decimal 420) gives the owner read and
     * write access and everyone else read access.
     */
    @Override
    public String changeMode(String absPath, String path, int permision) {
        String output = "";

        try {
            mSftpChannel.chmod(permision, String.format("%s/%s", absPath, path));
        } catch (SftpException e) {
            e.printStackTrace();
            output = e.getMessage();
        }

        return output;
    }

    /**
     * Adds file sizes directly and walks each directory on the server through getGetDirectorySize.
     */
    @Override
    public long getGetSizeFileModels(String path, List<FileModel> fileModels) {
        long totalSize = 0;

        for (FileModel fileModel : fileModels) {
            if (fileModel.isDir()) {
                totalSize += getGetDirectorySize(String.format("%s/%s", path, fileModel.getFileName()));
            } else {
                totalSize += fileModel.getFileSize();
            }
        }

        return totalSize;
    }

    /**
     * Starts at 1, so each directory adds one byte. A folder with files of 10 and 20 bytes and an
     * empty subfolder totals 1 + 10 + 20 + 1 = 32, and a listing that fails still counts 1.
     */
    public long getGetDirectorySize(String path) {
        long result = 1;

        List<ChannelSftp.LsEntry> list = null;
        try {
            list = mSftpChannel.ls(path);
        } catch (SftpException e) {
            e.printStackTrace();
        }

        if (list != null) {
            for (ChannelSftp.LsEntry listItem : list) {
                String currentPath = String.format("%s/%s", path, listItem.getFilename());
                if (listItem.getAttrs().isDir()) {
                    // Skipping . and .. stops the walk from revisiting the folder itself or its
                    // parent.
                    if (!".".equals(listItem.getFilename()) && !"..".equals(listItem.getFilename())) {
                        result += getGetDirectorySize(currentPath);
                    }
                } else {
                    result += listItem.getAttrs().getSize();
                }
            }
        }

        return result;
    }

    @Override
    public long getPutSizeFileModels(String path, List<FileModel> fileModels) {
        return SftpSessionChannelHelper.getPutSizeFileModels(path, fileModels);
    }

    /**
     * Performs the same expansion as the local channel, but lists each directory on the server
     * under absPath. A failed listing leaves the directory in the result without its contents.
     */
    @Override
    public List<FileModel> prepareListForDeleteAndGet(String absPath, List<FileModel> fileModels) {
        List<FileModel> deletionList = new ArrayList<FileModel>();

        for (FileModel fileModel : fileModels) {
            if (fileModel.isDir()) {
                deletionList.add(fileModel);
                List<FileModel> dirDeletionList = new ArrayList<FileModel>();
                List<FileModel> deletion = new ArrayList<FileModel>();

                try {
                    FileModel.valueOf(mSftpChannel.ls(String.format("%s/%s", absPath, fileModel.getFileName())), dirDeletionList);
                } catch (SftpException e) {
                    e.printStackTrace();
                }

                if (dirDeletionList != null) {
                    for (FileModel fileModel2 : dirDeletionList) {
                        if (!".".equals(fileModel2.getFileName()) && !"..".equals(fileModel2.getFileName())) {
                            // Names gain the parent's relative name, for example "docs/sub", so
                            // the recursive call resolves them under absPath.
                            String path = String.format("%s/%s", fileModel.getFileName(), fileModel2.getFileName());
                            fileModel2.setFileName(path);
                            deletion.add(fileModel2);
                        }
                    }

                    deletionList.addAll(prepareListForDeleteAndGet(absPath, deletion));
                }
            } else {
                deletionList.add(fileModel);
            }
        }

        return deletionList;
    }

    @Override
    public List<FileModel> preparePutList(String path, List<FileModel> fileModels) {
        return SftpSessionChannelHelper.preparePutList(path, fileModels);
    }

    @Override
    public boolean isReady() {
        return mSftpChannel != null && mSftpChannel.isConnected();
    }
}
