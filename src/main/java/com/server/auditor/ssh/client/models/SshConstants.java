/*
 * Collects the names and numbers that the app's parts pass to each other: integer request, result,
 * mode and item codes, string keys for extras and saved settings, SQLite table and column names,
 * and some default values. Nothing here holds state or runs code. Every member is a compile-time
 * constant, so Java copies its value into each class that reads it, and a changed value takes
 * effect there only once that class is rebuilt. The constants are sorted into nested classes by
 * feature, and the integer codes of different groups mostly sit in separate numeric ranges, so a
 * code carries one meaning.
 */
package com.server.auditor.ssh.client.models;

/**
 * Declared abstract so the outer holder cannot be instantiated directly; it serves only as a
 * namespace for the nested classes.
 */
public abstract class SshConstants {

    /**
     * Unlike the other holders, this one is final rather than abstract, so it cannot be subclassed
     * but can be instantiated.
     */
    public static final class SupportedOS {
        public static final String UNKNOWN = "Unknown";
    }

    /**
     * Edit mode codes 114 to 119, plus the string keys that name the edit mode, the edited item's
     * id and related values.
     */
    public static abstract class SshEditConnections {
        /**
         * The four credential variants count down from 117 to 114, and the two general edit codes
         * 118 and 119 follow above them; no code in 114–119 is reused by another group in this
         * file.
         */
        public static final int EDIT_WITHOUT_PASSANDKEY = 117;
        public static final int EDIT_PASS_AND_KEY = 116;
        public static final int EDIT_ONLY_KEY = 115;
        public static final int EDIT_ONLY_PASSWORD = 114;
        public static final int EDIT_RECENT_CONNECTION = 118;
        public static final int EDIT_CONNECTION = 119;
        public static final String EDIT_CONNECTION_MODE = "editConnectionMode";
        public static final String ID_LIST_ITEM_OF_EDIT = "idListItemOfEdit";
        /**
         * The name and the text differ: LAST_URI is the text "lastHost", and any code that uses
         * the literal must match that text.
         */
        public static final String LAST_URI = "lastHost";
        public static final String EDIT_PASSWORD = "editPassword";
        public static final String EDIT_MODE = "editMode";
    }

    /**
     * This class hold all constants values related to connection screen
     */
    public static abstract class SshConnections {
        public static final String CONNECTION_MODE = "connectionMode";
        /**
         * Connection mode codes 105–107 come just after the creation codes 100–103 of
         * SshConnectionsChange, so the two sets never share a value.
         */
        public static final int CONNECT_WITH_ONLY_PASSWORD = 105;
        public static final int CONNECT_WITH_ONLY_KEY = 106;
        public static final int CONNECT_WITH_PASANDKEY = 107;
        /**
         * The text "parameter_history" has nothing to do with the constant's name; what matters is
         * the text.
         */
        public static final String CURRENT_CONNECTION_ID = "parameter_history";
        public static final String PARAMETER_CONNECTION = "parameter_connection";
        public static final String START_COMMAND = "start_command";
        public static final String PORT_FORWARDING_CONNECTION = "export_key_connection";
        public static final String TERMINAL_CONNECTION = "terminal_connection";
        public static final String EXPORT_KEY_CONNECTION = "export_key_connection";
        /**
         * 113 is the plain password request, and 150, 151 and 152 are variants named for the
         * failure that came before them; the 150s keep them apart from every other code here.
         */
        public static final int REQUEST_PASSWORD_AND_CONNECT = 113;
        public static final int REQUEST_PASSWORD_AND_CONNECT_AFTER_INVALID_KEY = 150;
        public static final int REQUEST_PASSWORD_AND_CONNECT_AFTER_KEY_AUTH_FAILED = 151;
        public static final int REQUEST_PASSWORD_AND_CONNECT_AFTER_INCORRECT_PASSWORD = 152;
    }

