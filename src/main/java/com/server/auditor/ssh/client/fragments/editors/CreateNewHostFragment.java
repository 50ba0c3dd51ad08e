/*
 * Connection editor for creating a new host; in CreateNewHost state every unchecked connect click
 * saves, and the favourite toggle is hidden with save-and-connect switched off each time it
 * starts.
 */
package com.server.auditor.ssh.client.fragments.editors;

import android.annotation.SuppressLint;
import android.view.View;

import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

@SuppressLint({"NewApi", "ValidFragment"})
public class CreateNewHostFragment extends EditHostFragment {
    public CreateNewHostFragment() {
        super(StateFragmentNavigation.CreateNewHost);
    }

    @Override
    public void onStart() {
        super.onStart();
        // INVISIBLE hides the toggle but keeps its space in the layout.
        mCheckableImageView.setVisibility(View.INVISIBLE);
        saveAndConnect = false;
    }


}
