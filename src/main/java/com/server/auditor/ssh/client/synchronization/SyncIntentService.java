/*
 * Runs the app's sync requests on the IntentService worker thread. Each incoming intent's action
 * becomes one or more RequestRunner objects, which are queued in queueRequestRunners and run one
 * after another by executeRequestRunners; that method reports the last result code and the action
 * to the caller's ResultReceiver. mUriMap supplies the HTTP method, the response class and, for
 * list reads, the path for most actions. A full sync first re-sends locally failed updates and
 * deletes for SSH keys, hosts and rules, handling them synchronously through SyncDelayedHelper by
 * re-entering onHandleIntent. It then marks all rows of three tables as syncing and queues the
 * list reads. The nested calls share the queue, mApiKey and mStopCode with the outer call, which
 * is why mAction and mResultReceiver are saved and restored around them.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.api.ApiAdapterAbstract;
import com.server.auditor.ssh.client.api.HostsApiAdapter;
import com.server.auditor.ssh.client.api.PFApiAdapter;
import com.server.auditor.ssh.client.api.SshKeyApiAdapter;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.api.models.CheckUserName;
import com.server.auditor.ssh.client.api.models.CryptoSpec;
import com.server.auditor.ssh.client.api.models.SASettings;
import com.server.auditor.ssh.client.api.models.SASettingsFullData;
import com.server.auditor.ssh.client.api.models.changepassword.ChangePasswordBadRequestModel;
import com.server.auditor.ssh.client.api.models.connection.ConnectionBadRequest;
import com.server.auditor.ssh.client.api.models.connection.ConnectionsFullData;
import com.server.auditor.ssh.client.api.models.pfrule.RuleWithServerId;
import com.server.auditor.ssh.client.api.models.pfrule.RulesFullData;
import com.server.auditor.ssh.client.api.models.sshkey.SshKeyBadRequest;
import com.server.auditor.ssh.client.api.models.sshkey.SshKeysFullData;
import com.server.auditor.ssh.client.api.models.user.User;
import com.server.auditor.ssh.client.api.models.user.UserBadRequest;
import com.server.auditor.ssh.client.api.models.user.UserProfile;
import com.server.auditor.ssh.client.api.models.user.UserSubscrioption;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.SshConnectionsSQLiteHelper;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.encryption.EncryptByAnnotation;
import com.server.auditor.ssh.client.encryption.RemoteCryptor;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.interfaces.IdsAndStatusHavable;
import com.server.auditor.ssh.client.restclient.RequestBuilder;
import com.server.auditor.ssh.client.restclient.RequestGetter;
import com.server.auditor.ssh.client.restclient.RequestRunner;
import com.server.auditor.ssh.client.restclient.RequestRunnerBuilder;
import com.server.auditor.ssh.client.restclient.RequestSpecContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SyncIntentService extends IntentService {

    /**
     * Action of the intent being handled; nested calls overwrite it and SyncDelayedHelper puts it
     * back.
     */
    private String mAction;
    /**
     * Taken from the "bundle_result_receiver" extra; it is null when the intent has none, and
     * executeRequestRunners then skips reporting.
     */
    private ResultReceiver mResultReceiver;
    /**
     * Requests waiting to run; each executeRequestRunners call drains it, including the calls made
     * by nested requests, and it is cleared when a run stops early.
     */
    private BlockingQueue<RequestRunner> queueRequestRunners = new LinkedBlockingQueue<>();
    // Result code of the last run that stopped on no network or logged out user, else 0.
    private int mStopCode;
    /**
     * Kept between intents handled by this instance; it is replaced only when a bundle carries
     * BUNDLE_API_KEY, otherwise the previous value is reused.
     */
    private ApiKey mApiKey;
    /**
     * Maps each action name to its request spec; the actions handled by the explicit branches of
     * onHandleIntent (login, registration, first and full sync and so on) are not in it.
     */
    private static final Map<String, RequestSpecContainer> mUriMap = new HashMap<>();
    private static final String sNameSyncIntentService = "SyncIntentService";

    static {
        mUriMap.put("action_get_settings", new RequestSpecContainer(SASettingsFullData.class,
                RequestBuilder.RequestType.GET));
        mUriMap.put("action_put_settings", new RequestSpecContainer(SASettings.class,
                RequestBuilder.RequestType.PUT));

        // The list reads use limit=100, so longer lists arrive in pages that the handlers follow
        // through the response meta's next link. The "first" and plain variants share class and
        // path and differ only in the action name the handlers branch on.
        mUriMap.put("action_get_host", new RequestSpecContainer(ConnectionsFullData.class,
                RequestBuilder.RequestType.GET, "/api/v1/terminal/connection/?=&limit=100"));
        mUriMap.put("action_get_first_host", new RequestSpecContainer(ConnectionsFullData.class,
                RequestBuilder.RequestType.GET, "/api/v1/terminal/connection/?=&limit=100"));
        mUriMap.put("action_post_host", new RequestSpecContainer(ConnectionBadRequest.class,
                RequestBuilder.RequestType.POST));
        mUriMap.put("action_put_host", new RequestSpecContainer(ConnectionBadRequest.class,
                RequestBuilder.RequestType.PUT));
        mUriMap.put("action_delete_host", new RequestSpecContainer(ConnectionBadRequest.class,
                RequestBuilder.RequestType.DELETE));

        mUriMap.put("action_get_ssh_key", new RequestSpecContainer(SshKeysFullData.class,
                RequestBuilder.RequestType.GET, "/api/v1/terminal/ssh_key/?=&limit=100"));
        mUriMap.put("action_get_first_ssh_keys", new RequestSpecContainer(SshKeysFullData.class,
                RequestBuilder.RequestType.GET, "/api/v1/terminal/ssh_key/?=&limit=100"));
        mUriMap.put("action_post_ssh_key", new RequestSpecContainer(SshKeyBadRequest.class,
                RequestBuilder.RequestType.POST));
        mUriMap.put("action_put_ssh_key", new RequestSpecContainer(SshKeyBadRequest.class,
                RequestBuilder.RequestType.PUT));
        mUriMap.put("action_delete_ssh_key", new RequestSpecContainer(SshKeyBadRequest.class,
                RequestBuilder.RequestType.DELETE));

        mUriMap.put("action_get_first_rule", new RequestSpecContainer(RulesFullData.class,
                RequestBuilder.RequestType.GET, "/api/v1/terminal/pf_rules/?=&limit=100"));
        mUriMap.put("action_get_rules", new RequestSpecContainer(RulesFullData.class,
                RequestBuilder.RequestType.GET, "/api/v1/terminal/pf_rules/?=&limit=100"));
        mUriMap.put("action_post_rule", new RequestSpecContainer(RuleWithServerId.class,
                RequestBuilder.RequestType.POST));
        mUriMap.put("action_put_rule", new RequestSpecContainer(RuleWithServerId.class,
                RequestBuilder.RequestType.PUT));
        mUriMap.put("action_delete_rule", new RequestSpecContainer(RuleWithServerId.class,
                RequestBuilder.RequestType.DELETE));

        mUriMap.put("action_regenerate_crypto_specs", new RequestSpecContainer(CryptoSpec.class,
                RequestBuilder.RequestType.GET));
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread; it also serves as
     * the log tag.
     */
    public SyncIntentService() {
        super(sNameSyncIntentService);
    }

    public SyncIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent without extras is dropped with only a log entry, so nothing is sent to any
        // receiver.
        if (bundle == null) {
            Log.e(sNameSyncIntentService, "Bundle is null");
            return;
        }
        mResultReceiver = intent.getParcelableExtra("bundle_result_receiver");
        mAction = intent.getAction();
        // Absent extras leave these null, and the nulls are passed on to the builders as they are.
        Integer idOnServer = null;
        Integer idInDatabase = null;
        String json = null;
        String entity = null;

        RequestBuilder requestBuilder = new RequestBuilder();
        RequestRunnerBuilder requestRunnerBuilder = new RequestRunnerBuilder();

        if( bundle.containsKey(SyncConstants.Bundle.BUNDLE_API_KEY) ){ mApiKey = bundle.getParcelable(SyncConstants.Bundle.BUNDLE_API_KEY); }
        if( bundle.containsKey(SyncConstants.Bundle.BUNDLE_ID_ON_SERVER) ){ idOnServer = bundle.getInt(SyncConstants.Bundle.BUNDLE_ID_ON_SERVER); }
        if( bundle.containsKey(SyncConstants.Bundle.BUNDLE_ID_IN_DATABASE) ){ idInDatabase = bundle.getInt(SyncConstants.Bundle.BUNDLE_ID_IN_DATABASE); }
        // The parcelable payload is serialized here, encrypted or not depending on the action (see
        // makeJson).
        if( bundle.containsKey(SyncConstants.Bundle.BUNDLE_JSON)){
            Parcelable p = bundle.getParcelable(SyncConstants.Bundle.BUNDLE_JSON);
            json = makeJson(mAction, p);
        }
        if( bundle.containsKey(SyncConstants.Bundle.BUNDLE_ENTITY) ){ entity = bundle.getString(SyncConstants.Bundle.BUNDLE_ENTITY); }

        RequestRunner requestRunner;

        // Login and relogin build the token request from the username and password2 in the bundle,
        // independent of any stored API key; the response is parsed as ApiKey.
        if( mAction.equals("action_login") || mAction.equals("action_relogin")){
            User user = new User(bundle);
            requestRunner = new RequestRunner(mAction, ApiKey.class,
                    RequestGetter.getAuthenticationRequest("/api/v1/token/auth/",
                            user.getUsername(), user.getPassword2()));

            queueRequestRunners.add(requestRunner);

        }else if(mAction.equals("action_check_username")){
            // entity is appended to the query string as given, with no encoding done here.
            requestRunner = new RequestRunner(mAction, CheckUserName.class,
                    RequestGetter.getGETRequest("/api/v1/check_username/?username=" + entity));

            queueRequestRunners.add(requestRunner);

        }else if(mAction.equals("action_registration")){
            // Registration sends entity as an already serialized user; a BUNDLE_JSON payload is
            // still serialized above but is not used on this branch.
            String jsonizedUser = entity;
            requestRunner = new RequestRunner(mAction, UserBadRequest.class,
                    RequestGetter.getRegistrationRequest("/api/v1/user/",
                            jsonizedUser));

            queueRequestRunners.add(requestRunner);

        }else if(mAction.equals("action_get_user_profile")){
            requestRunner = new RequestRunner(mAction, UserProfile.class,
                    RequestGetter.getGETRequest("/api/v1/account/profile/", mApiKey));

            queueRequestRunners.add(requestRunner);

        }else if(mAction.equals("action_get_user_subscription_info")){
            /*
            *   subscription
            */
            getSubscription();

        } else if(mAction.equals("action_change_password")){
            requestRunner = new RequestRunner(mAction, ChangePasswordBadRequestModel.class,
                    RequestGetter.getPOSTRequest("/api/v1/user_change_password/", mApiKey, entity));

            queueRequestRunners.add(requestRunner);

        }else if(mAction.equals("action_first_sync")){
            Bundle startFullSyncBundle = new Bundle();
            startFullSyncBundle.putString(SyncConstants.Bundle.BUNDLE_ACTION, mAction);

            // First and full sync announce START_FULL_SYNC at once, so these actions need a
            // receiver in the intent.
            mResultReceiver.send(SyncConstants.ResultCode.START_FULL_SYNC, startFullSyncBundle);
            // Each first-sync action gets its own runner; the two builders are reused across
            // iterations, with key, spec, action and response class overwritten each time.
            for(String actionItem: SyncConstants.Actions.ACTION_FIRTS_SYNC_ARRAY){
                RequestSpecContainer requestSpec = mUriMap.get(actionItem);
                requestBuilder.setApiKey(mApiKey).setRequestSpec(requestSpec);
                requestRunnerBuilder.setAction(actionItem).setResponceClass(requestSpec.getResponceClass());
                requestRunner= requestRunnerBuilder.setRequest(requestBuilder.build()).build();
                queueRequestRunners.add(requestRunner);
            }
        }else if(mAction.equals("action_full_sync")) {
            Bundle startFullSyncBundle = new Bundle();
            startFullSyncBundle.putString(SyncConstants.Bundle.BUNDLE_ACTION, mAction);

            mResultReceiver.send(SyncConstants.ResultCode.START_FULL_SYNC, startFullSyncBundle);
            // Reset before the pushes so that only a stop (NULL_RESPONCE or UNAUTHORIZED) caused
            // by one of them is seen below.
            mStopCode = 0;
            // Pending local failures are re-sent before anything is pulled, in the order keys,
            // hosts, rules.
            sendDelayedSshKeys();
            sendDelayedHosts(this.getApplicationContext());
            sendDelayedRules();
            // A stopped push aborts the full sync before pullAll, so no rows are marked as
            // syncing; the receiver gets the stop code together with the full-sync action.
            if( mStopCode != 0 ){
                mResultReceiver.send(mStopCode, startFullSyncBundle);
                return;
            }
            // pullAll only queues the reads; they run in executeRequestRunners below.
            pullAll();
        }else{
            // Any other action must be a key of mUriMap, since its spec is dereferenced right
            // away; the server id goes to the request as its detail id, and the database id goes
            // to the runner for its result handling.
            RequestSpecContainer requestSpec = mUriMap.get(mAction);
            requestBuilder.setApiKey(mApiKey).setRequestSpec(requestSpec)
                    .setDetailId(idOnServer)
                    .setJSON(json);
            requestRunnerBuilder.setAction(mAction)
                    .setIdInDatabase(idInDatabase)
                    .setResponceClass(requestSpec.getResponceClass());
            requestRunner= requestRunnerBuilder.setRequest(requestBuilder.build()).build();

            queueRequestRunners.add(requestRunner);
        }

        // Runs whatever the branch queued; for a full sync this is the reads added by pullAll.
        executeRequestRunners();
    }

    /**
     * Runs queued requests in FIFO order on the current thread, and all their handlers fill one
     * shared Bundle. The reported code is the last runner's handleResult value, or 0 if the queue
     * was empty; for example, if a first sync queues three reads, the third one's code is sent.
     * NULL_RESPONCE or UNAUTHORIZED ends the run and drops the remaining requests.
     */
    private void executeRequestRunners() {
        int resultCode = 0;
        Bundle bundle = new Bundle();

        while(!queueRequestRunners.isEmpty()){
            RequestRunner requestRunner = queueRequestRunners.poll();
            requestRunner.setContext(this);
            requestRunner.run();
            resultCode = requestRunner.handleResult(bundle);
            // stop on no network or logged out user
            if( resultCode == SyncConstants.ResultCode.NULL_RESPONCE || resultCode == SyncConstants.ResultCode.UNAUTHORIZED ){
                queueRequestRunners.clear();
                mStopCode = resultCode;
                break;
            }
        }

        // Nested calls from SyncDelayedHelper have no receiver; the outer call's receiver and
        // action are restored after each of them, so only the outer call reports here.
        if( mResultReceiver!=null ){
            bundle.putString(SyncConstants.Bundle.BUNDLE_ACTION, mAction);
            mResultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * Queues the latest-subscription read with the stored API key; it runs with the rest of the
     * queue in executeRequestRunners.
     */
    private void getSubscription() {
        RequestRunner requestRunner = new RequestRunner("action_get_user_subscription_info", UserSubscrioption.class,
                RequestGetter.getGETRequest("/api/v1/last_subscription/", mApiKey));
        queueRequestRunners.add(requestRunner);
    }

    private String makeJson(String action, Object from) {
        String result = null;
        if( from==null ){ return result; }

        Gson providerGSON;

        if( action.equals("action_registration") ||
            action.equals("action_put_settings") ){
            providerGSON = new Gson();
        }else{
            EncryptByAnnotation cryptByAnnotation = new EncryptByAnnotation(new RemoteCryptor());
            from = cryptByAnnotation.encrypt(from, from.getClass());

            providerGSON = new GsonBuilder()
                    .serializeNulls()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
        }
        result = providerGSON.toJson(from);

        return result;
    }

    /**
     * Each of these builds an API adapter around a SyncDelayedHelper, so any request the adapter
     * starts through that helper runs inside this call, on this thread.
     */
    private void sendDelayedSshKeys() {
        SshKeyDBAdapter db = SAFactory.getInstance().getSshKeyDbAdapter();
        SshKeyApiAdapter sshKeyApiAdapter = new SshKeyApiAdapter(db, new SyncDelayedHelper(), getApplicationContext());
        sendDelayed(sshKeyApiAdapter, db);
    }

    private void sendDelayedHosts(Context context) {
        HostsDBAdapter dbAdapter = SAFactory.getInstance().getHostDbAdapter();
        HostsApiAdapter apiAdapter = new HostsApiAdapter(getApplicationContext(), new SyncDelayedHelper());
        sendDelayed(apiAdapter, dbAdapter);
    }

    private void sendDelayedRules() {
        PFRulesDBAdapter dbAdapter = SAFactory.getInstance().getPFRulesDbAdapter();
        PFApiAdapter apiAdapter = new PFApiAdapter(getApplicationContext(), new SyncDelayedHelper(), dbAdapter);
        sendDelayed(apiAdapter, dbAdapter);
    }

    /**
     * Re-sends rows the database adapter lists as failed updates (as puts), then rows listed as
     * failed deletes; when both lists are empty nothing is sent.
     */
    private <Tbd extends ContentValuesable & IdsAndStatusHavable, Ta> void sendDelayed(ApiAdapterAbstract<Tbd, Ta> apiAdapter, DbAdapterAbstract<Tbd> dbAdapter) {
        List<Tbd> updateEntityList = dbAdapter.getStorageItemListUpdatedFailed();
        for( Tbd item: updateEntityList ){
            apiAdapter.putItem(item);
        }
        List<Tbd> deleteEntityList = dbAdapter.getStorageItemListDeleteFailed();
        for (Tbd item: deleteEntityList) {
            apiAdapter.deleteItem(item);
        }
    }

    /**
     * Lets the API adapters start requests in-process during a full sync; initIntent sets only the
     * action and what setApiKeyToIntent adds, with no result receiver.
     */
    private class SyncDelayedHelper extends SyncServiceHelper{

        @Override
        protected Intent initIntent(String action) {
            Intent syncServiceIntent = new Intent(action);
            super.setApiKeyToIntent(syncServiceIntent);
            return syncServiceIntent;
        }

        @Override
        protected void startSyncService(Intent syncServiceIntent) {
            // onHandleIntent overwrites mAction and mResultReceiver. Without restoring them, the
            // outer full sync would lose its action and would send its stop code to a null
            // receiver.
            String action = mAction;
            ResultReceiver resultReceiver = mResultReceiver;
            onHandleIntent(syncServiceIntent);
            mAction = action;
            mResultReceiver = resultReceiver;
        }
    }

    /**
     * Marks every row of the three tables as syncing, then queues one read per
     * ACTION_FULL_SYNC_ARRAY entry with fresh builders. Rows the reads do not return stay at -2
     * and can be swept once a handler reaches the last page, as the rule handler does in
     * deleteExtraRuleFromDatabase.
     */
    private void pullAll() {
        markAllAsSyncing();

        for( String actionItem: SyncConstants.Actions.ACTION_FULL_SYNC_ARRAY ){
            RequestBuilder requestBuilder = new RequestBuilder();
            RequestRunnerBuilder requestRunnerBuilder = new RequestRunnerBuilder();

            RequestSpecContainer requestSpec = mUriMap.get(actionItem);
            requestBuilder.setApiKey(mApiKey).setRequestSpec(requestSpec);
            requestRunnerBuilder.setAction(actionItem).setResponceClass(requestSpec.getResponceClass());
            RequestRunner requestRunner= requestRunnerBuilder.setRequest(requestBuilder.build()).build();

            queueRequestRunners.add(requestRunner);
        }
    }

    private void markAllAsSyncing() {
        markTableAsSyncing("authentication");
        markTableAsSyncing("hosts");
        markTableAsSyncing("port_forwarding");
    }

    /**
     * Opens a new helper connection for each table and closes it after the update.
     */
    private void markTableAsSyncing(String tableName) {
        ContentValues values = new ContentValues();
        // -2 marks every row as syncing
        values.put("status", -2);
        SshConnectionsSQLiteHelper mDbHelper = new SshConnectionsSQLiteHelper(getApplicationContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // A null where clause applies the update to every row of the table.
        db.update(tableName, values, null,null);
        db.close();
    }
}
