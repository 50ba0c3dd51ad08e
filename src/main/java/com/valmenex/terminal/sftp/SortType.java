/*
 * Four listing orders, passed to ls and on to SftpSessionChannelHelper.prepareList.
 */
package com.valmenex.terminal.sftp;

public enum SortType {
    Size_hide,
    Size_show,
    Abc_hide,
    Abc_show
}
