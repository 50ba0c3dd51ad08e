/*
 * Screen for generating a new RSA or DSA key pair from a chosen size, title and passphrase. The
 * generate menu item checks the input: the passphrases must match, the title must be non-empty and
 * not already stored, and no generation may be running. It then copies the values into fields and
 * starts a KeyGenerator AsyncTask. The task builds the pair with KeysGen and posts it through
 * SshKeyApiAdapter. onPostExecute closes the progress dialog, finishes the screen and broadcasts a
 * key-list refresh. The dialog is dismissed in onStop and shown again in onStart while the task is
 * still running.
 */
package com.server.auditor.ssh.client.keymanager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.ssh.keygen.KeysGen;
import com.valmenex.terminal.ssh.keygen.KeysType;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.api.SshKeyApiAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.exceptions.InvalidKeySizeException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SshKeyGenActivity extends SshBaseFragmentActivity {
    public static final String TAG = "SshKeyGenActivity";
    public static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

    private SshKeyApiAdapter mKeyApiAdapter;
    private EditText mSizeKey;
    private EditText mTitleKey;
    private EditText mPassPhrase;
    private EditText mPassPhraseRepeat;
    private Spinner mTypeSpinner;
    private ProgressDialog mProgressDialog;
    /**
     * The current generation AsyncTask; an AsyncTask can execute only once, so each generation
     * runs on a new instance.
     */
    private KeyGenerator mCalculateKey;
    /**
     * Spinner position that maps to RSA; every other position is treated as DSA.
     */
    private static final int sIdOfRsa = 0;

    /**
     * These four values are written on the UI thread in generateKey before execute() and read by
     * doInBackground.
     */
    private KeysType keysType;
    private int keysSize;
    private String passphrase;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ssh_key_gen_layout);

        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.key_generator);
        bar.setDisplayHomeAsUpEnabled(true);

        mKeyApiAdapter = new SshKeyApiAdapter(this);
        mSizeKey = (EditText) findViewById(R.id.key_size_edit);
        mPassPhrase = (EditText) findViewById(R.id.generate_passphrase);
        mPassPhraseRepeat = (EditText) findViewById(R.id.generate_passphrase_repeat);
        mTypeSpinner = (Spinner) findViewById(R.id.spinner_type);
        mTitleKey = (EditText) findViewById(R.id.title_gen_key);
        mProgressDialog = new ProgressDialog(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(adapter);
        mTypeSpinner.setOnItemSelectedListener(new ChooseKeyTypeListener());

        // This first instance is never executed, so its status stays PENDING, and isAlive and the
        // RUNNING check in onOptionsItemSelected work before any generation has started.
        mCalculateKey = new KeyGenerator();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the dialog again after the screen returns to the foreground while a generation is
        // still running.
        if (isAlive()) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart: the dialog is hidden while stopped and shown again only if the task
        // is still running.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.key_gen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.generate:
                // TextUtils.equals treats two empty fields as equal, so leaving both passphrase
                // fields blank is accepted.
                if (!TextUtils.equals(mPassPhrase.getText().toString(), mPassPhraseRepeat.getText().toString())) {
                    Toast.makeText(this, R.string.toast_invalide_passphrase, Toast.LENGTH_LONG)
                            .show();
                    result = true;
                } else if (TextUtils.isEmpty(mTitleKey.getText().toString().trim())) {
                    Toast.makeText(this, R.string.toast_set_title_of_key, Toast.LENGTH_LONG)
                            .show();
                    result = true;
                } else {
                    SshKeyDBAdapter adapter = SAFactory.getInstance().getSshKeyDbAdapter();
                    // The duplicate-title lookup uses the untrimmed text, although the emptiness
                    // check above trims it.
                    SshKeyDBModel model = adapter.getStorageKeysByLabel(mTitleKey.getText().toString());
                    if (model != null) {
                        Toast.makeText(this, R.string.title_employed, Toast.LENGTH_LONG)
                                .show();
                        result = true;
                    } else if (mCalculateKey.getStatus() == AsyncTask.Status.RUNNING) {
                        Toast.makeText(this, getString(R.string.toast_alreay_generate), Toast.LENGTH_LONG)
                                .show();
                        result = true;
                    } else {
                        generateKey();
                        result = true;
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void generateKey() {
        EasyTracker.getTracker().sendEvent(TAG, "Start Generation", "", 0L);
        passphrase = mPassPhrase.getText().toString();
        title = mTitleKey.getText().toString();
        try {
            // A bad size aborts before the key type is set or a task is created, so mCalculateKey
            // keeps its previous instance.
            keysSize = getKeySize();
        } catch (NumberFormatException exc) {
            Toast.makeText(this, "Key size is not int", Toast.LENGTH_SHORT)
                    .show();
            return;
        } catch (InvalidKeySizeException exc) {
            Toast.makeText(this, exc.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (mTypeSpinner.getSelectedItemPosition() == sIdOfRsa) {
            keysType = KeysType.RSA;
        } else {
            keysType = KeysType.DSA;
        }
        mCalculateKey = new KeyGenerator();
        // The task is started before the dialog is shown; the dialog's contents are set each time
        // in showProgressDialog.
        mCalculateKey.execute();
        showProgressDialog();
    }

    private void showProgressDialog() {
        mProgressDialog.setTitle(getResources().getString(R.string.title_progressdialog_key_gen));
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setMessage(getResources().getString(R.string.progressdialog_key_gen));
        // Neither back nor an outside touch can close the dialog, so only onPostExecute or onStop
        // dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    public boolean isAlive() {
        // True only while a generation task is actually running and the dialog exists.
        return (mCalculateKey.getStatus() == AsyncTask.Status.RUNNING)
                && (mProgressDialog != null);
    }

    /**
     * Parses the typed size and rejects values outside KeysGen.MIN_KEY_SIZE..MAX_KEY_SIZE with
     * InvalidKeySizeException. Text such as "abc" throws NumberFormatException, which generateKey
     * reports as "Key size is not int". An empty field falls back to the hint, which is parsed
     * without the range check.
     */
    public int getKeySize() throws NumberFormatException, InvalidKeySizeException {
        String sizeString = mSizeKey.getText().toString();
        int size;
        if (!TextUtils.isEmpty(sizeString)) {
            size = Integer.parseInt(sizeString);
            if (size < KeysGen.MIN_KEY_SIZE) {
                throw new InvalidKeySizeException("Key size is too small");
            } else if (size > KeysGen.MAX_KEY_SIZE) {
                throw new InvalidKeySizeException("Key size is too large");
            }
        } else {
            // No size entered: the hint holds the default size
            String strOfIdAndSize = mSizeKey.getHint().toString();
            size = Integer.parseInt(strOfIdAndSize);
        }
        return size;
    }

    /**
     * Runs the key generation off the UI thread and stores the result. It has no progress updates
     * and no result value.
     */
    private class KeyGenerator extends AsyncTask<Void, Integer, Void> {
        @Override
        @SuppressLint("SimpleDateFormat")
        protected Void doInBackground(Void... params) {
            StringBuffer privateStringBuffer = new StringBuffer();
            StringBuffer publicStringBuffer = new StringBuffer();

            // Copies the shared fields at the start of background work so the generation uses one
            // consistent set of inputs.
            String tempTitle = title;
            String tempPassphrase = passphrase;
            int tempKeySize = keysSize;
            KeysType tempKeysType = keysType;

            boolean result = false;
            try {
                KeysGen keysGen = new KeysGen(tempKeySize, tempKeysType, tempPassphrase);
                // generateKeys fills both buffers and reports success. If it throws, the exception
                // goes to the CaughtExceptionSingleton callback, result stays false and nothing is
                // stored.
                result = keysGen.generateKeys(publicStringBuffer, privateStringBuffer);
            } catch (Exception e) {
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
                e.printStackTrace();
            }

            if (result) {
                String privateKey = privateStringBuffer.toString();
                String publicKey = publicStringBuffer.toString();
                SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE);
                // The creation time is recorded as text in FORMAT_DATE, e.g. "yyyy-MM-dd
                // HH:mm:ss".
                String curStringDateTime = dateFormat.format(new Date());

                SshKeyDBModel sshKeyDBModel = new SshKeyDBModel(tempTitle, tempPassphrase, privateKey, publicKey,
                        curStringDateTime, -1L, -1, 1);

                // Posting happens on the background thread, before onPostExecute runs.
                mKeyApiAdapter.postItem(sshKeyDBModel);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (mProgressDialog != null) {
                // The screen is finished only if the dialog is still showing. If onStop already
                // dismissed it, the activity stays open after generation.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                    SshKeyGenActivity.this.finish();
                }

            }

            // The refresh broadcast is sent whether or not generation succeeded. sendBroadcastSync
            // delivers it to local receivers before returning.
            Intent refreshIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
            LocalBroadcastManager.getInstance(SshKeyGenActivity.this).sendBroadcastSync(refreshIntent);
        }
    }

    private class ChooseKeyTypeListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only RSA keys have a user-selectable size
            if (position != sIdOfRsa) {
                // For DSA the size field gets the text of R.string.hint_key_size, so getKeySize
                // parses that text and range-checks it instead of using the hint path.
                mSizeKey.setText(R.string.hint_key_size);
                mSizeKey.setEnabled(false);
            } else {
                // Re-enabling keeps whatever text the field already holds, including the value
                // filled in for DSA.
                mSizeKey.setEnabled(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
