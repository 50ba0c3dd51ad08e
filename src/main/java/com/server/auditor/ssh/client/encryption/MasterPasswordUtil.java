/*
 * Gets the sync encryption and HMAC keys, either by loading their hex strings from
 * EncryptionKeyStorage into ServerAuditorStorage or by asking for the master password in a dialog.
 * The two generators are each wired at construction to a GenerationKeyListener built with its key
 * type, the shared storage and a callback that runs finishGeneration. finishGeneration and a
 * successful tryToLoadSecretKeys both report onFinishGenerating to the outside listener without a
 * null check, so setOnMasterPasswordListener must come before either. The OK button records a
 * SHA-256 hash of the first password entered and passes both the hash and the plain password to
 * the listener.
 */
package com.server.auditor.ssh.client.encryption;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.ChangePasswordActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.encryption.interfaces.IOnGenerationKeyListener;
import com.server.auditor.ssh.client.encryption.interfaces.IOnKeyStored;
import com.server.auditor.ssh.client.encryption.interfaces.IOnMasterPasswordUtilListener;
import com.server.auditor.ssh.client.encryption.listeners.GenerationKeyListener;
import com.server.auditor.ssh.client.interfaces.IOnHideReuestPasswordViewListener;
import com.server.auditor.ssh.client.utils.EncryptionUtil;

import javax.crypto.SecretKey;

public class MasterPasswordUtil {

    private Context mContext;
    private SharedPreferences mPrefs;
    private EncryptionKeyStorage mEncryptionKeyStorage;
    private IOnMasterPasswordUtilListener mOnMasterPasswordUtilListener;

    private EncryptionKeyGenerator mKeyGenerator = new EncryptionKeyGenerator();
    private EncryptionKeyGenerator mHMacKeyGenerator = new EncryptionKeyGenerator();
    private IOnGenerationKeyListener mOnGenerationKeyListener;
    private IOnGenerationKeyListener mOnGenerationHMacKeyListener;
    /**
     * The same callback serves both key listeners, so it runs once per stored key.
     * finishGeneration's check holds back notification until both keys are present.
     */
    private IOnKeyStored mGenerationKeyCallback = new IOnKeyStored() {
        @Override
        public void onKeyStored() {
            finishGeneration();
        }
    };