    /**
     * Creation codes and keys; Password_Mode and Key_Mode are the small values 0 and 1, well apart
     * from the 100–103 creation codes.
     */
    public static abstract class SshConnectionsChange {
        public static final int Password_Mode = 0;
        public static final int Key_Mode = 1;
        /**
         * This differs from SshConnections.CONNECTION_MODE ("connectionMode") only in its capital
         * C, so the two are distinct keys, and a value stored under one is not found under the
         * other.
         */
        public static final String CONNECTION_MODE = "ConnectionMode";
        /**
         * Creation codes cover 100–103, but the declaration order does not follow the numbers:
         * CREATE_WITH_ONLY_KEY is 101.
         */
        public static final int CREATE_WITH_ONLY_PASSWORD = 100;
        public static final int CREATE_WITH_PASANDKEY = 102;
        public static final int CREATE_WITHOUT_PASANDKEY = 103;
        public static final int CREATE_WITH_ONLY_KEY = 101;
        /**
         * SshKeyManager.KeyId has the same text "KeyId", so both constants name one and the same
         * key.
         */
        public static final String KEY_ID = "KeyId";
        public static final String CREATE_PASSWORD_KEY_MODE = "create_password_key_mode";
        public static final String SAVED_KEY_ID = "savedKeyId";
    }

    /**
     * Key manager request codes 1 to 5, string keys for key fields, and the SQLite database, table
     * and column names for stored keys.
     */
    public static abstract class SshKeyManager {
        /**
         * The request codes 1 to 5 are declared out of numeric order, and each value appears only
         * once within this group.
         */
        public static final int Request_Code_Choose = 3;
        public static final int Request_Code_New_public_key = 1;
        public static final int Request_Code_Edit_public_key = 2;
        public static final int Request_Code_Generate_Key = 4;
        public static final int REQUEST_CODE_FOR_START_KEY_MANAGER = 5;
        public static final String PublicKey = "publickey";
        public static final String NumberOfEditKey = "editKey";
        public static final String CountOfKey = "countOfKeys";
        /**
         * PrivateKey and PassPhrase have the same text as the SQLitePrivateKey and
         * SQLitePassPhrase column names; changing the text of one constant does not change the
         * other.
         */
        public static final String PrivateKey = "privateKey";
        public static final String PassPhrase = "passPhrase";
        public static final String KeyGeneretedSuccess = "KeyGeneretedSuccessfully";
        public static final String KeyId = "KeyId";
        public static final String KeyForPrepareEditPublicKey = "prepareEditPublicKey";
        public static final String KeyForPrepareEditTitle = "prepareEditTitle";
        /**
         * Changing the database or table text makes the code address a different store from the
         * one already written.
         */
        public static final String SQLiteDataBaseName = "myDataBaseWithPublicKeys";
        public static final String SQLiteTableBaseName = "myTableWithPublicKeys";
        /**
         * "_id" is the row-id column name that Android's CursorAdapter requires in its cursor.
         */
        public static final String SQLiteIdColumn = "_id";
        public static final String SQLitePublicKey = "publicKey";
        public static final String SQLitePrivateKey = "privateKey";
        /**
         * The creation time and the creation date are kept as two separate columns, not as one
         * timestamp.
         */
        public static final String SQLiteTime = "timeOfCreateKey";
        public static final String SQLiteDate = "dateOfCreateKey";
        public static final String SQLiteTitleOfKey = "title";
        public static final String SQLitePassPhrase = "passPhrase";
        /**
         * The text is spelled "titlteOfKey", and readers must use exactly that text.
         */
        public static final String TitleOfKey = "titlteOfKey";
        public static final String IdOfKeyOfDataBase = "idOfKeyOfDataBase";
    }

    /**
     * Result codes 108–112 and 121–124; the password-request and edit codes of other groups fill
     * 113–119 between them, so every code from 100 to 124 stays distinct.
     */
    public static abstract class SshResultActivityCode {
        public static final int RESULT_CANCELED_BY_USER = 108;
        public static final int RESULT_CONNECTION_FAILED = 109;
        public static final int RESULT_AUTHORIZATION_EXCEPTION = 110;
        public static final int RESULT_REQUEST_PASSWORD = 111;
        public static final int RESULT_REQUEST_SAVEV_PASSWORD = 112;
        public static final int RESULT_SOCKET_EXCEPTION = 121;
        public static final int RESULT_UNKNOWN_HOST_EXCEPTION = 122;
        public static final int RESULT_CONNECT_EXCEPTION = 123;
        public static final int RESULT_INVALID_KEY_EXCEPTION = 124;
    }

