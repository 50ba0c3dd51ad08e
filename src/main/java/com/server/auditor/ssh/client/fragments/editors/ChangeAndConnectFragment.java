/*
 * Connection editor that runs in the ChangeAndConnect navigation state and, each time it starts,
 * refills the form from the URI given through setUri, if there is one.
 */
package com.server.auditor.ssh.client.fragments.editors;

import android.annotation.SuppressLint;

import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

@SuppressLint({"NewApi", "ValidFragment"})
public class ChangeAndConnectFragment extends ConnectionFilItem {

    public static final int DEFAULT_COLOR_SCHEME_INDEX = 0;

    public ChangeAndConnectFragment() {
        super(StateFragmentNavigation.ChangeAndConnect);
    }

    // Lets subclasses reuse the start-time refill while supplying their own navigation state.
    protected ChangeAndConnectFragment(StateFragmentNavigation state){
        super(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        fill();
    }

    // Does nothing until a URI has been set, because fill(URI) reads the URI's host and port.
    private void fill() {
        if (mEditedUri != null) {
            fill(mEditedUri);
        }
    }


}
