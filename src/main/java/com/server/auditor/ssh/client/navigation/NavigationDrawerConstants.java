/*
 * Fixed drawer screen ids and title lists. The ids count screens from 0 and use -1 for go-pro.
 * TITLE_PRO has an empty entry at each end and includes SFTP; TITLE_NON_PRO has only a trailing
 * empty entry and no SFTP. The drawer adapter chooses icons and badges by comparing these exact
 * title strings.
 */
package com.server.auditor.ssh.client.navigation;

public final class NavigationDrawerConstants {
	public final static String IS_PATCHS = "com.valmenex.gloria.is_patch_1.3";

    public static final int QUICK_CONNECT_FRAGMENT_ID = 0;
    public static final int CONNECTIONS_FRAGMENT_ID = 1;
    public static final int HOSTS_FRAGMENT_ID = 2;
    public static final int SFTP_FRAGMENT_ID = 3;
    public static final int KEY_PF_RULES_FRAGMENT_ID = 4;
    public static final int KEY_MANAGER_FRAGMENT_ID = 5;
    public static final int SUPPORT_FRAGMENT_ID = 6;
    public static final int GO_PRO_FRAGMENT_ID = -1;
    /**
     * Entries 1 to 8 are the keys of the adapter's icon map. Entry 8 is the empty string, so any
     * empty title gets the cancel icon.
     */
    public final static String[] TITLE_PRO = {"", "Quick Connect", "Connections",
            "Hosts", "SFTP",
            "Port Forwarding", "Key Manager",
            "Support & Feedback", "", };

    public final static String[] TITLE_NON_PRO = {"Quick Connect", "Connections",
            "Hosts",
            "Port Forwarding", "Key Manager",
            "Support & Feedback", ""};
}
