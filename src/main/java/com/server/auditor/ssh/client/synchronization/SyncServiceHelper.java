/*
 * Turns each request into an Intent for SyncIntentService and starts it through the stored
 * Context. Every Intent passes through initIntent, so each one carries the API key stored at that
 * moment and the same result receiver. Results therefore reach every registered listener,
 * whichever call caused them, so a listener must be added before the call whose result it needs.
 * Entity calls for hosts, SSH keys and rules share sendItem: posts carry a payload but no server
 * id, and deletes carry a server id but no payload.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.api.models.connection.ConnectionWithKeyId;
import com.server.auditor.ssh.client.api.models.pfrule.RuleWithServerId;
import com.server.auditor.ssh.client.api.models.sshkey.SshKey;
import com.server.auditor.ssh.client.api.models.user.User;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the sync service: each call becomes an Intent for SyncIntentService, and its
 * results reach the listeners on the main thread. Calls that need an account are not sent while
 * no one is signed in; the rows they concern keep their status for the next full sync.
 */
public class SyncServiceHelper {

    /**
     * Stays null after the protected constructor, while initIntent and startSyncService both
     * depend on it.
     */
    private Context mContext;
    /**
     * Kept free of duplicates by addListener and notified in insertion order.
     */
    private final List<SyncCallbackResultReceiver> mListeners = new ArrayList<SyncCallbackResultReceiver>();

    /**
     * A single receiver for all Intents; its Handler on the main looper makes onReceiveResult run
     * on the main thread, whatever thread the service replies from.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Iterates a copy so a listener can add or remove listeners, itself included, during
            // the callback without a ConcurrentModificationException.
            for (SyncCallbackResultReceiver listener : new ArrayList<SyncCallbackResultReceiver>(mListeners)) {
                listener.onServiceCallback(resultCode, resultData);
            }
        }
    };

    protected SyncServiceHelper() {
    }

    public SyncServiceHelper(Context context) {
        mContext = context;
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        // Duplicates are judged by equals, so adding an equal listener twice still gives one
        // callback per result.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        mListeners.remove(listener);
    }

    /**
     * The receiver is stored under a literal key rather than a SyncConstants one, so the service
     * must read that same string.
     */
    protected Intent initIntent(String action) {
        Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(action);
        // The key is read when the Intent is built, so an Intent reflects the account of that
        // moment and not a later sign-in.
        setApiKeyToIntent(intent);
        intent.putExtra("bundle_result_receiver", mResultReceiver);
        return intent;
    }

    protected void setApiKeyToIntent(Intent intent) {
        intent.putExtra(SyncConstants.Bundle.BUNDLE_API_KEY, ServerAuditorStorage.getInstance().getApiKey());
    }

    protected void startSyncService(Intent intent) {
        mContext.startService(intent);
    }

    /**
     * Signed in means the stored API key is not empty.
     */
    private static boolean hasAccount() {
        return !ServerAuditorStorage.getInstance().isEmptyApiKey();
    }

    private void startWithAccount(String action) {
        if (hasAccount()) {
            startSyncService(initIntent(action));
        }
    }

    /**
     * Nothing is sent without an account. For example, postHost(item, 5) sends the payload and
     * database id 5 with no server id, while deleteHost(42, 5) sends database id 5 and server id
     * 42 with no payload.
     */
    private void sendItem(String action, Parcelable item, int idInDb, Integer idOnServer) {
        if (hasAccount()) {
            Intent intent = initIntent(action);
            if (item != null) {
                intent.putExtra(SyncConstants.Bundle.BUNDLE_JSON, item);
            }
            intent.putExtra(SyncConstants.Bundle.BUNDLE_ID_IN_DATABASE, idInDb);
            if (idOnServer != null) {
                intent.putExtra(SyncConstants.Bundle.BUNDLE_ID_ON_SERVER, idOnServer.intValue());
            }
            startSyncService(intent);
        }
    }

    /**
     * Not gated by hasAccount, since signing in is how a key is obtained; the Intent still carries
     * whatever key is stored, possibly an empty one.
     */
    public void startLogin(String username, String passwordHash) {
        Intent intent = initIntent(SyncConstants.Actions.ACTION_LOGIN);
        intent.putExtra(User.BUNDLE_USERNAME, username);
        intent.putExtra(User.BUNDLE_PASSWORD2, passwordHash);
        startSyncService(intent);
    }

    public void checkUserName(String username) {
        Intent intent = initIntent(SyncConstants.Actions.ACTION_CHECK_USERNAME);
        try {
            // URL-encodes the name, so "a b" becomes "a+b"; every Java platform supports UTF-8, so
            // the catch only guards the checked exception.
            intent.putExtra(SyncConstants.Bundle.BUNDLE_ENTITY, URLEncoder.encode(username, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        startSyncService(intent);
    }

    public void registration(User user) {
        Intent intent = initIntent(SyncConstants.Actions.ACTION_REGISTRATION);
        // Registration also runs without an account and sends the user as a Gson JSON string
        // rather than a Parcelable.
        intent.putExtra(SyncConstants.Bundle.BUNDLE_ENTITY, new Gson().toJson(user));
        startSyncService(intent);
    }

    public void getUserProfile() {
        startWithAccount(SyncConstants.Actions.ACTION_GET_USER_PROFILE);
    }

    public void getUSerSubscriptionInfo() {
        startWithAccount(SyncConstants.Actions.ACTION_GET_USER_SUBSCRIPTION_INFO);
    }

    public void startFirstSync() {
        startWithAccount(SyncConstants.Actions.ACTION_FIRST_SYNC);
    }

    public void startFullSync() {
        startWithAccount(SyncConstants.Actions.ACTION_FULL_SYNC);
    }

    public void regenerateCryptoSpec() {
        startWithAccount(SyncConstants.Actions.ACTION_REGENERATE_CRYPTO_SPECS);
    }

    public void startChangePassword(ChangePasswordModel model) {
        if (hasAccount()) {
            Intent intent = initIntent(SyncConstants.Actions.ACTION_CHANGE_PASSWORD);
            intent.putExtra(SyncConstants.Bundle.BUNDLE_ENTITY, new Gson().toJson(model));
            startSyncService(intent);
        }
    }

    public void postHost(ConnectionWithKeyId item, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_POST_HOST, item, idInDb, null);
    }

    /**
     * The argument order differs between these methods: putHost takes idInDb before idOnServer,
     * but putSshKey, putRule and every delete take idOnServer first.
     */
    public void putHost(ConnectionWithKeyId item, int idInDb, int idOnServer) {
        sendItem(SyncConstants.Actions.ACTION_PUT_HOST, item, idInDb, idOnServer);
    }

    public void deleteHost(int idOnServer, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_DELETE_HOST, null, idInDb, idOnServer);
    }

    public void postSshKey(SshKey item, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_POST_SSH_KEY, item, idInDb, null);
    }

    public void putSshKey(SshKey item, int idOnServer, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_PUT_SSH_KEY, item, idInDb, idOnServer);
    }

    public void deleteSshKey(int idOnServer, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_DELETE_SSH_KEY, null, idInDb, idOnServer);
    }

    public void postRule(RuleWithServerId item, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_POST_RULE, item, idInDb, null);
    }

    public void putRule(RuleWithServerId item, int idOnServer, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_PUT_RULE, item, idInDb, idOnServer);
    }

    public void deleteRule(int idOnServer, int idInDb) {
        sendItem(SyncConstants.Actions.ACTION_DELETE_RULE, null, idInDb, idOnServer);
    }
}
