/*
 * Handles server responses for account-level actions: login, profile, password change, crypto
 * specs, username check, registration, settings and subscription info. The base handleRespponce
 * runs first and returns NULL_RESPONCE for a missing response, after doing its own fallback; this
 * class skips all parsing for that case and for 401. Otherwise the body is parsed with getObject
 * into a model chosen by mAction. The result goes into mBundleResult for the UI, or into
 * ServerAuditorStorage or shared preferences. The status code is returned as is, except that a
 * failure while applying settings turns it into -1.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.api.models.CheckUserName;
import com.server.auditor.ssh.client.api.models.CryptoSpec;
import com.server.auditor.ssh.client.api.models.SASettingsFullData;
import com.server.auditor.ssh.client.api.models.changepassword.ChangePasswordBadRequestModel;
import com.server.auditor.ssh.client.api.models.user.UserBadRequest;
import com.server.auditor.ssh.client.api.models.user.UserProfile;
import com.server.auditor.ssh.client.api.models.user.UserSubscrioption;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class SyncResponceHandlerSpecificCommon extends SyncResponceHandlerAbstract {

    public SyncResponceHandlerSpecificCommon(String action, HttpResponse responce, Integer itemId,
                                             Class<? extends Parcelable> className, Context context, Bundle bundleResult) {
        super(action, responce, itemId, className, context, bundleResult);
    }

    @Override
    public int handleRespponce() {
        // Must run first: it yields the HTTP status, or NULL_RESPONCE after marking the local item
        // when there was no response at all.
        int resultCode = super.handleRespponce();
        if (resultCode != SyncConstants.ResultCode.NULL_RESPONCE && resultCode != HttpStatus.SC_UNAUTHORIZED) {
            // The body is read once, before branching, and every parsing branch below uses this
            // same string.
            String json = getJson();
            if (mAction.equals("action_login") || mAction.equals("action_relogin")) {
                if (resultCode == HttpStatus.SC_OK) {
                    // mClass comes from the caller and must be ApiKey here, or the cast throws
                    // ClassCastException.
                    ApiKey result = (ApiKey) getObject(json, mClass);
                    mBundleResult.putParcelable(SyncConstants.Bundle.BUNDLE_API_KEY, result);
                }
            } else if (mAction.equals("action_get_user_profile")) {
                // Captured before any change so that the broadcast below fires only when pro mode
                // actually flips.
                boolean previuosInProModeState = ServerAuditorStorage.getInstance().isProModeActive();
                if (resultCode != HttpStatus.SC_OK) {
                    // Any non-200 status that reaches here turns pro mode off; 401 and a missing
                    // response never reach this branch.
                    ServerAuditorStorage.getInstance().setProModeActive(false);
                } else {
                    UserProfile userProfile = getObject(json, UserProfile.class);
                    ServerAuditorStorage.getInstance().setProModeActive(userProfile.isProMode());
                }
                // The widget flag mirrors whichever pro state the branch above left.
                mSharedPreferences.edit()
                        .putBoolean("is_widget_enabled", ServerAuditorStorage.getInstance().isProModeActive())
                        .commit();
                // For example, true before and false after sends one broadcast, while true before
                // and true after sends none.
                if (previuosInProModeState != ServerAuditorStorage.getInstance().isProModeActive()) {
                    final Intent appWidgetIntent = new Intent("action_send_connections");
                    mContext.sendBroadcast(appWidgetIntent);
                }
            } else if (mAction.equals("action_change_password")) {
                // Only 201 counts as success; the body of any other status is parsed as an error
                // model for the UI.
                if (resultCode != HttpStatus.SC_CREATED) {
                    ChangePasswordBadRequestModel result = getObject(json, ChangePasswordBadRequestModel.class);
                    mBundleResult.putParcelable(SyncConstants.Bundle.BUNDLE_RESULT, result);
                }
            } else if (mAction.equals("action_regenerate_crypto_specs")) {
                if (resultCode == HttpStatus.SC_OK) {
                    CryptoSpec cryptoSpec = getObject(json, CryptoSpec.class);
                    // Both salts are stored only on 200; any other status leaves the old salts in
                    // place.
                    ServerAuditorStorage.getInstance()
                            .setHMacSalt(cryptoSpec.getBase64HMacSalt())
                            .setSalt(cryptoSpec.getBase64Salt());
                }
            } else if (mAction.equals("action_check_username")) {
                if (resultCode == HttpStatus.SC_OK) {
                    CheckUserName checkUserName = getObject(json, CheckUserName.class);
                    mBundleResult.putParcelable(SyncConstants.Bundle.BUNDLE_RESULT, checkUserName);
                }
            } else if (mAction.equals("action_registration")) {
                // Same rule as password change: 201 is success, and any other body becomes an
                // error model for the UI.
                if (resultCode != HttpStatus.SC_CREATED) {
                    UserBadRequest userBadRequest = getObject(json, UserBadRequest.class);
                    mBundleResult.putParcelable(SyncConstants.Bundle.BUNDLE_RESULT, userBadRequest);
                }
            } else if (mAction.equals("action_get_settings")) {
                if (resultCode == HttpStatus.SC_OK) {
                    try {
                        // Any exception here sets resultCode to -1, so the caller sees a failure
                        // instead of 200. This covers a wrong mClass cast, the RuntimeException
                        // getObject throws on bad JSON, and a failure in apply.
                        SASettingsFullData settings = (SASettingsFullData) getObject(json, mClass);
                        settings.apply(mContext);
                    } catch (Exception ex) {
                        resultCode = -1;
                    }
                }
            } else if (mAction.equals("action_get_user_subscription_info")) {
                if (resultCode == HttpStatus.SC_OK) {
                    UserSubscrioption subInfo = getObject(json, UserSubscrioption.class);
                    // Each value is committed separately, so a failure between the two can leave
                    // only the first stored.
                    mSharedPreferences.edit().putString("SA_SUB_VALID", subInfo.getmValidUntil()).commit();
                    mSharedPreferences.edit().putString("SA_SERV_TIME", subInfo.getmServerTime()).commit();
                }
            }
        }
        return resultCode;
    }

}
