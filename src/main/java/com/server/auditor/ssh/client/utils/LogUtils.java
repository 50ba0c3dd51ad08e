/*
 * Wraps android.util.Log so that every message's log tag carries a class name given once at
 * construction. Each level has two overloads: with an extra tag it writes "Class Name = X; Tag =
 * Y", and without one it writes "Class Name = X". Every call checks the master switch, the switch
 * for its level and a non-empty class name; an instance built with a null or empty name logs
 * nothing.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {
    /**
     * Compile-time switches, all true here; setting one to false silences that level, and setting
     * sUseLogUtils to false silences every level.
     */
    private static final boolean sUseVerboseLog = true;
    private static final boolean sUseWarningLog = true;
    private static final boolean sUseLogUtils = true;
    private static final boolean sUseDebugLog = true;
    private static final boolean sUseErrorLog = true;
    private static final boolean sUseInfoLog = true;

    /**
     * Set only in the constructor and checked on every call.
     */
    private String mClassName;

    public LogUtils(String name) {
        mClassName = name;
    }

    public void logV(String tag, String msg) {
        // All three conditions must hold; the format string is built only after they pass.
        if (sUseLogUtils && sUseVerboseLog && !TextUtils.isEmpty(mClassName)) {
            // With name "Main" and tag "Net" the log tag becomes "Class Name = Main; Tag = Net"; a
            // null tag prints as "null".
            Log.v(String.format("Class Name = %s; Tag = %s", mClassName, tag), msg);
        }
    }

    public void logV(String msg) {
        if (sUseLogUtils && sUseVerboseLog && !TextUtils.isEmpty(mClassName)) {
            Log.v(String.format("Class Name = %s", mClassName), msg);
        }
    }

    public void logE(String tag, String msg) {
        if (sUseLogUtils && sUseErrorLog && !TextUtils.isEmpty(mClassName)) {
            Log.e(String.format("Class Name = %s; Tag = %s", mClassName, tag), msg);
        }
    }

    public void logE(String msg) {
        if (sUseLogUtils && sUseErrorLog && !TextUtils.isEmpty(mClassName)) {
            Log.e(String.format("Class Name = %s", mClassName), msg);
        }
    }

    public void logI(String tag, String msg) {
        if (sUseLogUtils && sUseInfoLog && !TextUtils.isEmpty(mClassName)) {
            Log.i(String.format("Class Name = %s; Tag = %s", mClassName, tag), msg);
        }
    }

    public void logI(String msg) {
        if (sUseLogUtils && sUseInfoLog && !TextUtils.isEmpty(mClassName)) {
            Log.i(String.format("Class Name = %s", mClassName), msg);
        }
    }

    public void logD(String tag, String msg) {
        if (sUseLogUtils && sUseDebugLog && !TextUtils.isEmpty(mClassName)) {
            Log.d(String.format("Class Name = %s; Tag = %s", mClassName, tag), msg);
        }
    }

    public void logD(String msg) {
        if (sUseLogUtils && sUseDebugLog && !TextUtils.isEmpty(mClassName)) {
            Log.d(String.format("Class Name = %s", mClassName), msg);
        }
    }

    public void logW(String tag, String msg) {
        if (sUseLogUtils && sUseWarningLog && !TextUtils.isEmpty(mClassName)) {
            Log.w(String.format("Class Name = %s; Tag = %s", mClassName, tag), msg);
        }
    }

    public void logW(String msg) {
        if (sUseLogUtils && sUseWarningLog && !TextUtils.isEmpty(mClassName)) {
            Log.w(String.format("Class Name = %s", mClassName), msg);
        }
    }
}
