/*
 * Keeps one process-wide IOnCaughtException callback behind static accessors. newInstance stores a
 * wrapper around the caller's callback when none is stored or the stored one is flagged default,
 * and otherwise returns the stored wrapper and ignores its argument. getInstance returns the
 * stored wrapper. When none is stored, it builds a fallback that logs through android.util.Log or
 * prints stack traces, and that fallback is not stored.
 */
package com.valmenex.terminal.caughtexception;

import android.util.Log;

public class CaughtExceptionSingleton {

    private IOnCaughtException mOnCaughtException;
    private static CaughtExceptionSingleton sInstance;
    /**
     * Set true by the fallback constructor and false by the callback constructor. While it is
     * true, newInstance replaces the stored wrapper.
     */
    private static boolean isDefaultInstance = false;

    private CaughtExceptionSingleton(IOnCaughtException onCaughtException) {
        mOnCaughtException = onCaughtException;
        isDefaultInstance = false;
    }

    private CaughtExceptionSingleton() {
        mOnCaughtException = new IOnCaughtException() {
            @Override
            public void onCaughtException(String errorMessage) {
                Log.e("CaughtExceptionSingleton", errorMessage);
            }

            @Override
            public void onCaughtException(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onCaughtException(Throwable e, String message) {
                e.printStackTrace();
            }

            @Override
            public void onCaughtIssue(final String action, final String label) {
                Log.e("CaughtExceptionSingleTon", String.format("Action = %s; Label = %s;", action, label));
            }
        };
        isDefaultInstance = true;
    }

    public static CaughtExceptionSingleton newInstance(IOnCaughtException onCaughtException) {
        if ((sInstance == null) || isDefaultInstance) {
            sInstance = new CaughtExceptionSingleton(onCaughtException);
        }
        return sInstance;
    }

    public static CaughtExceptionSingleton getInstance() {
        return sInstance != null ? sInstance : new CaughtExceptionSingleton();
    }

    public IOnCaughtException getCallback() {
        return mOnCaughtException;
    }
}