    public MasterPasswordUtil(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        mEncryptionKeyStorage = new EncryptionKeyStorage(mPrefs);

        mOnGenerationHMacKeyListener = new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.HMAC, mEncryptionKeyStorage, mGenerationKeyCallback);
        mOnGenerationKeyListener = new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.ENCRIPTION, mEncryptionKeyStorage, mGenerationKeyCallback);

        mKeyGenerator.setOnKeyGenerationListener(mOnGenerationKeyListener);
        mHMacKeyGenerator.setOnKeyGenerationListener(mOnGenerationHMacKeyListener);
    }

    /**
     * Only the encryption-key generator is exposed. In this class the HMAC generator is used only
     * for loadKey.
     */
    public EncryptionKeyGenerator getKeyGenerator() {
        return mKeyGenerator;
    }

    public void setOnMasterPasswordListener(IOnMasterPasswordUtilListener listener) {
        mOnMasterPasswordUtilListener = listener;
    }

    public void requestPasswordByActivity(final Context context, boolean isChangePassword, Button btnOk, Button btnCancel, Button btnLogout,
                                          final EditText editTextPassword, final IOnHideReuestPasswordViewListener onHideListener) {

        // When isChangePassword is true, tryToLoadSecretKeys is skipped by short-circuiting and
        // stored keys are not loaded. Otherwise a successful load has already notified the
        // listener, so the view is just hidden.
        if (isChangePassword || !tryToLoadSecretKeys()) {
            View.OnClickListener dialogButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.buttonOk:
                            // An empty field shows a toast and leaves the view open.
                            if (!TextUtils.isEmpty(editTextPassword.getText().toString())) {
                                String masterPassword = editTextPassword.getText().toString();
                                // Stores the hash only when none exists yet, so a later, different
                                // password does not replace it.
                                checkPassword(masterPassword);
                                if (mOnMasterPasswordUtilListener != null) {
                                    mOnMasterPasswordUtilListener.onStartLoginWithNewPassword(EncryptionUtil.getSHA256(masterPassword), masterPassword);
                                }
                                onHideListener.onHide();
                            } else {
                                Toast.makeText(context, R.string.toast_connection_failed_by_password, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.buttonCancel:
                            if (mOnMasterPasswordUtilListener != null) {
                                mOnMasterPasswordUtilListener.onCancelDialog();
                            }
                            onHideListener.onHide();
                            break;
                        case R.id.buttonLogout:
                            // Starts the activity from the context given to the constructor, not
                            // the context passed to this method.
                            final Intent intentLogout = new Intent(mContext, ChangePasswordActivity.class);
                            intentLogout.setAction("logout_action");
                            mContext.startActivity(intentLogout);
                            if (mOnMasterPasswordUtilListener != null) {
                                mOnMasterPasswordUtilListener.onLogoutClick();
                            }
                            onHideListener.onHide();
                            break;
                    }
                }
            };

            btnOk.setOnClickListener(dialogButtonClickListener);
            btnCancel.setOnClickListener(dialogButtonClickListener);
            btnLogout.setOnClickListener(dialogButtonClickListener);
        } else {
            onHideListener.onHide();
        }
    }

    public void showDialogWithReqest(final Context context, boolean isChangePassword) {

        // tryToLoadSecretKeys is evaluated first even when context is null, so stored keys can
        // still be loaded and reported without a dialog.
        if ((tryToLoadSecretKeys() && !isChangePassword) || context == null) {
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = inflater.inflate(R.layout.master_password_dialog_request,
                null);


        AlertDialog.Builder passwordDialogBuilder = new AlertDialog.Builder(context);
        passwordDialogBuilder.setView(inflatedView);
        // The dialog cannot be dismissed with back or an outside tap. Only the three buttons close
        // it, each through onHideListener.
        passwordDialogBuilder.setCancelable(false);
        final AlertDialog passwordDialog = passwordDialogBuilder.create();

        TextView titleTextView = (TextView) inflatedView.findViewById(R.id.textForTitle);
        passwordDialog.setTitle(R.string.request_password);

        if (isChangePassword) {
            titleTextView.setText(R.string.set_changed_password);
        } else {
            titleTextView.setText(R.string.set_password_on_dialog);
        }

        passwordDialog.setIcon(R.drawable.key_manager);
        final EditText editTextPassword = (EditText) inflatedView.findViewById(R.id.editForPassword);
        editTextPassword.setHint(R.string.master_password_hint);

        final Button btnOk = (Button) inflatedView.findViewById(R.id.buttonOk);
        final Button btnCancel = (Button) inflatedView.findViewById(R.id.buttonCancel);
        final Button btnLogout = (Button) inflatedView.findViewById(R.id.buttonLogout);

        IOnHideReuestPasswordViewListener onHideListener = new IOnHideReuestPasswordViewListener() {
            @Override
            public void onHide() {
                passwordDialog.dismiss();
                passwordDialog.cancel();
            }
        };

        // On the non-change path this checks storage again; it was found incomplete just before,
        // so the buttons get wired.
        requestPasswordByActivity(context, isChangePassword, btnOk, btnCancel, btnLogout, editTextPassword, onHideListener);

        passwordDialog.show();
        // let the soft keyboard show up for the password field
        passwordDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Unlike checkPassword, this always overwrites the stored hash.
     */
    public void storeLocalHashMasterPass(String pass) {
        mPrefs.edit().putString("master_password_hash", EncryptionUtil.getSHA256(pass)).commit();
    }

    private void checkPassword(String pass) {
        // An empty string means no hash has been stored yet.
        if (getLocalHashMasterPass().equals("")) {
            mPrefs.edit().putString("master_password_hash", EncryptionUtil.getSHA256(pass)).commit();
        }
    }


    private String getLocalHashMasterPass() {
        return mPrefs.getString("master_password_hash", "");
    }

    /**
     * Returns true only when both sync keys are stored as non-empty strings. In that case it
     * rebuilds both keys, places them in ServerAuditorStorage and notifies the listener before
     * returning. When either key is missing, nothing is loaded and nobody is notified.
     */
    public boolean tryToLoadSecretKeys() {
        boolean isAllKeysNotEmpty;
        final String secretKey = mEncryptionKeyStorage.loadSecretKey(EncryptionKeyStorage.KeyTypes.ENCRIPTION);
        final String hmacsecretKey = mEncryptionKeyStorage.loadSecretKey(EncryptionKeyStorage.KeyTypes.HMAC);
        if (TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(hmacsecretKey)) {
            isAllKeysNotEmpty = false;
        } else {
            isAllKeysNotEmpty = true;
            SecretKey encryptionKey = mKeyGenerator.loadKey(secretKey);
            SecretKey hmacKey = mHMacKeyGenerator.loadKey(hmacsecretKey);
            ServerAuditorStorage.getInstance().setEncryptionKeySync(encryptionKey);
            ServerAuditorStorage.getInstance().setHMacKeySync(hmacKey);
            mOnMasterPasswordUtilListener.onFinishGenerating();
        }
        return isAllKeysNotEmpty;
    }

    private void finishGeneration() {
        if (mEncryptionKeyStorage.isAllSyncKeysNotEmpty()) {
            mOnMasterPasswordUtilListener.onFinishGenerating();
        }
    }
}
