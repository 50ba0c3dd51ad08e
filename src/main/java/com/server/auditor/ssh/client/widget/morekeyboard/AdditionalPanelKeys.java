package com.server.auditor.ssh.client.widget.morekeyboard;

import com.server.auditor.ssh.client.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The built-in keys of the extra key row, by kind. A title found in none of the arrays is a
 * user's custom key, whose expression is kept in the database.
 */
public class AdditionalPanelKeys {

    /**
     * Positions are read by MoreKeyboardManager: Esc, Fn popup, hide the screen, close the
     * connection, Tab, Enter, help, Back Space.
     */
    public static final String[] ARRAY_ADDITIONAL_CONTROL = {
            "Esc", "Fn", "Hide", "Close", "Tab", "Enter", "Help", "Back Space"
    };

    /**
     * The names of ToggleBtnType.
     */
    public static final String[] ARRAY_ADDITIONAL_DIFFERENT_STATE = {"Ctrl", "Alt"};

    /**
     * Positions are read by ArrowsPopup; the last entry opens that popup.
     */
    public static final String[] ARRAY_ARROWS_KEYS = {
            "Left", "Right", "Up", "Down", "Home", "End", "Page Up", "Page Down", "Arrows"
    };

    /**
     * Checked after the arrow keys in getType, so a title here must not also be an arrow key.
     */
    public static final String[] ARRAY_ADDITIONAL_RELATED_KEYS = {
            "Ctrl+C", "Ctrl+D", "Ctrl+Z", "Ctrl+L", "Ctrl+A", "Ctrl+E", "Ctrl+R", "Alt+B", "Alt+F"
    };

    public static final String[] ARRAY_TERMINAL_INPUT_KEY = {
            "/", "|", "~", "-", "$", "*", ":", ">", "<", "&"
    };

    /**
     * The default row from left to right. Every entry is in one of the arrays above, so getType
     * never reads it as a custom key.
     */
    public static final String[] ARRAY_ADDITIONAL_KEYS_DEFAULT = {
            "Esc", "Ctrl", "Tab", "Alt", "Arrows", "Fn", "Up", "Down", "Left", "Right", "Ctrl+C", "/",
            "|", "-", "~", "Home", "End", "Page Up", "Page Down", "Enter", "Back Space", "Ctrl+D",
            "Ctrl+Z", "$"
    };

    /**
     * Titles found here are shown with their drawable.
     */
    public static final Map<String, Integer> sValuesImage = new HashMap<String, Integer>();

    static {
        sValuesImage.put("Arrows", R.drawable.key_arrows);
    }

    public enum TypeAdditionalPanelKey {
        UsersCustomKeys,
        ControlKey,
        DifferentStateKey,
        TerminalInputKey,
        RelatedKeys,
        ArrowKeys;

        /**
         * The arrays are tried in this order, so a title in two of them takes the first kind. A
         * null or unknown title becomes UsersCustomKeys.
         */
        public static TypeAdditionalPanelKey getType(String title) {
            if (Arrays.asList(ARRAY_ADDITIONAL_CONTROL).contains(title)) {
                return ControlKey;
            } else if (Arrays.asList(ARRAY_ADDITIONAL_DIFFERENT_STATE).contains(title)) {
                return DifferentStateKey;
            } else if (Arrays.asList(ARRAY_ARROWS_KEYS).contains(title)) {
                return ArrowKeys;
            } else if (Arrays.asList(ARRAY_ADDITIONAL_RELATED_KEYS).contains(title)) {
                return RelatedKeys;
            } else if (Arrays.asList(ARRAY_TERMINAL_INPUT_KEY).contains(title)) {
                return TerminalInputKey;
            }
            return UsersCustomKeys;
        }
    }
}
