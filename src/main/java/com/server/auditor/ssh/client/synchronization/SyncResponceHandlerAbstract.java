package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.server.auditor.ssh.client.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.encryption.EncryptByAnnotation;
import com.server.auditor.ssh.client.encryption.RemoteCryptor;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.restclient.RequestBuilder;
import com.server.auditor.ssh.client.restclient.RequestRunner;
import com.server.auditor.ssh.client.restclient.RequestRunnerBuilder;
import com.server.auditor.ssh.client.utils.EncryptionUtil;
import com.server.auditor.ssh.client.utils.SshUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Base for handlers that act on one sync request's HTTP response, keyed by the action string.
 * Subclasses call handleRespponce() here first and treat -1 as "no response, skip processing".
 */
public abstract class SyncResponceHandlerAbstract {

    protected String mAction = null;
    protected HttpResponse mResponce = null;
    protected Integer mItemId = null;
    protected Class<? extends Parcelable> mClass = null;

    protected EncryptByAnnotation mRemoteEncryptor = new EncryptByAnnotation(new RemoteCryptor());

    protected SshKeyDBAdapter mSshKeyStorage = null;
    protected PFRulesDBAdapter mPfDbAdapter = null;
    protected HostsDBAdapter mHostsDbAdapter = null;
    protected UrisDBAdapter mUrisDbAdapter = null;
    protected AuthenticationStorage mAuthenticationStorage = null;

    protected Context mContext = null;
    protected Bundle mBundleResult = null;

    protected SharedPreferences mSharedPreferences = null;

