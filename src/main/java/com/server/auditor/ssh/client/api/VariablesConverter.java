/*
 * Keeps one static table from server scheme names to client scheme names, filled once when the
 * class loads. Both directions answer from that table, so only schemes in the list round-trip. The
 * client-to-server direction rebuilds the server name with the same rule and checks that it is in
 * the table.
 */
package com.server.auditor.ssh.client.api;

import com.valmenex.terminal.settings.TerminalColorSchemes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts terminal color scheme names between the client form ("Terminal Basic") and the form
 * the server keeps ("terminal_basic"). Unknown or null names give the global default scheme.
 */
public class VariablesConverter {

    /**
     * Each entry becomes one key of sApiToClient, and a scheme missing here falls back to the
     * default in both directions.
     */
    private static final String[] CLIENT_COLOR_SCHEMES = {
            TerminalColorSchemes.DEFAULT, TerminalColorSchemes.VAUGHN,
            TerminalColorSchemes.DARK_PASTEL, TerminalColorSchemes.DESERT,
            TerminalColorSchemes.GRASS, TerminalColorSchemes.HOMEBREW,
            TerminalColorSchemes.IDLE_TOES, TerminalColorSchemes.KIBBLE,
            TerminalColorSchemes.MAN_PAGE, TerminalColorSchemes.NOVEL,
            TerminalColorSchemes.OCEAN, TerminalColorSchemes.PRO,
            TerminalColorSchemes.RED_SANDS, TerminalColorSchemes.SILVER_AEROGEL,
            TerminalColorSchemes.SYMFONIC, TerminalColorSchemes.TERMINAL_BASIC,
            TerminalColorSchemes.ZENBURN};

    /**
     * Keyed by server name and valued by client name; the static block below fills it before any
     * method can run, and nothing changes it afterwards.
     */
    private static final Map<String, String> sApiToClient = new HashMap<String, String>();

    static {
        for (String name : CLIENT_COLOR_SCHEMES) {
            // If two client names reduce to the same server name, the later one in the list takes
            // the slot.
            sApiToClient.put(toApiName(name), name);
        }
    }

    private static String toApiName(String clientName) {
        // Locale.US keeps the lower-casing the same whatever the device locale; only spaces are
        // replaced, so an input "Red Sands" gives "red_sands".
        return clientName.toLowerCase(Locale.US).replace(' ', '_');
    }

    public static String convertToClientColorScheme(String apiColorScheme) {
        // A null or unknown server name misses the map, since HashMap.get accepts null, and falls
        // through to the global default.
        String clientName = sApiToClient.get(apiColorScheme);
        return clientName == null ? TerminalColorSchemes.getDefaultColorSchemeNameGlobal() : clientName;
    }

    public static String deconvertToAPIColorScheme(String clientColorScheme) {
        // A null name stays null, which containsKey reports as absent, so the result is the
        // default scheme's server name instead of an exception.
        String apiName = clientColorScheme == null ? null : toApiName(clientColorScheme);
        return sApiToClient.containsKey(apiName) ? apiName
                : toApiName(TerminalColorSchemes.getDefaultColorSchemeNameGlobal());
    }
}
