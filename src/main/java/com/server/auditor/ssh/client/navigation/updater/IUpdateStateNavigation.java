/*
 * Single callback through which a StateFragmentNavigation value is pushed to a UI updater.
 */
package com.server.auditor.ssh.client.navigation.updater;

public interface IUpdateStateNavigation {
    public void updateState(StateFragmentNavigation state);
}
