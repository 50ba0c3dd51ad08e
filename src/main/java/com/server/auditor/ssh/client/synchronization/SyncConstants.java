/*
 * Shared constants for the sync layer: action names for requested operations, relative REST paths,
 * result codes, keys for values passed in a bundle, and the display format for the last sync time.
 * Nested static classes group them by use, and none of them holds any logic.
 */
package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SyncConstants {

    public static final String KEY_HASH_JSON = "key_hash_json";

    //Actions
    public static class Actions {
        /**
         * Each value is distinct within Actions, but several strings do not follow the field names
         * (ACTION_GET_SSH_KEYS is "action_get_ssh_key", ACTION_GET_FIRST_RULES is
         * "action_get_first_rule"), so the text cannot be derived from the name.
         */
        public static final String ACTION_REGISTRATION = "action_registration";
        public static final String ACTION_GET_USER_SUBSCRIPTION_INFO = "action_get_user_subscription_info";
        public static final String ACTION_CHECK_USERNAME = "action_check_username";
        public static final String ACTION_LOGIN = "action_login";
        public static final String ACTION_RELOGIN = "action_relogin";
        public static final String ACTION_GET_USER_PROFILE = "action_get_user_profile";
        public static final String ACTION_POST_SSH_KEY = "action_post_ssh_key";
        public static final String ACTION_PUT_SSH_KEY = "action_put_ssh_key";
        public static final String ACTION_DELETE_SSH_KEY = "action_delete_ssh_key";
        public static final String ACTION_GET_FIRST_SSH_KEYS = "action_get_first_ssh_keys";
        public static final String ACTION_GET_SSH_KEYS = "action_get_ssh_key";
        public static final String ACTION_GET_HOSTS = "action_get_host";
        public static final String ACTION_GET_FIRST_HOSTS = "action_get_first_host";
        public static final String ACTION_POST_HOST = "action_post_host";
        public static final String ACTION_PUT_HOST = "action_put_host";
        public static final String ACTION_DELETE_HOST = "action_delete_host";
        public static final String ACTION_GET_SETTINGS = "action_get_settings";
        public static final String ACTION_PUT_SETTINGS = "action_put_settings";
        public static final String ACTION_FIRST_SYNC = "action_first_sync";
        public static final String ACTION_FULL_SYNC = "action_full_sync";
        public static final String ACTION_REGENERATE_CRYPTO_SPECS = "action_regenerate_crypto_specs";
        public static final String ACTION_CHANGE_PASSWORD = "action_change_password";
        public static final String ACTION_GET_RULES = "action_get_rules";
        public static final String ACTION_GET_FIRST_RULES = "action_get_first_rule";
        public static final String ACTION_DELETE_RULE = "action_delete_rule";
        public static final String ACTION_POST_RULE = "action_post_rule";
        public static final String ACTION_PUT_RULE = "action_put_rule";

        /**
         * These arrays list the ordered steps of the first and the full sync. Both run settings,
         * then SSH keys, hosts and rules, and they differ only in using the FIRST variants of the
         * get actions.
         */
        public static final String ACTION_FIRTS_SYNC_ARRAY[] = new String[]{ACTION_GET_SETTINGS, ACTION_GET_FIRST_SSH_KEYS,
                ACTION_GET_FIRST_HOSTS, ACTION_GET_FIRST_RULES};
        public static final String ACTION_FULL_SYNC_ARRAY[] = new String[]{ACTION_GET_SETTINGS, ACTION_GET_SSH_KEYS,
                ACTION_GET_HOSTS, ACTION_GET_RULES};

        public static final String SPECIFIC_HANDLER_SSH_KEY = "ssh_key";
        public static final String SPECIFIC_HANDLER_HOST = "host";
        public static final String SPECIFIC_HANDLER_RULE = "rule";
    }

    //Uri
    public static class RequestUris {
        /**
         * Paths are relative and start with /api/v1/, so a base address has to be prepended before
         * a request is made.
         */
        public static final String URI_AUTHENTICATION = "/api/v1/token/auth/";
        public static final String URI_REGISTRATION = "/api/v1/user/";
        /**
         * Ends with "username=" so the name being checked is appended directly to complete the
         * query.
         */
        public static final String URI_CHECK_USER_NAME = "/api/v1/check_username/?username=";
        public static final String URI_USER_PROFILE = "/api/v1/account/profile/";
        public static final String URI_SSH_KEY = "/api/v1/terminal/ssh_key/";
        /**
         * The _GET variants add a query with limit=100, asking for up to 100 records per response;
         * the plain paths have no query.
         */
        public static final String URI_SSH_KEY_GET = "/api/v1/terminal/ssh_key/?=&limit=100";
        public static final String URI_CONNECTION = "/api/v1/terminal/connection/";
        public static final String URI_CONNECTION_GET = "/api/v1/terminal/connection/?=&limit=100";
        public static final String URI_SETTINGS = "/api/v1/setting/mobile/";
        public static final String URI_USER_SUBSCRIPTION = "/api/v1/last_subscription/";
        public static final String URI_REGENERATE_CRYPTO_SPECS = "/api/v1/crypto/regenerate/";
        public static final String URI_CHANGE_PASSWORD = "/api/v1/user_change_password/";
        public static final String URI_PF_RULE = "/api/v1/terminal/pf_rules/";
        public static final String URI_PF_RULE_GET = "/api/v1/terminal/pf_rules/?=&limit=100";
    }

    //ResultCodes
    public static class ResultCode {
        /**
         * START_FULL_SYNC at 1000 lies outside the HTTP status values used here (401, 200), and
         * NULL_RESPONCE at -1 lies below them, so neither collides with a real status.
         */
        public static final int START_FULL_SYNC = 1000;
        public static final int UNAUTHORIZED = 401;
        public static final int NULL_RESPONCE = -1;
        /**
         * Both success codes equal 200, so the code alone cannot tell a first-sync success from a
         * full-sync success.
         */
        public static int FIRST_SYNC_RESULT_SUCCESS = 200;
        public static int FULL_SYNC_RESULT_SUCCESS = 200;
    }

    //Bundle
    public static class Bundle {
        /**
         * These are keys for values in an android.os.Bundle. This nested class shares the simple
         * name Bundle, so code that needs both must qualify one of them.
         */
        public static String BUNDLE_ACTION = "bundle_action";
        public static String BUNDLE_RESULT = "bundle_result";
        public static String BUNDLE_API_KEY = "bundle_api_key";
        public static String BUNDLE_ID_ON_SERVER = "bundle_id_on_server";
        public static String BUNDLE_ID_IN_DATABASE = "bundle_id_in_database";
        public static String BUNDLE_JSON = "bundle_json";
        public static String BUNDLE_ENTITY = "bundle_entity";
    }

    public static class LastSyncTime {
        /**
         * Produces text such as "Mar 05 14:07:09": month abbreviation, two-digit day and 24-hour
         * time, with no year. Locale.US keeps the month names in English regardless of the device
         * language.
         */
        public static final SimpleDateFormat sLastSyncFormat = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US);
    }

}
