/*
 * Exposes a StateFragmentNavigation value through a single getter.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

public interface IFragmentStateHolder {
	StateFragmentNavigation getNavigationMenuState();
}
