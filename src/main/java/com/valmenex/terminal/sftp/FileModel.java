/*
 * Holds one directory entry for the SFTP browser: name, raw long listing line, size, directory
 * flag and permission bits, built from a JSch LsEntry or from explicit values. getLongName splits
 * the long line once into its non-empty space-separated tokens and then serves fixed columns from
 * them. Position 0 gives token 0, 1 joins tokens 1 to 3, 2 gives token 4, and 3 joins tokens 5 to
 * 7; both joined strings are cached after the first build. Ordering through compareTo uses the
 * file name only.
 */
package com.valmenex.terminal.sftp;

import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.List;

public class FileModel implements Comparable<Object> {
	/**
	 * Octal permission masks for owner, group and other; SftpSessionChannelHelper.prepareFileModel
	 * adds up only the owner ones, so readable plus writable gives 0400 + 0200 = 0600.
	 */
	public static final int S_IRUSR = 0400;
	public static final int S_IWUSR = 0200;
	public static final int S_IXUSR = 0100;
	
	public static final int S_IRGRP = 0040;
	public static final int S_IWGRP = 0020;
	public static final int S_IXGRP = 0010;

	public static final int S_IROTH = 0004;
	public static final int S_IWOTH = 0002;
	public static final int S_IXOTH = 0001;

	private String mFileName;
	private String mLongName;
	/**
	 * Filled lazily by getLongName and never rebuilt. It has the length of the raw split, so
	 * trailing slots stay null: "a  b" splits into "a", "", "b" and is stored as {"a", "b", null}.
	 */
	private String[] mCleenStrings;
	
	private String mFirstSet;
	private String mSecondSet;
	
	private long mFileSize;
	private boolean mIsDir;
	private int mPermissions;
	
	public static FileModel valueOf(ChannelSftp.LsEntry lsEntryObject) {
		return new FileModel(lsEntryObject.getFilename(),
				lsEntryObject.getLongname(), lsEntryObject.getAttrs());
	}
	
	/**
	 * Appends to the caller's list and returns that same list, so an existing list can be passed
	 * in to collect results.
	 */
	public static List<FileModel> valueOf(List<ChannelSftp.LsEntry> lsEntryObjects, List<FileModel> fileModels) {
		for(ChannelSftp.LsEntry item : lsEntryObjects) {
			FileModel fileModel = FileModel.valueOf(item);
			fileModels.add(fileModel);
		}
		
		return fileModels;
	}

	public FileModel(String mFileName, String mLongName, SftpATTRS sftpATTRS) {
		this(mFileName, mLongName, sftpATTRS.getSize(), sftpATTRS.isDir(), sftpATTRS.getPermissions());
	}
	
	public FileModel(String mFileName, String mLongName, long fileSize, boolean isDir, int permissions) {
		this.mFileName = mFileName;
		this.mLongName = mLongName;
		this.mFileSize	= fileSize;
		this.mIsDir		= isDir;
		this.mPermissions = permissions;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getPermissions() {
		return mPermissions;
	}
	
	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	/**
	 * Any exception in the body, such as an index past the tokens of a short long line, is
	 * swallowed, and the method then returns "". Any position outside 0 to 3 also returns "".
	 */
	public String getLongName(int position) {

		String result = "";
		try {
			if (mCleenStrings == null) {
				// The regex "\ " matches one space, so runs of spaces give empty tokens, which the
				// loop below drops.
				String[] splittetString = mLongName.split("\\" + " ");

				this.mCleenStrings = new String[splittetString.length];
				int resultSize = 0;
				for (int i = 0; i < splittetString.length; i++) {
					String str = splittetString[i];
					if (!TextUtils.isEmpty(str)) {
						this.mCleenStrings[resultSize++] = str;
					}
				}
			}

			switch (position) {
				case 0:
					result = mCleenStrings[0];
					break;
				case 1:
					result = getFirstSet();
					break;
				case 2:
					result = mCleenStrings[4];
					break;
				case 3:
					result = getSecondSet();
					break;
				default:
					result = "";
					break;
			}
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Tokens 5 to 7 joined with single spaces, built on the first call and reused afterwards.
	 */
	private String getSecondSet() {
		if (mSecondSet == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(mCleenStrings[5]).append(" ").append(mCleenStrings[6])
					.append(" ").append(mCleenStrings[7]);
			mSecondSet = sb.toString();
		}
		return mSecondSet;
	}

	/**
	 * Tokens 1 to 3 joined with single spaces, cached the same way as the second set.
	 */
	private String getFirstSet() {
		if (mFirstSet == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(mCleenStrings[1]).append(" ").append(mCleenStrings[2])
					.append(" ").append(mCleenStrings[3]);
			mFirstSet = sb.toString();
		}
		return mFirstSet;
	}

	public void setFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public boolean isDir() {
		return mIsDir;
	}

	/**
	 * Throws ClassCastException for any other type. Otherwise it compares names with
	 * String.compareTo, which is case-sensitive and lexicographic.
	 */
	@Override
	public int compareTo(Object another) {
		if (!(another instanceof FileModel)) {
			throw new ClassCastException(
					"a decendent of FileModel must be given.");
		}

		return this.mFileName
				.compareTo(((FileModel) another).getFileName());
	}

}
