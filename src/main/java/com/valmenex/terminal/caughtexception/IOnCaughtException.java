/*
 * Callback contract for reporting caught exceptions, free-text errors and action/label issue
 * pairs.
 */
package com.valmenex.terminal.caughtexception;

public interface IOnCaughtException {
    void onCaughtException(String errorMessage);

    void onCaughtException(Throwable e);

    void onCaughtException(Throwable e, String message);

    void onCaughtIssue(String action, String label);
}
