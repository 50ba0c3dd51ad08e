/*
 * Builds an Android ProgressDialog from the stored settings the first time it is shown, then
 * reuses that same instance to show, dismiss and report on it. Title, message, icon and both
 * cancel flags are only stored in fields, so they reach the dialog only if they are set before the
 * first showProgressDialog call. The cancel listener is the exception: it is stored and also
 * applied to a dialog that is already built.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class SAProgressDialogBuilder {
    private Context mContext;

    private ProgressDialog mProgressDialog;
    private DialogInterface.OnCancelListener mOnCancelListener;

    private int mIconId = 0;
    private String mTitle = "";
    private String mMessage = "";
    private boolean mIsCancelable = false;
    private boolean mIsCancelableOnTouchOutside = false;

    public SAProgressDialogBuilder(Context context) {
        mContext = context;
    }

    public SAProgressDialogBuilder(Context context, int iconId, String title, String message, boolean isCancelable) {
        mContext = context;
        mIconId = iconId;
        mTitle = title;
        mMessage = message;
        mIsCancelable = isCancelable;
    }

    public SAProgressDialogBuilder(Context context, String messageString) {
        mContext = context;
        mMessage = messageString;
    }

    /**
     * Copies the stored settings onto a new dialog, skipping an icon id of 0 and a null or empty
     * title or message so the dialog keeps its defaults for those.
     */
    private void initializeProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(mIsCancelable);
        mProgressDialog.setCanceledOnTouchOutside(mIsCancelableOnTouchOutside);
        if (mOnCancelListener != null) {
            mProgressDialog.setOnCancelListener(mOnCancelListener);
        }
        if (mIconId != 0) {
            mProgressDialog.setIcon(mIconId);
        }
        if (!TextUtils.isEmpty(mTitle)) {
            mProgressDialog.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            mProgressDialog.setMessage(mMessage);
        }
    }

    public void showProgressDialog() {
        // The dialog is built only once, so setter calls made after this point don't change it.
        if (mProgressDialog == null) {
            initializeProgressDialog();
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // The null check lets dismiss be called safely before the dialog has ever been shown.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public boolean isShowindProgressDialog() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // Applies the listener to a live dialog and also keeps it for a dialog that is built
        // later.
        if (mProgressDialog != null) {
            mProgressDialog.setOnCancelListener(onCancelListener);
        }
        mOnCancelListener = onCancelListener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    public void setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
    }

    public void setCancelableOnTouchOutside(boolean isCancelable) {
        mIsCancelableOnTouchOutside = isCancelable;
    }
}
