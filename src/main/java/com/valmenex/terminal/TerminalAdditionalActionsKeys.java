/*
 * Classifies a stored action label into one of three kinds by its position in the ActionsKeys
 * table, and caches the matching enum constant. Positions 0–4 are control actions, 5–13 are
 * terminal keys, and 14 onward are extra keys or characters. Because of this, ControlKey,
 * TERMINAL_ACTION_KEYS and OtherKey must stay in the same order as their slices of the table. The
 * typed getters return the cached constant only when it matches the stored kind, and null
 * otherwise.
 */
package com.valmenex.terminal;

public class TerminalAdditionalActionsKeys {
    public static enum ControlKey {
        Disable,
        IncreaseFontSize,
        DecreaseFontSize,
        Close,
        Hide
    }

    public static enum OtherKey {
        Tab,
        Space,
        CtrlC,
        CtrlX,
        CtrlZ,
        CtrlL,
        Dot,
        Slash,
        Colon,
        Question,
        Minus,
        Dollar
    }

    public static enum TypeActionsKey {
        Control_Key,
        Terminal_Key,
        Other_Key
    }

    private static final TerminalKeys[] TERMINAL_ACTION_KEYS = {
            TerminalKeys.Key_BackSpace,
            TerminalKeys.Key_Esc,
            TerminalKeys.Key_Return,
            TerminalKeys.Key_Ctrl,
            TerminalKeys.Key_Alt,
            TerminalKeys.Key_UpArrow,
            TerminalKeys.Key_DownArrow,
            TerminalKeys.Key_RightArrow,
            TerminalKeys.Key_LeftArrow
    };

    /**
     * Labels in index order. The size of each earlier slice is what getTypeActionsKeys subtracts
     * to index the enum or key array.
     */
    private static final String[] ActionsKeys = {
            "Disabled",
            "Increase font size",
            "Decrease font size",
            "Close",
            "Hide",
            "Key_BackSpace",
            "Key_Esc",
            "Key_Return",
            "Key_Ctrl",
            "Key_Alt",
            "Key_UpArrow",
            "Key_DownArrow",
            "Key_RightArrow",
            "Key_LeftArrow",
            "Tab",
            "Space",
            "Ctrl+C",
            "Ctrl+X",
            "Ctrl+Z",
            "Ctrl+L",
            ".",
            "/",
            ":",
            "?",
            "-",
            "$"
    };

    private String mValue;
    private ControlKey mControlKeyAction;
    private TerminalKeys mTerminalKeysAction;
    private OtherKey mOtherKeyAction;

    private TypeActionsKey mType;

    public TerminalAdditionalActionsKeys(String value) {
        mValue = value;
        // Classification runs here, but getType re-runs it and refreshes the cached constants on
        // every call.
        mType = getType();
    }

    public TypeActionsKey getType() {
        return getTypeActionsKeys(mValue);
    }

    public String getValue() {
        return mValue;
    }

    public TypeActionsKey getTypeActionsKeys(String value) {
        // A label not found in the table leaves the index at 0, so it is treated as the Disable
        // control action. The value must not be null, since equals is called on it.
        int indexSearch = 0;
        for (int i = 0; i < ActionsKeys.length; ++i) {
            if (value.equals(ActionsKeys[i])) {
                indexSearch = i;
                break;
            }
        }
        final TypeActionsKey type;
        if (indexSearch <= 4) {
            type = TypeActionsKey.Control_Key;
            mControlKeyAction = ControlKey.values()[indexSearch];
        } else if (indexSearch <= 13) {
            // Example: "Key_Esc" sits at 6, and 6 minus the 5 control actions gives index 1, which
            // is Key_Esc.
            mTerminalKeysAction = TERMINAL_ACTION_KEYS[indexSearch - ControlKey.values().length];
            type = TypeActionsKey.Terminal_Key;
        } else {
            type = TypeActionsKey.Other_Key;
            // Example: "Ctrl+C" sits at 16, and 16 - 5 - 9 = 2, which is OtherKey.CtrlC.
            mOtherKeyAction = OtherKey.values()[indexSearch - ControlKey.values().length - TERMINAL_ACTION_KEYS.length];
        }
        return type;
    }

    public boolean isEnabled() {
        // Only the exact label "Disabled" counts as off.
        return !mValue.equals(ActionsKeys[0]);
    }

    public ControlKey getControlKey() {
        return mType == TypeActionsKey.Control_Key ? mControlKeyAction : null;
    }

    public TerminalKeys getTerminalKey() {
        return mType == TypeActionsKey.Terminal_Key ? mTerminalKeysAction : null;
    }

    public OtherKey getOtherKey() {
        return mType == TypeActionsKey.Other_Key ? mOtherKeyAction : null;
    }
}