    /**
     * Bundle result - bundle for communication with UI
     *
     * @param action    given action
     * @param responce  Http responce
     * @param itemId    Id of item for this action
     * @param className Return object class for this action
     * @param context   application Context
     */
    public SyncResponceHandlerAbstract(String action, HttpResponse responce, Integer itemId,
                                       Class<? extends Parcelable> className, Context context,
                                       Bundle bundleResult) {
        mAction = action;
        mResponce = responce;
        mItemId = itemId;
        mClass = className;
        mContext = context;
        mSshKeyStorage = SAFactory.getInstance().getSshKeyDbAdapter();
        mPfDbAdapter = SAFactory.getInstance().getPFRulesDbAdapter();
        mHostsDbAdapter = SAFactory.getInstance().getHostDbAdapter();
        mUrisDbAdapter = SAFactory.getInstance().getUrisDbAdapater();
        mAuthenticationStorage = new AuthenticationStorage(context);
        mBundleResult = bundleResult;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Use this method for handle result from server.
     *
     * @return status code of server responce, or -1 if there is no responce
     */
    public int handleRespponce() {
        // A null response means the request never completed. Each pending post/put is marked
        // status 1 and each pending delete status 2, so a later sync pass can find and retry it.
        int resultCode = 0;
        if (mResponce != null) {
            resultCode = mResponce.getStatusLine().getStatusCode();
        } else {
            // mAction must not be null here, because equals is called on it.
            if (mAction.equals("action_post_ssh_key")
                    || mAction.equals("action_put_ssh_key")) {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                mSshKeyStorage.editByLocalId(mItemId, values);
            } else if (mAction.equals("action_post_host")
                    || mAction.equals("action_put_host")) {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                mHostsDbAdapter.editByLocalId(mItemId, values);
            } else if (mAction.equals("action_post_rule")
                    || mAction.equals("action_put_rule")) {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                mPfDbAdapter.editByLocalId(mItemId, values);
            } else if (mAction.equals("action_delete_ssh_key")) {
                // The id is concatenated straight into the selection string, so mItemId must be
                // set for every delete action; a null id would produce "_id = null".
                mSshKeyStorage.setStatus("_id = " + mItemId, 2);
            } else if (mAction.equals("action_delete_host")) {
                mHostsDbAdapter.setStatus("_id = " + mItemId, 2);
            } else if (mAction.equals("action_delete_rule")) {
                mPfDbAdapter.setStatus("_id = " + mItemId, 2);
            } else if (mAction.equals("action_get_user_profile")) {
                // Without a response, pro mode is switched off rather than left in its previous
                // state.
                ServerAuditorStorage.getInstance().setProModeActive(false);
            }
            return SyncConstants.ResultCode.NULL_RESPONCE;
        }
        return resultCode;
    }

    /**
     * Get object for next page we have extras
     *
     * @param uri           of request
     * @param classResponce class to return
     * @return status code.
     */
    protected int getExtrasByUri(String uri, Class<? extends Parcelable> classResponce) {
        // Runs synchronously on the calling thread. The next page's response is handled by a new
        // RequestRunner under the same action, so paging continues recursively until meta.next is
        // null.
        RequestBuilder mRequestBuilder = new RequestBuilder();
        RequestRunnerBuilder mRequestRunnerBuilder = new RequestRunnerBuilder();
        mRequestBuilder.setListUri(uri)
                .setType(RequestBuilder.RequestType.GET)
                .setApiKey(ServerAuditorStorage.getInstance().getApiKey());
        mRequestRunnerBuilder.setResponceClass(classResponce)
                .setAction(mAction);

        RequestRunner requestRunner = mRequestRunnerBuilder.setRequest(mRequestBuilder.build()).build();
        requestRunner.setContext(mContext);
        requestRunner.run();
        return requestRunner.handleResult(new Bundle());
    }

    protected void mergeRuleToDataBase(RuleFullData ruleFromServer) {
        if (ruleFromServer != null) {
            // A rule with no connection reference cannot be stored, so it fails loudly instead of
            // being silently dropped.
            if (ruleFromServer.getUriId() == null) {
                throw new NullPointerException();
            }

            // The host must already be merged locally; connections therefore have to be synced
            // before rules.
            final Long connectionId = mHostsDbAdapter.getIdByIdOnServer(ruleFromServer.getUriId().getId());
            if (connectionId == null) {
                throw new NullPointerException("Can not find connection for port forwarding rule");
            }

            // The rule is stored with status 0, and editByRemoteId matches it on the server id.
            RuleDBModel pfRule = new RuleDBModel(ruleFromServer, connectionId, -1L, 0);
            mPfDbAdapter.editByRemoteId(ruleFromServer.getId(), pfRule);
        }
    }

    /**
     * Delete object, that were put on server
     *
     * @param deleteAction  delete action for delete this object
     * @param listUri       List uri
     * @param idInDatabase  local id
     * @param idInRemoteDb  id in remote database
     */
    protected void deleteRemoteObjAfterPut(String deleteAction, String listUri, int idInDatabase, int idInRemoteDb) {
        RequestBuilder builder = new RequestBuilder();
        RequestRunnerBuilder runnerBuilder = new RequestRunnerBuilder();
        builder.setListUri(listUri)
                .setType(RequestBuilder.RequestType.DELETE)
                .setApiKey(ServerAuditorStorage.getInstance().getApiKey());
        runnerBuilder.setAction(deleteAction);

        RequestRunner runner = runnerBuilder
                .setIdInDatabase(idInRemoteDb)
                .setRequest(builder.build()).build();
        runner.setContext(mContext);
        runner.run();
        runner.handleResult(new Bundle());
    }

    /**
     * Set updated value.
     *
     * @param resultCode   HTTP status of the update; only a 2xx one marks the item
     * @param idInDatabase object id in local database
     * @param responce     id of the object on server, or -1 if there is none
     */
    protected static void setUpdated(int resultCode, int idInDatabase, int responce, DbAdapterAbstract<?> dbAdapter) {
        // A failed update or -1 (no local item) changes nothing, so a failed item stays waiting to
        // be sent. If the server gave no id, status becomes 0; otherwise it becomes 2, which
        // deleteExtraConnectionsFromDatabase later treats as removable.
        if (resultCode >= HttpStatus.SC_OK && resultCode < HttpStatus.SC_MULTIPLE_CHOICES && idInDatabase != -1) {
            if (responce == -1) {
                dbAdapter.setStatusByLocalId(idInDatabase, 0);
            } else {
                dbAdapter.setStatusByLocalId(idInDatabase, 2);
            }
        }
    }

    /**
     * get String from responce
     *
     * @return Json string
     */
    protected String getJson() {
        String result = null;
        try {
            // Returns null on any read failure. The entity can be consumed only once, so each
            // handler calls this at most once.
            result = EntityUtils.toString(mResponce.getEntity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Get object from server responce
     *
     * @param json           responce
     * @param classToRetrunt class of the expected object
     * @return object from responce
     * @throws RuntimeException if json is bad or can't be parsed
     */
    protected static <T extends Parcelable> T getObject(String json, Class<T> classToRetrunt) {
        final Gson gson = new Gson();
        try {
            // Gson returns null for empty or null input, so callers that dereference the result
            // can still throw NPE.
            return gson.fromJson(json, classToRetrunt);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            String descriprion = "getObject: json = " + json
                    + ";   name of expected class = " + classToRetrunt.getName();
            // A parse failure is reported to analytics with the raw JSON and then rethrown
            // unchecked.
            EasyTracker.getTracker().sendEvent("BUG_SEARCH", "Get Object", descriprion, 0L);
            throw new RuntimeException(descriprion);
        }
    }

    /**
     * Get location from Headres
     *
     * @return object location or null
     */
    protected String getLocation() {
        String result = null;
        // Only the first Location header is used.
        Header[] headers = mResponce.getHeaders("Location");
        if (headers != null && headers.length > 0) {
            result = headers[0].getValue();
        }
        return result;
    }

    /**
     * @return id on server or -1 if cann't take responce
     */
    protected int getIdOnServer() {
        int idOnServer = -1;
        String idString = getLocation();
        if (idString != null) {
            try {
                URI uri = new URI(idString);
                // Takes the last path segment, e.g. ".../connection/42/" gives 42. A non-numeric
                // or missing segment leaves -1.
                idOnServer = Integer.valueOf(SshUtils.getLastPathSegment(uri));
            } catch (URISyntaxException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return idOnServer;
    }

    protected void saveHashPrefs(String json, String preferenceName) {
        // The key is prefixed per preference name, so each action keeps its own hash.
        String currentHash = EncryptionUtil.getMd5(json);
        mSharedPreferences.edit()
                .putString("key_hash_json" + preferenceName, currentHash)
                .commit();
    }

    protected boolean needToOverWrite(String json, String preferenceName) {
        String currentHash = EncryptionUtil.getMd5(json);
        // If nothing is saved, the default "" never equals an MD5 string, so the first response is
        // always written.
        String savedHash = mSharedPreferences.getString("key_hash_json" + preferenceName, "");
        return !currentHash.equals(savedHash);
    }
}
