/*
 * Static helpers for the SFTP file browser that work on FileModel lists and the local file system.
 * prepareList sorts a listing in place by SortType, drops "." and, for the hide modes, hidden
 * entries, and puts ".." first outside the root. prepareFileModel turns a local File into a
 * FileModel with an ls-style long line, so local entries fit the same columns as remote ones.
 * preparePutList and getPutSizeFileModels walk local directories to expand an upload selection and
 * to total its bytes. copyDirectoryOneLocationToAnotherLocation copies one local file while
 * reporting to a JSch progress monitor.
 */
package com.valmenex.terminal.sftp;

import android.annotation.SuppressLint;
import android.os.Build;

import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SftpSessionChannelHelper {

    /**
     * Splits the list into directories and files, collects names starting with "." and remembers
     * "." and "..", then clears and refills the caller's list. Size modes put files first, largest
     * to smallest, and then directories by name; Abc modes put directories and then files, both by
     * name. A SortType outside these cases leaves the list empty apart from the ".." added below.
     */
    public static void prepareList(List<FileModel> ls,
                                      String currentPath, SortType sortType) {

        FileModel doubleDotFilePointer = null;
        FileModel pointerFilePointer = null;

        List<FileModel> dirs = new ArrayList<FileModel>();
        List<FileModel> files = new ArrayList<FileModel>();
        List<FileModel> hiddenFiles = new ArrayList<FileModel>();
        for (FileModel fileModel : ls) {

            if (fileModel.getFileName().startsWith(".")) {
                hiddenFiles.add(fileModel);
            }
            if (fileModel.getFileName().equals(".")) {
                pointerFilePointer = fileModel;
            }
            if (fileModel.getFileName().equals("..")) {
                doubleDotFilePointer = fileModel;
            }

            if (fileModel.isDir()) {
                dirs.add(fileModel);
            } else {
                files.add(fileModel);
            }
        }
        ls.clear();

        switch (sortType) {
            case Size_show:
            case Size_hide:

                Collections.sort(files, new Comparator<FileModel>() {
                    @Override
                    public int compare(FileModel item, FileModel another) {
                        // Taking the sign of the long difference keeps the result at -1, 0 or 1:
                        // sizes 5 and 3 give signum(2) = 1, negated to -1, so 5 sorts first.
                        return (int) -Math.signum(item.getFileSize()
                                - another.getFileSize());
                    }
                });

                Collections.sort(dirs);

                ls.addAll(files);
                ls.addAll(dirs);

                break;
            case Abc_show:
            case Abc_hide:

                Collections.sort(dirs);
                Collections.sort(files);

                ls.addAll(dirs);
                ls.addAll(files);
                break;
            default:
                break;
        }

        // FileModel does not override equals, so only the exact objects found above are removed.
        ls.remove(pointerFilePointer);
        ls.remove(doubleDotFilePointer);

        switch (sortType) {
            case Size_hide:
            case Abc_hide:
                // ".." also starts with "." and is removed here, but it is put back below when not
                // at the root.
                ls.removeAll(hiddenFiles);
                break;
            default:
                break;
        }

        // At "/" no ".." entry is shown. Elsewhere the listing's own ".." is used, or a directory
        // entry with an empty long name if the listing had none, and it always goes to index 0.
        if (!currentPath.equals("/")) {
            if (doubleDotFilePointer == null) {
                doubleDotFilePointer = new FileModel("..", "", 0, true, 0);
            }
            ls.add(0, doubleDotFilePointer);
        }
    }

    /**
     * Builds a long line that matches FileModel's columns: type and owner rwx, a count (number of
     * children for a directory, 1 for a file), two "-" placeholders, the size, and the date as
     * three tokens. A 1024-byte readable file gives "-r-- 1  -  -   1024  " plus the date, so
     * column 1 is "1 - -", column 2 is "1024" and column 3 is the date.
     */
    @SuppressLint("NewApi")
    public static FileModel prepareFileModel(File file) {
        StringBuilder sb = new StringBuilder();
        int permissions = 0;

        if (file.isDirectory()) {
            sb.append('d');
        } else {
            sb.append('-');
        }

        if (file.canRead()) {
            sb.append('r');
            permissions += FileModel.S_IRUSR;
        } else {
            sb.append('-');
        }

        if (file.canWrite()) {
            sb.append('w');
            permissions += FileModel.S_IWUSR;
        } else {
            sb.append('-');
        }

        // canExecute needs API level 9; below that, x is always shown as '-' and S_IXUSR is never
        // added.
        if (Build.VERSION.SDK_INT >= 9 && file.canExecute()) {
            sb.append('x');
            permissions += FileModel.S_IXUSR;
        } else {
            sb.append('-');
        }

        if (file.isDirectory()) {
            sb.append(" ");
            // listFiles returns null for a directory that cannot be listed, and that case counts
            // as 0 children.
            if (file != null && file.listFiles() != null) {
                sb.append(file.listFiles().length);
            } else {
                sb.append(0);
            }
            sb.append(" ");
        } else {
            sb.append(" ").append(1).append(" ");
        }

        sb.append(" ");
        sb.append("-");
        sb.append(" ");
        sb.append(" ");
        sb.append("-");
        sb.append(" ");
        sb.append("  ");

        sb.append(file.length());

        sb.append("  ");

        Date date = new Date(file.lastModified());

        // Without an explicit locale, the month abbreviation follows the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");
        String dateFormatted = formatter.format(date);

        sb.append(dateFormatted);

        return new FileModel(file.getName(), sb.toString(),
                file.length(), file.isDirectory(), permissions);
    }

    /**
     * Flattens an upload selection. Each directory is kept and followed by its contents,
     * recursively, so a parent always comes before its children. Names are relative to
     * currentPath: item "a" under "/sd" is read at "/sd/a", and its child "b" becomes "a/b", read
     * at "/sd/a/b". The recursion therefore passes the same currentPath each time.
     */
    public static List<FileModel> preparePutList(String currentPath,
                                                 List<FileModel> fileModels) {
        List<FileModel> result = new ArrayList<FileModel>();
        for (FileModel item : fileModels) {
            if (!item.isDir()) {
                result.add(item);
            } else {
                result.add(item);

                List<FileModel> buff = new ArrayList<FileModel>();
                List<FileModel> preparedBuff = new ArrayList<FileModel>();

                String path = String.format("%s/%s", currentPath,
                        item.getFileName());

                File file = new File(path);

                // A null result (not a directory, or it cannot be read) keeps the directory entry
                // with no children.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File subFile : file.listFiles()) {
                        FileModel fileModel = prepareFileModel(subFile);
                        buff.add(fileModel);
                    }

                    if (buff != null) {
                        for (FileModel fileModel : buff) {
                            if (!".".equals(fileModel.getFileName())
                                    && !"..".equals(fileModel.getFileName())) {
                                String newName = String.format("%s/%s",
                                        item.getFileName(),
                                        fileModel.getFileName());
                                fileModel.setFileName(newName);
                                preparedBuff.add(fileModel);
                            }
                        }

                        result.addAll(preparePutList(currentPath, preparedBuff));
                    }
                }

            }
        }

        return result;
    }

    /**
     * Files add their stored size, while directories are measured again on disk. Passing a list
     * already expanded by preparePutList would count directory contents twice, once through the
     * directory and once through its listed children.
     */
    public static long getPutSizeFileModels(String currentPath,
                                            List<FileModel> fileModels) {
        long result = 0;

        for (FileModel item : fileModels) {
            if (item.isDir()) {
                result += getPutDirectorySize(String.format("%s/%s", currentPath,
                        item.getFileName()));
            } else {
                result += item.getFileSize();
            }
        }

        return result;
    }

    /**
     * Recursively sums file lengths under the path. A path that listFiles cannot list, including a
     * plain file, adds 0.
     */
    private static long getPutDirectorySize(String currentPath) {
        long result = 0;
        File file = new File(currentPath);

        File[] files = file.listFiles();
        if (files != null) {
            for (File item : files) {
                if (item.isDirectory()) {
                    result += getPutDirectorySize(item.getAbsolutePath());
                } else {
                    result += item.length();
                }
            }

            return result;
        } else {
            return 0;
        }
    }

    /**
     * A directory source only gets its target created with mkdir, so the parent must already
     * exist; nothing inside is copied and the monitor is not called. For a file, if count returns
     * false the loop stops and leaves a partial target, but end is still called.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(
            File sourceLocation, File targetLocation,
            SftpProgressMonitor sftpProgressMonitor) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

        } else {

            InputStream in = new FileInputStream(sourceLocation);
            // The source length is passed as the total, so the count(len) calls add up to it on a
            // full copy.
            sftpProgressMonitor.init(0, sourceLocation.getAbsolutePath(),
                    targetLocation.getAbsolutePath(), sourceLocation.length());
            OutputStream out = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                // the monitor returns false when the transfer is cancelled
                if (!sftpProgressMonitor.count(len)) {
                    break;
                }
            }
            in.close();
            out.close();

            sftpProgressMonitor.end();
        }
    }
}
