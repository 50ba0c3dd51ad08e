/*
 * Screens and drawer events sent to updateState. The two DrawerLayout values mean the drawer
 * opened or closed, not that a screen changed.
 */
package com.server.auditor.ssh.client.navigation.updater;

public enum StateFragmentNavigation {
    DrawerLayoutOpen,
    DrawerLayoutClose,
    ChangeAndConnect,
    QuickConnect,
    CreateNewHost,
    Connections,
    Hosts,
    KeyManager,
    EditHost,
    KeyChoose,
    SearchResult,
    PFRules,
    Support,
    CreateNewPFRule,
    EditPFRule,
    Sftp;
}
