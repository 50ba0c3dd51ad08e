/*
 * File-chooser screen that turns a picked file into an SSH key result. onCreate restores shared
 * storage and opens the chooser only when launched with ACTION_MAIN. onFileSelect parses the
 * chosen file and on success returns it with RESULT_OK as a parcelable under ssh_key_extra; on
 * failure it shows a toast and reopens the chooser. The lifecycle methods keep
 * SshBaseFragmentActivity.mCurrentActivity set while this screen is resumed, and tell SshService
 * when the app leaves or returns to the foreground.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.interfaces.IBackgroundWorking;
import com.server.auditor.ssh.client.ssh.SshService;

import java.io.File;

public class SshKeyChooserActivity extends FileChooserActivity implements IBackgroundWorking{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores shared state from the bundle written by saveDataToIntent in
        // onSaveInstanceState.
        ServerAuditorStorage.getInstance().initFromSavedIntent(savedInstanceState);
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
            showFileChooser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        // Coming to the foreground cancels any close countdown that onStop started.
        onStopCountDownTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SshBaseFragmentActivity.mCurrentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so the static reference never points at a paused screen.
        SshBaseFragmentActivity.mCurrentActivity = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ServerAuditorStorage.getInstance().saveDataToIntent(outState);
    }

    @Override
    protected void onStop() {
        // The countdown starts only when the whole app went to the background, not when another
        // screen of the app covers this one.
        if (SshBaseFragmentActivity.isApplicationBroughtToBackground(this)) {
            onStartCountDownTimer();
        }
        EasyTracker.getInstance().activityStop(this);
        super.onStop();
    }

    @Override
    protected void onFileSelect(File file) {
        // A null selection is ignored and the chooser stays open.
        if (file != null) {
            String path = file.getAbsolutePath();
            importKey(path);
        }
    }

    private void importKey (String path) {

        SshKeyDBModel sshKeyDBModel;

        try {
            SshKeyFileReader sshKeyFileReader= new SshKeyFileReader();
            sshKeyDBModel = sshKeyFileReader.readKeyFromFile(path);
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,getResources().getString(R.string.toast_invalide_key_by_set),
                    Toast.LENGTH_LONG).show();
            showFileChooser();
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ssh_key_extra", sshKeyDBModel);
        intent.putExtras(bundle);
        // The result is set before finish so the caller receives the key with RESULT_OK.
        setResult(RESULT_OK, intent);
        EasyTracker.getTracker().sendEvent("SshKeyChooserActivity", "importKey", "", 0L);
        finish();
    }

    @Override
    protected void onFileError(Exception e) {
        // Errors, cancel and disconnect all finish without setResult, so the caller gets
        // RESULT_CANCELED and no key.
        EasyTracker.getTracker().sendException("onfileError import" + e.toString(), false);
        Toast.makeText(this, getString(R.string.file_error), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onFileSelectCancel() {
        finish();
    }

    @Override
    protected void onFileDisconnect() {
        finish();
    }

    @Override
    public void onStartCountDownTimer() {
        // Nothing is sent unless an SshService instance exists.
        if (SshService.isInstanceCreate) {
            Intent intent = new Intent(this, SshService.class);
            intent.setAction("com.valmenex.gloria.GOES_TO_BACKGROUND");
            // timeClosing is stored as a string and parsed here; if it is missing, -1 is sent as
            // count_down_time.
            int time = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("timeClosing", "-1"));
            intent.putExtra("count_down_time", time);
            startService(intent);
        }
    }

    @Override
    public void onStopCountDownTimer() {
        if (SshService.isInstanceCreate) {
            // Tells the running service that the app is back in the foreground.
            Intent intent = new Intent(this, SshService.class);
            intent.setAction("com.valmenex.gloria.GOES_FROM_BACKGROUND");
            startService(intent);
        }
    }
}
