/*
 * Gives the home-screen widget's list a new SaRemoteViewsListAdapter each time the framework asks
 * for a factory, and keeps the latest one in a field.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * Service which provides items for list
 */
@TargetApi(11)
public class SaListRemoteViewsService extends RemoteViewsService {

    public static final String ACTION_UPDATE = "remote_views_service_action_update";


    private SaRemoteViewsListAdapter mAdapter;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d("RemoteViewsFactory","onGetViewFactory");
        // The adapter gets the application context, which it uses to build row views and read
        // default preferences.
        mAdapter = new SaRemoteViewsListAdapter(getApplicationContext(), intent);
        return mAdapter;
    }
}
