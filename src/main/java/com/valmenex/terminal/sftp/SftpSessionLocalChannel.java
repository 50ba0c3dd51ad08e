/*
 * Carries out the file browser operations of the channel interface on the device's own file system
 * with java.io.File. A current directory, starting at external storage or at the given path, is
 * kept in mCurrentPath. cd changes it, and ls, rm, rename, changeMode and
 * prepareListForDeleteAndGet resolve names against it, while mkDir and put take paths as given.
 * Results are strings: empty on success, a message on failure. Copying, sorting, size totals and
 * upload lists are handed to SftpSessionChannelHelper, while get and getGetSizeFileModels throw
 * UnsupportedOperationException.
 */
package com.valmenex.terminal.sftp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SftpSessionLocalChannel implements ISftpSessionChannel {

    /**
     * Read once when the class loads and shared by getHomePath and the no-argument constructor.
     */
    private static final String LOCAL_HOME_PATH = Environment.getExternalStorageDirectory().getPath();

    private String mCurrentPath;
    /**
     * Holds a copy of the last listing built by ls, replaced rather than merged on each listing of
     * a directory.
     */
    private List<FileModel> mFileModelsCurrentDir = new ArrayList<FileModel>();

    public SftpSessionLocalChannel() {
        mCurrentPath = LOCAL_HOME_PATH;
    }

    public SftpSessionLocalChannel(String path) {
        mCurrentPath = path;
    }

    @Override
    public String getCurrentPath() {
        return mCurrentPath;
    }

    @Override
    public String getHomePath() {
        return LOCAL_HOME_PATH;
    }

    /**
     * Returns the directory that became current, or an empty string when the resolved path is not
     * a directory, in which case mCurrentPath keeps its old value.
     */
    @Override
    public String cd(String path) {
        // A path ending in .. is resolved by dropping its last two segments.
        // "/storage/emulated/0/.." splits into "", "storage", "emulated", "0", "..", the loop
        // visits indexes 0 to 2, skips the empty one and yields "/storage/emulated". A bare ".."
        // or "/.." gives "/".
        if (path.endsWith("..")) {
            String[] splittedPath = path.split("/");
            if (splittedPath.length != 0) {
                path = "/";
                for (int i = 0; i < splittedPath.length - 2; i++) {
                    if (!TextUtils.isEmpty(splittedPath[i])) {
                        path += splittedPath[i];
                        // Index length - 3 is the last kept segment, so no trailing slash follows
                        // it.
                        if (i != splittedPath.length - 3) {
                            path += "/";
                        }
                    }
                }
            }
        } else if (path.startsWith("//")) {
            // A doubled leading slash is reduced to one, so "//sdcard" becomes "/sdcard".
            path = path.substring(1);
        }

        File file = new File(path);
        if (file.isDirectory()) {
            mCurrentPath = path;
        } else {
            path = "";
        }

        return path;
    }

    /**
     * Lists mCurrentPath, not the path argument, appending to the caller's list before the helper
     * prepares and sorts it. The return value is always empty, and nothing is added when
     * mCurrentPath is not a directory.
     */
    @Override
    public String ls(SortType sortType, List<FileModel> dirListFiles, String path) {
        FileModel fileModel;
        File dir = new File(mCurrentPath);
        if (dir.isDirectory()) {
            File[] filesInDir = dir.listFiles();

            // listFiles yields null on an I/O error or missing permission; the list is then
            // prepared from whatever it already held.
            if (filesInDir != null) {
                for (File file : filesInDir) {
                    fileModel = SftpSessionChannelHelper.prepareFileModel(file);
                    dirListFiles.add(fileModel);
                }
            }

            SftpSessionChannelHelper.prepareList(dirListFiles, mCurrentPath, sortType);

            mFileModelsCurrentDir.clear();
            mFileModelsCurrentDir.addAll(dirListFiles);
        }

        return "";
    }

    /**
     * Deletes mCurrentPath/path and does not use absPath or isDir. File.delete fails on a
     * directory that still has contents.
     */
    @Override
    public String rm(String absPath, String path, boolean isDir) {
        String autput = "";

        String fullPath = String.format("%s/%s", mCurrentPath, path);
        File file = new File(fullPath);
        if (!file.delete()) {
            autput = "Unable to delete file " + fullPath;
        }

        return autput;
    }

    /**
     * Uses path as given, not relative to mCurrentPath. Anything already at that path counts as
     * success, and File.mkdir creates no missing parents.
     */
    @Override
    public String mkDir(String path) {
        String autput = "";

        File folder = new File(path);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }

        if (!success) {
            autput = "Unable to create folder " + path;
        }

        return autput;
    }

    /**
     * Both names are resolved against mCurrentPath, and absPath is not used.
     */
    @Override
    public String rename(String absPath, String path, String newPath) {
        String autput = "";

        String oldFullPath = String.format("%s/%s", mCurrentPath, path);
        String newFullPath = String.format("%s/%s", mCurrentPath, newPath);
        File file = new File(oldFullPath);
        if (!file.renameTo(new File(newFullPath))) {
            autput = "Unable to rename " + oldFullPath;
        }

        return autput;
    }

    @Override
    public String get(String absPathSrc, String pathSrc, boolean isDir, String pathDest, SftpProgressMonitor sftpProgressMonitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String put(String pathSrc, boolean isDir, String pathDest, SftpProgressMonitor sftpProgressMonitor) {
        String autput = "";

        try {
            // For a single file, the last segment of pathSrc names the copy, so "/sdcard/a.txt"
            // put into "/sdcard/dl" goes to "/sdcard/dl/a.txt". A directory is copied to pathDest
            // itself.
            String[] path = pathSrc.split(File.separator);
            String destPath = !isDir ? pathDest + File.separator + path[path.length - 1] : pathDest;

            SftpSessionChannelHelper.copyDirectoryOneLocationToAnotherLocation(
                    new File(pathSrc),
                    new File(destPath),
                    sftpProgressMonitor
            );
        } catch (IOException e) {
            e.printStackTrace();
            autput = e.getMessage();
        }

        return autput;
    }

    /**
     * Applies the execute, read and write bits of a Unix-style mode to mCurrentPath/path and logs
     * each outcome. The returned string is always empty, even when a setter fails.
     */
    @SuppressLint("NewApi")
    @Override
    public String changeMode(String absPath, String path, int permissions) {
        String autput = "";
        String fullPath = String.format("%s/%s", mCurrentPath, path);

        // File.setExecutable, setReadable, setWritable and canExecute need API level 9, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= 9) {
            File file = new File(fullPath);
            // The boolean-only setters change the owner's permission, so group and other bits of
            // the mode have no effect.
            if (file.setExecutable((permissions & 0x40) != 0)) { // 0100
                Log.i("SftpSessionLocalChannel", "setExecutable");
            } else {
                Log.e("SftpSessionLocalChannel", "setExecutable");
            }

            if (file.setReadable((permissions & 0x100) != 0)) { // 0400
                Log.i("SftpSessionLocalChannel", "setReadable");
            } else {
                Log.e("SftpSessionLocalChannel", "setReadable");
            }

            if (file.setWritable((permissions & 0x80) != 0)) { // 0200
                Log.i("SftpSessionLocalChannel", "setWritable");
            } else {
                Log.e("SftpSessionLocalChannel", "setWritable");
            }

            Log.w("!!!!!!!", "canExecute " + file.canExecute());
            Log.w("???????", "canRead " + file.canRead());
            Log.w(".......", "canWrite " + file.canWrite());
        }

        return autput;
    }

    @Override
    public List<FileModel> preparePutList(String path, List<FileModel> fileModels) {
        return SftpSessionChannelHelper.preparePutList(path, fileModels);
    }

    /**
     * Flattens the selection so each directory is followed by everything beneath it, recursively,
     * with names relative to mCurrentPath. For example, "docs" may be followed by "docs/a.txt",
     * "docs/sub" and "docs/sub/b.txt". A directory always precedes its contents.
     */
    @Override
    public List<FileModel> prepareListForDeleteAndGet(String absPath, List<FileModel> fileModels) {
        List<FileModel> deletionList = new ArrayList<FileModel>();

        for (FileModel fileModel : fileModels) {
            if (fileModel.isDir()) {
                deletionList.add(fileModel);
                List<FileModel> dirDeletionList = new ArrayList<FileModel>();
                List<FileModel> deletion = new ArrayList<FileModel>();

                // Directories are read under mCurrentPath; absPath is only passed on to the
                // recursive call.
                File dir = new File(String.format("%s/%s", mCurrentPath, fileModel.getFileName()));
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File fileInDirs : dir.listFiles()) {
                        FileModel newFileModel = SftpSessionChannelHelper.prepareFileModel(fileInDirs);
                        dirDeletionList.add(newFileModel);
                    }

                    if (dirDeletionList != null) {
                        for (FileModel fileModel2 : dirDeletionList) {
                            // Prefixing the parent's name keeps each child resolvable from
                            // mCurrentPath at the next level of recursion.
                            if (!".".equals(fileModel2.getFileName()) && !"..".equals(fileModel2.getFileName())) {
                                String path = String.format("%s/%s", fileModel.getFileName(), fileModel2.getFileName());
                                fileModel2.setFileName(path);
                                deletion.add(fileModel2);
                            }
                        }

                        deletionList.addAll(prepareListForDeleteAndGet(absPath, deletion));
                    }
                }
            } else {
                deletionList.add(fileModel);
            }
        }

        return deletionList;
    }

    @Override
    public long getGetSizeFileModels(String path, List<FileModel> fileModels) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getPutSizeFileModels(String path, List<FileModel> fileModels) {
        return SftpSessionChannelHelper.getPutSizeFileModels(path, fileModels);
    }

    /**
     * The local file system needs no connection, so this channel always reports ready.
     */
    @Override
    public boolean isReady() {
        return true;
    }
}