    /**
     * This class hold the preferences constant values
     */
    public static abstract class PreferencesConstants {
        /**
         * Keys for saved settings, listed together with their default values.
         */
        public static final String KEY_TIMEOUT = "ssh_connection_timeout";
        public static final String PATH = "path";
        public static final String VolumeUp = "volumeUp";
        public static final String VolumeDown = "volumeDown";
        /**
         * DefaultVolumeUp, DefaultVolumeDown and DefaultShakeAction all have the same text,
         * "Disabled".
         */
        public static final String DefaultVolumeUp = "Disabled";
        public static final String DefaultVolumeDown = "Disabled";
        public static final String TimerClosing = "timeClosing";
        /**
         * DefaultFontSize, TermerClosingDefault, DefaultSizeBackBuffer and DefaultScrollSize hold
         * numbers as text ("12", "-1", "1000", "2"), so code that needs an int must parse them;
         * DEFAULT_KEEP_ALIVE_INTERVAL and DEFAULT_TIMEOUT, by contrast, are already ints.
         */
        public static final String DefaultFontSize = "12";
        public static final String TermerClosingDefault = "-1";
        public static final String DefaultEmulation = "xterm";
        public static final String SizeBackBuffer = "sizeBackBuffer";
        public static final String DefaultSizeBackBuffer = "1000";
        public static final String DefaultScrollSize = "2";
        public static final String FontSize = "fontSize";
        public static final String EMULATION = "emulationkey";
        public static final String TERMINAL_FONT = "fontTerminal";
        public static final String DEFAULT_TERMINAL_FONT = "Monospace";
        public static final String UseCrashReports = "use_crash_reports";
        /**
         * The text ends in "_new", which the constant's name does not show.
         */
        public static final String COMPRESSION_LEVEL = "compression_level_new";
        public static final String MORE_INFO = "more_info_for_files";
        public static final String CLOSE_STATE_NOTIFICATION = "close_notification";
        public static final String NOTIFICATION = "notification";
        public static final String SHOW_HIDDEN = "show_hidden_settings";

        public static final String IS_LAST_KEYBOARD_OPENED = "is_last_keyboard_state";
        public static final String IS_LAST_MODE_STATE_EDIT = "is_last_mode_state_edit";
        public static final String PreventSleeping = "preventSleeping";
        /**
         * The text is spelled "zoon", and readers must use exactly that text.
         */
        public static final String IS_PINCH_ENABLED = "is_pinch_to_zoon_enabled";
        public static final String SWIPE_TIMER = "swipe_timer_serverauditor";

        public static final String USE_ADDITIONAL_KEYBOARD = "additional_popup_showing_settings";
        public static final String DefaultShakeAction = "Disabled";
        public final static String ShakeAction = "shake_action";
        public final static String SHAKE_SENSITIVITY = "shake_sensitivity";
        public static final String KEY_KEEP_ALIVE_INTERVAL = "keep_alive_interval";
        public static final String KEY_KEEP_ALIVE_MAX_COUNT = "keep_alive_max_count";
        public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 60;
        public static final int DEFAULT_KEEP_ALIVE_MAX_COUNT = 1;
        public static final String KEY_PREFS_VISIT_US = "visit_site";
        public static final String KEY_PREFS_SEND_EMAIL = "send_email";
        public static final String KEY_GET_OS_TYPE = "host_os_permission";
        public static final String UPDATE = "update";
        public static final String KEY_ENABLE_INPUT_LINE = "input_line_mode";
        /**
         * This is the only boolean default in the class, and it is false.
         */
        public static final boolean DEFAULT_ENABLE_INPUT_LINE = false;
        public static final String PIN_CODE_USE = "use_pin_code";
        public static final String PIN_CATEGORY = "pin_category";
        public static final String PIN_CODE_TIME = "pin_code_time";
        public static final int DEFAULT_TIMEOUT = 60;
        public static final int DEFAULT_TIMER_TICK = 2;
        public static final String TERMINAL_SCHEME = "color_scheme_settings";
        public static final String ColorFont = "colorFont";
        public static final String ColorBack = "colorBack";
        public static final String ColorCursor = "colorCursor";
        public static final String ColorSelection = "colorSelection";
        public static final String USE_PRO_SYNC = "use_pro_sync";
        public static final String PRO_PROFILE = "pro_profile";
        public static final String PRO_VERISON = "pro_version";
        public static final String PRO_SYNCHRONIZE_NOW = "pro_synchronize_immediately";
        public static final String PRO_SET_MASTER_PASS = "pro_master_pass";
        public static final String USE_PRO_ENCRYPTION = "pro_encryption";

