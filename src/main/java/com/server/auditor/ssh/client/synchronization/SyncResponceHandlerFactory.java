package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import org.apache.http.HttpResponse;

public class SyncResponceHandlerFactory {

    /**
     * Chosing of the class to create
     *
     * @param action       given action
     * @param responce     http responce
     * @param itemId       given object id
     * @param className    class to return
     * @param context      application context
     * @param bundleResult bundle for communication with UI
     * @return responce handler for the given action
     */
    public static SyncResponceHandlerAbstract getSyncResponceHandlerSpecific(
            String action, HttpResponse responce, Integer itemId,
            Class<? extends Parcelable> className, Context context, Bundle bundleResult) {
        SyncResponceHandlerAbstract responceHandler = null;

        // The order matters because matching uses contains. Any action whose name includes "host"
        // goes to the hosts handler even if it also contains "ssh_key" or "rule".
        if (action.contains("host")) {
            responceHandler = new SyncResponceHandlerSpecificHosts(action, responce, itemId, className, context, bundleResult);
        } else if (action.contains("ssh_key")) {
            responceHandler = new SyncResponceHandlerSpecificSshKeys(action, responce, itemId, className, context, bundleResult);
        } else if (action.contains("rule")) {
            responceHandler = new SyncResponceHadlerSpecificRule(action, responce, itemId, className, context, bundleResult);
        } else {
            // Everything else falls through here, including login, profile and settings.
            responceHandler = new SyncResponceHandlerSpecificCommon(action, responce, itemId, className, context, bundleResult);
        }

        return responceHandler;
    }
}
