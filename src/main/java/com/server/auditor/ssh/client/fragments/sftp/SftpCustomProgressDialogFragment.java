/*
 * Shows a loading overlay inside the SFTP frame layout while a connection is opened, with a
 * "connecting to" message built from the URI argument and a fade-in animation. Owners call show
 * and dismiss, which run fragment transactions at once. When the CANCELABLE argument is true, a
 * tap anywhere on the overlay notifies the registered listener and then removes the fragment.
 * mAdded records that show was requested, so onStart removes any instance started without it; a
 * freshly created instance always begins with mAdded false.
 */
package com.server.auditor.ssh.client.fragments.sftp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.server.auditor.ssh.client.R;

public class SftpCustomProgressDialogFragment extends SherlockFragment {
    public interface OnCancelConnectingListener {
        public void onCancel();
    }
    /**
     * Set by show before the add transaction and cleared by dismiss; it blocks a second add and
     * lets onStart tell a requested show from any other start.
     */
    private boolean mAdded = false;
    private boolean mIsCancelable = false;
    private OnCancelConnectingListener mOnCancelConnectingListener;
    public static final String CANCELABLE = "Cancelable";
    public static final String URI = "Uri";
    /**
     * Start offset in milliseconds, used only when no URI message is shown.
     */
    private static final long FADE_IN_DELAY = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sftp_loading_layout, null);

        Animation alphaIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_alpha_in);
        TextView text = (TextView) view.findViewById(R.id.textViewCancel);
        String uri = null;
        // Without arguments the message text keeps its inflated content and mIsCancelable stays
        // false, so taps never cancel.
        if (getArguments() != null) {
            mIsCancelable = getArguments().getBoolean(CANCELABLE);
             uri = getArguments().getString(URI);
            if (mIsCancelable) {
                text.setText(getString(R.string.sftp_connect_to_cancelable, uri));
            } else {
                text.setText(getString(R.string.sftp_connect_to, uri));
            }
        }
        // With a URI the message is made visible and the fade starts at once; otherwise only the
        // delayed fade runs.
        if (uri != null) {
            text.setVisibility(View.VISIBLE);
        } else {
            alphaIn.setStartOffset(FADE_IN_DELAY);
        }
        view.setAnimation(alphaIn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a non-cancelable overlay are ignored; the listener runs before removal.
                if (mIsCancelable) {
                    if (mOnCancelConnectingListener != null) {
                        mOnCancelConnectingListener.onCancel();
                    }
                    dismiss(getFragmentManager());
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        // A start that was not preceded by show removes the fragment again.
        if (!mAdded) {
            dismiss(getFragmentManager());
        }
        super.onStart();
    }

    public void show(FragmentManager fragmentManager) {
        // commitAllowingStateLoss lets the add go through after the activity saved its state, and
        // executePendingTransactions applies it at once, so isAdded is true when show returns.
        if (!mAdded && !isAdded()) {
            try {
                mAdded = true;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.sftp_file_system_frame_layout, this);
                fragmentTransaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss(FragmentManager fragmentManager) {
        // Cleared before the isAdded check, so a later onStart on a detached instance also removes
        // it.
        mAdded = false;
        if (isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    public void setOnCancelConnectingListener(OnCancelConnectingListener onCancelConnectingListener) {
        mOnCancelConnectingListener = onCancelConnectingListener;
    }

}
