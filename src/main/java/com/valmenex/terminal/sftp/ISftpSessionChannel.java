/*
 * Lists the remote SFTP operations that a session channel offers. These cover navigation (cd,
 * getHomePath, getCurrentPath, ls), preparing and sizing file lists for get and put, transfers
 * reported to a JSch SftpProgressMonitor, and edits (rm, rename, changeMode, mkDir). Most
 * operations return a String, and what that string carries is left to the implementation. Several
 * methods take a FileModel list along with a path.
 */
package com.valmenex.terminal.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

import java.util.List;

/***
 * Provide public interface for work with sftp session
 ***/
public interface ISftpSessionChannel {

	boolean isReady();
	String cd(String dirName);
	List<FileModel> prepareListForDeleteAndGet(String path, List<FileModel> fileModels);
	long getGetSizeFileModels(String path, List<FileModel> fileModels);
	List<FileModel> preparePutList(String path, List<FileModel> fileModels);
	long getPutSizeFileModels(String path, List<FileModel> fileModels);
	String put(String remoteDirName, boolean flushFileList, String fileName, SftpProgressMonitor sftpProgressMonitor);
	String get(String remoteDirName, String fileName, boolean flushFileList,
			String newFileName, SftpProgressMonitor sftpProgressMonitor);
	String rm(String remoteDirName, String targetFileName, boolean flushFileList);
	String getHomePath();
	String getCurrentPath();
	String rename(String remoteDirName, String targetFileName, String newFileName);
	String changeMode(String remoteDirName, String targetFileName, int requestedMode);
	String mkDir(String remoteDirName);
	String ls(SortType sortType, List<FileModel> ls, String currentPath);
	
}
