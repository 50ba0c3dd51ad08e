/*
 * A ChangeAndConnectFragment tied to the QuickConnect navigation state, with all behavior coming
 * from its superclass.
 */
package com.server.auditor.ssh.client.fragments.editors;

import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

public class QuickConnectFragment extends ChangeAndConnectFragment {

    public QuickConnectFragment() {
        super(StateFragmentNavigation.QuickConnect);
    }
}