        /**
         * Keys for the Pro settings; LAST_SYNC_DATETIME_DEFAULT and SYNCRONIZATION hold readable
         * phrases rather than key-style identifiers.
         */
        public static abstract class Pro {
            public static final String LOCK_PATTERN_PASS = "lock_pattern_pass";
            public static final String LOCK_PATTERN_USE_KEY = "use_lock_pattern";
            public static final String LAST_SYNC_DATETIME_DEFAULT = "Your are not synced";
            public static final String TERMINAL_TABS_KEY = "terminal_tabs_settings";
            /**
             * These three value texts share the TERMINAL_TABS prefix with TERMINAL_TABS_KEY above.
             */
            public static final String TERMINAL_TABS_HIDE = "hide";
            public static final String TERMINAL_TABS_SHOW_TIME = "show_time";
            public static final String TERMINAL_TABS_SHOW_ALWAYS = "show_always";
            public static final String SYNCRONIZATION = "Synchronization...";
            public static final String CHANGE_PASS_KEY = "change_pass_key";
            public static final String USE_TABS_KEY = "use_tabs_key";
            public static final String LOGIN_KEY = "login_key";
            public static final String LOGOUT_KEY = "logout_key";
            public static final String SYNC_KEY = "sync_key";
            public static final String LAST_SYNC_DATETIME = "last_sync_datetime";
            public static final String GO_PRO = "go_pro";
            public static final String MORE_KEY = "more_key";
        }

        /**
         * Names of stored encryption entries; this class holds only the key names, never the
         * secrets themselves, and SYNC_SECRET_KEY's text begins with "remote" rather than "sync".
         */
        public static abstract class Encryption {
            public static final String LOCAL_SECRET_KEY = "local_secret_key";
            public static final String SYNC_SECRET_KEY = "remote_secret_key";
            public static final String MASTER_PASSWORD_HASH = "master_password_hash";
            public static final String SYNC_HMAC_SECRET_KEY = "remote_hmac_secret_key";
        }
    }

    public static abstract class ExtraKeys {
        public static final String SSH_KEY = "ssh_key_extra";
    }

    /**
     * Item ids 10 to 17, consecutive and all distinct.
     */
    public static abstract class Connections {
        public static final int ID_CLOSE_QUICK_ITEM = 10;
        public static final int ID_DISCARD_QUICK_ITEM = 11;
        public static final int ID_EDIT_QUICK_ITEM = 12;
        public static final int ID_STAR_QUICK_ITEM = 13;
        public static final int ID_CONNECT_QUICK_ITEM = 14;
        public static final int ID_CHANGE_AND_CONNECT_ITEM = 15;
        public static final int ID_ADD_TO_HOST_ITEM = 16;
        public static final int ID_AUTO_RUN_ITEM = 17;
    }

    /**
     * This class hold ssh-exception constants values
     */
    public static abstract class EXCEPTION {
        /**
         * String keys and message texts sit beside the integer codes; REJECT_HOST_KEY and
         * INVALIDE_KEY_EXCEPTON are readable phrases with spaces.
         */
        public static final String EXCEPTION_MESSAGE = "exceptionMessage";
        public static final String REJECT_HOST_KEY = "reject HostKey";
        public static final String INVALIDE_KEY_EXCEPTON = "invalid private key";
        /**
         * Codes 200–206 form a range of their own, apart from the 108–124 result codes, and the
         * reject-host-key code takes 206, after EXCEPTION_UNKNOWN at 205.
         */
        public static final int EXCEPTION_JSCH_AUTORIZE = 200;
        public static final int EXCEPTION_JSCH_INVALIDE_KEY = 201;
        public static final int EXCEPTION_JAVA_UNKNOWN_HOST = 202;
        public static final int EXCEPTION_JAVA_SOCKET = 203;
        public static final int EXCEPTION_JAVA_CONNECT = 204;
        public static final int EXCEPTION_UNKNOWN = 205;
        public static final int EXCEPTION_JSCH_REJECT_HOST_KEY = 206;
        public static final String AUTH_EXCEPTION = "Auth cancel";
    }
}
