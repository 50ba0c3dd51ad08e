/*
 * Drives a sign-in or sign-up screen whose mode comes from the launching intent's action: login,
 * registration or re-registration. A button tap goes through login(), which hashes the password
 * and asks the sync service helper either to log in or to check the username. Results come back
 * asynchronously through onServiceCallback, which reaches this activity because onCreate registers
 * it as a listener and onDestroy removes it. A free username leads to a registration request, and
 * a 201 registration leads to a login. A 200 login stores the API key and generates encryption and
 * HMAC keys from the typed password, and the activity finishes once both keys are stored.
 */
package com.server.auditor.ssh.client;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.api.models.CheckUserName;
import com.server.auditor.ssh.client.api.models.user.User;
import com.server.auditor.ssh.client.api.models.user.UserBadRequest;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.encryption.EncryptionKeyGenerator;
import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;
import com.server.auditor.ssh.client.encryption.MasterPasswordUtil;
import com.server.auditor.ssh.client.encryption.interfaces.IOnKeyStored;
import com.server.auditor.ssh.client.encryption.listeners.GenerationKeyListener;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.synchronization.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.SyncConstants;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.EncryptionUtil;
import com.server.auditor.ssh.client.utils.Validators;
import com.server.auditor.ssh.client.utils.dialogs.SAProgressDialogBuilder;

/**
 * ACTION_LOGIN or ACTION_RE_REGISTRATION or ACTION_REGISTRATION
 */
public class LoginActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {


    /**
     * Duration in milliseconds shared by the slide and fade animations, so both end together.
     */
    private static final long sAnimationDuration = 500;
    private String mUserName;
    private String mPassword;
    /**
     * SHA-256 of the typed password; this, not the raw password, is what goes to the server for
     * login and for both password fields on registration.
     */
    private String mPasswordHash;
    public static final String ACTION_LOGIN = "sa_action_login";
    public static final String ACTION_RE_REGISTRATION = "sa_action_re-registration";
    public static final String ACTION_REGISTRATION = "sa_action_registration";
    /**
     * Mode of the screen taken from the intent action, or an empty string when there is none; an
     * empty or unknown mode gets the registration UI, but login() then sends nothing.
     */
    private String mAction;
    private EncryptionKeyStorage mKeyStorage;
    private SshKeyDBAdapter mSshKeyStorage;
    private MasterPasswordUtil mMasterPasswordUtil;
    private static final String sGooglePlatform = "google_play";
    private static final String sAmazonPlatform = "amazon";
    private SyncServiceHelper mSyncServiceHelper;
    private SAProgressDialogBuilder mSaProgressDialogBuilder;
    private Button mButton;
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private CheckBox mCheckBoxShowPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        Intent intent = getIntent();
        // Defaulting to an empty string lets later mAction.equals calls run without a null check.
        mAction = "";
        if (intent != null && intent.getAction() != null)
            mAction = intent.getAction();

        mSaProgressDialogBuilder = new SAProgressDialogBuilder(this,
                android.R.drawable.ic_dialog_info, "", getResources().getString(R.string.progressdialog_login), false);

        initActionBar();
        initUtils();
        initViews();
        // Paired with removeListener in onDestroy, so service callbacks reach this activity only
        // while it is alive.
        mSyncServiceHelper = SAFactory.getInstance().getSyncServiceHelper();
        mSyncServiceHelper.addListener(this);
        // Applies the orientation-dependent logo state once at start, because
        // onConfigurationChanged only covers later changes.
        changeLogoVisibility(getResources().getConfiguration());
    }

    private void initActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        // Only ACTION_LOGIN gets the login title; re-registration and any other action get the
        // registration title.
        if (mAction.equals(ACTION_LOGIN))
            actionBar.setTitle(R.string.login_screen);
        else
            actionBar.setTitle(R.string.registration_screen);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    /**
     * Must run before any service callback arrives, since onServiceCallback uses mKeyStorage,
     * mMasterPasswordUtil and mSshKeyStorage.
     */
    private void initUtils() {
        mKeyStorage = new EncryptionKeyStorage(
                PreferenceManager.getDefaultSharedPreferences(this));
        mMasterPasswordUtil = new MasterPasswordUtil(this);
        mSshKeyStorage = SAFactory.getInstance().getSshKeyDbAdapter();
    }

    private void initViews() {
        LinearLayout topLevelLayout = (LinearLayout) findViewById(R.id.topLevelLayout);
        TextView textViewTopLevel = (TextView) findViewById(R.id.topLevelTextView);
        mButton = (Button) findViewById(R.id.buttonLoginRegistration);
        mLoginEditText = (EditText) findViewById(R.id.editTextLogin);
        mPasswordEditText = (EditText) findViewById(R.id.editTextPassword);
        mCheckBoxShowPassword = (CheckBox) findViewById(R.id.checkBoxPasswordLogin);

        initCheckboxListener();

        // Login hides the top banner; both registration modes instead show a price text chosen by
        // the stored subscription SKU.
        if (mAction.equals(ACTION_LOGIN)) {
            mButton.setText(getString(R.string.login_btn_text));
            topLevelLayout.setVisibility(View.GONE);
        } else {
            mButton.setText(getString(R.string.registration_btn_text));
            // The focus animation is installed only on API level 11 and above; older devices get a
            // static layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                initFocusChangeListener();
            // A missing SKU counts as yearly; any SKU other than the monthly or yearly one hides
            // the banner.
            String skuSubscription = mSharedPrefs.getString("sa_pro_subscription_sku", "sa_production_yearly");   //TODO constant
            if (skuSubscription.equals("sa_production_monthly"))
                textViewTopLevel.setText(getString(R.string.monthly_price));
            else if (skuSubscription.equals("sa_production_yearly"))
                textViewTopLevel.setText(getString(R.string.yearly_price));
            else
                topLevelLayout.setVisibility(View.GONE);
        }
    }

    private void initCheckboxListener() {
        mCheckBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the new checked state; switching between the visible-password and password
                // variations shows or masks the same text without clearing it.
                if (b)
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
    }

    //Animate description when EditText get focus(only api >= 11)
    private void initFocusChangeListener() {
        // On gaining focus the login and password group slides down by the height of the info text
        // while that text fades in; on losing focus it slides back up and the text fades out.
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                final TextView textViewPasswordInformation = (TextView) findViewById(R.id.textViewPasswordInformation);
                final LinearLayout linearLayoutAnimate = (LinearLayout) findViewById(R.id.passwordAndLoginViews);
                // A zero height, as when the text has not been measured yet, skips the animation
                // entirely, leaving margins and visibility unchanged.
                final int heightTextViewInfor = textViewPasswordInformation.getMeasuredHeight();
                if (heightTextViewInfor > 0) {

                    int translateFrom;
                    int translateTo;
                    float alphaFrom;
                    float alphaTo;

                    // Example with a 40 px info text: on focus the group moves from 0 to 40 and
                    // the text fades 0 to 1; on blur the group, already at a 40 px margin, moves
                    // from 0 to -40 and the text fades 1 to 0.
                    if (hasFocus) {
                        translateFrom = 0;
                        translateTo = heightTextViewInfor;
                        alphaFrom = 0;
                        alphaTo = 1;
                    } else {
                        translateFrom = 0;
                        translateTo = -heightTextViewInfor;
                        alphaFrom = 1;
                        alphaTo = 0;
                    }

                    //Animation of shifting views
                    Animation translateAnimation = new TranslateAnimation(0, 0, translateFrom, translateTo);
                    translateAnimation.setDuration(sAnimationDuration);
                    // The translation is dropped when it ends, because onAnimationEnd moves the
                    // group for real by changing its top margin; keeping the offset would shift it
                    // twice.
                    translateAnimation.setFillAfter(false);
                    translateAnimation.setFillEnabled(true);

                    //Alpha animation of description
                    Animation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
                    alphaAnimation.setDuration(sAnimationDuration);
                    // The info text stays at its final alpha after the fade, so a faded-in text
                    // remains readable.
                    alphaAnimation.setFillAfter(true);

                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The text is made visible when the fade-in starts so it can be seen;
                            // on blur it is hidden only after the fade-out has finished.
                            if (hasFocus)
                                textViewPasswordInformation.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // This listener belongs to the alpha animation, but both animations
                            // have the same duration, so the margin swap coincides with the end of
                            // the slide.
                            FrameLayout.LayoutParams layoutParams;
                            layoutParams = (FrameLayout.LayoutParams) linearLayoutAnimate.getLayoutParams();

                            if (!hasFocus) {
                                layoutParams.topMargin = 0;
                                linearLayoutAnimate.setLayoutParams(layoutParams);
                                textViewPasswordInformation.setVisibility(View.INVISIBLE);
                            } else {
                                layoutParams.topMargin = heightTextViewInfor;
                                linearLayoutAnimate.setLayoutParams(layoutParams);
                            }
                        }
                    });

                    // The slide and the fade start together on their own views.
                    linearLayoutAnimate.setAnimation(translateAnimation);
                    linearLayoutAnimate.startAnimation(translateAnimation);

                    textViewPasswordInformation.setAnimation(alphaAnimation);
                    textViewPasswordInformation.startAnimation(alphaAnimation);
                }
            }
        });
    }

    /*changes position and visibility when displays orientation changes (only api >= 11)*/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resets the screen to its unfocused state after rotation: zero top margin, hidden info
        // text and focus moved to the login field, since any measured height and margin from
        // before may no longer fit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout linearLayoutAnimate = (LinearLayout) findViewById(R.id.passwordAndLoginViews);
            TextView textViewPasswordInformation = (TextView) findViewById(R.id.textViewPasswordInformation);
            FrameLayout.LayoutParams layoutParams;
            layoutParams = (FrameLayout.LayoutParams) linearLayoutAnimate.getLayoutParams();
            layoutParams.topMargin = 0;
            linearLayoutAnimate.setLayoutParams(layoutParams);
            changeLogoVisibility(newConfig);
            textViewPasswordInformation.setVisibility(View.INVISIBLE);
            mLoginEditText.requestFocus();
        }
    }

    private void changeLogoVisibility(Configuration newConfig) {
        RelativeLayout lay = (RelativeLayout) findViewById(R.id.RelativeLayoutWithLogo);
        // The logo layout may be absent from the inflated layout, hence the null check; INVISIBLE
        // hides the logo in landscape while it still takes up space.
        if (lay != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lay.setVisibility(View.INVISIBLE);
            } else {
                lay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSyncServiceHelper.removeListener(this);
        // In re-registration mode the stored purchase token and SKU are discarded whenever the
        // screen is destroyed, whether or not registration succeeded.
        if (mAction.equals(ACTION_RE_REGISTRATION)) {
            mSharedPrefs.edit().remove("sa_pro_purchase_tooken").commit();
            mSharedPrefs.edit().remove("sa_pro_subscription_sku").commit();
        }
    }

    /**
     * function handle when user click in action bar item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen with RESULT_CANCELED; every item is reported as
        // handled because true is always returned.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return true;
    }

    /**
     * Click handler for the main button: it checks connectivity first, then that both fields are
     * filled, and only then reads the credentials and starts the request for the current mode.
     */
    public void login(View view) {
        if (!isOnline())
            showToast(getString(R.string.toast_internet_available));
        else if (!isEmptyLogin())
            showToast(getString(R.string.toast_set_all_fields));
        else {
            mUserName = mLoginEditText.getEditableText().toString();
            mPassword = mPasswordEditText.getEditableText().toString();
            // The hash is computed before branching, so startLogin and
            // continueRegistrationAfterValidateEmail both use the same mPasswordHash.
            mPasswordHash = EncryptionUtil.getSHA256(mPassword);

            // The check keeps a repeated tap from opening a second progress dialog.
            if (!mSaProgressDialogBuilder.isShowindProgressDialog())
                mSaProgressDialogBuilder.showProgressDialog();

            if (mAction.equals(ACTION_LOGIN))
                startLogin();
            else if (mAction.equals(ACTION_REGISTRATION) || mAction.equals(ACTION_RE_REGISTRATION))
                startRegistration();
            else
                mSaProgressDialogBuilder.dismissProgressDialog();
        }
    }

    private void startLogin() {
        EasyTracker.getTracker().sendEvent("SshLoginActivity", "Login", "", 0l);
        // The answer arrives later in onServiceCallback under the action "action_login".
        mSyncServiceHelper.startLogin(mUserName, mPasswordHash);
    }

    private void startRegistration() {
        EasyTracker.getTracker().sendEvent("SshLoginActivity", "Registration", "", 0l);
        // An invalid email is rejected locally with no network call; a valid one leads to a
        // username check answered under "action_check_username".
        if (!Validators.validateEmail(mUserName)) {
            mSaProgressDialogBuilder.dismissProgressDialog();
            showToast(getString(R.string.toast_invalid_email));
        } else {

            SAFactory.getInstance().getSyncServiceHelper().checkUserName(mUserName);

        }
    }

    /**
     * Runs only after the server reports the username as available; it builds the account from the
     * stored purchase data and sends it, and the answer arrives as "action_registration".
     */
    private void continueRegistrationAfterValidateEmail() {

        String token;
        String skuSubscription;

        // Missing purchase data defaults to an empty token and the yearly SKU.
        token = mSharedPrefs.getString("sa_pro_purchase_tooken", "");
        skuSubscription = mSharedPrefs.getString("sa_pro_subscription_sku", "sa_production_yearly");

        String amazonUserId = null;
        String packageName = null;
        // Exactly one of amazonUserId and packageName is set, depending on which store the build
        // reports, matching getPlatform().
        if (!CommonUtils.isGooglePlayStore()) {
            amazonUserId = mSharedPrefs.getString("amazon_user_id", "");
        } else {
            packageName = getPackageName();
        }

        // The same hash fills both password fields of the request.
        User user = new User(mUserName, mPasswordHash, mPasswordHash,
                getPlatform(), token, skuSubscription, amazonUserId, packageName);
        SAFactory.getInstance().getSyncServiceHelper().registration(user);
    }

    /**
     * Returns true only when both fields contain non-whitespace text; for example, a password of "
     * " trims to empty and fails.
     */
    private boolean isEmptyLogin() {
        return !TextUtils.isEmpty(mLoginEditText.getEditableText().toString().trim())
                && !TextUtils.isEmpty(mPasswordEditText.getEditableText().toString().trim());
    }

    private void resetPreviousUserData(Context context) {
        mSshKeyStorage.resetPreviousStorageKeys();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private static String getPlatform() {
        return CommonUtils.isGooglePlayStore() ? sGooglePlatform : sAmazonPlatform;
    }


    /**
     * Asks SshService to close all open connections, used right before the first sync for the
     * newly logged-in account.
     */
    private void closeAllConnections() {
        Intent intent = new Intent(this, SshService.class);
        intent.setAction("com.valmenex.gloria.CLOSE_ALL_CONNECTION");
        startService(intent);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle data) {

        // Callbacks without an action string are ignored.
        if (data != null && data.getString(SyncConstants.Bundle.BUNDLE_ACTION) != null) {
            Log.v("SshLoginActivity", "Result Code= " + Integer.toString(resultCode) + "Action = " + data.getString(SyncConstants.Bundle.BUNDLE_ACTION));
            String action = data.getString(SyncConstants.Bundle.BUNDLE_ACTION);
            if (action != null) {
                if (action.equals("action_login")) {
                    if (resultCode == 200) {
                        // The API key gets the typed username and is committed to preferences
                        // before storage is initialised from them, so this order must be kept.
                        ApiKey apiKey = (ApiKey) data.getParcelable(SyncConstants.Bundle.BUNDLE_API_KEY);
                        apiKey.setUsername(mUserName);
                        //persist api key in shared preferences
                        apiKey.saveToPreferences(mSharedPrefs.edit()).commit();

                        //API key is now stored, we can now restore our contents
                        ServerAuditorStorage.getInstance().initFromPreferences(mSharedPrefs);
                        ServerAuditorStorage.getInstance().setLogined(true);
                        // Clears the previous user's stored keys before new keys are generated.
                        resetPreviousUserData(this);

                        EncryptionKeyGenerator keyGenerater = new EncryptionKeyGenerator();
                        EncryptionKeyGenerator hmacKeyGenerater = new EncryptionKeyGenerator();

                        // Both key listeners share this callback; it proceeds only when storage
                        // reports every sync key present, so the first of the two keys to be
                        // stored does nothing and the second finishes the login.
                        IOnKeyStored callback = new IOnKeyStored() {
                            @Override
                            public void onKeyStored() {
                                if (mKeyStorage.isAllSyncKeysNotEmpty()) {

                                    if (mSaProgressDialogBuilder.isShowindProgressDialog())
                                        mSaProgressDialogBuilder.dismissProgressDialog();

                                    // The master password hash is taken from the typed text, not
                                    // from mPasswordHash.
                                    mMasterPasswordUtil.storeLocalHashMasterPass(mPasswordEditText.getEditableText().toString());
                                    closeAllConnections();
                                    mSyncServiceHelper.startFirstSync();
                                    SAFactory.getInstance().getSyncServiceHelper().getUserProfile();
                                    finish();
                                }
                            }
                        };

                        GenerationKeyListener listener =
                                new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.ENCRIPTION, mKeyStorage, callback);
                        GenerationKeyListener hmacListener =
                                new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.HMAC, mKeyStorage, callback);
                        keyGenerater.setOnKeyGenerationListener(listener);
                        hmacKeyGenerater.setOnKeyGenerationListener(hmacListener);
                        // Removing the old remote keys first means the all-keys check in the
                        // callback cannot succeed on the previous account's keys before the new
                        // ones are stored.
                        mSharedPrefs.edit().remove("remote_hmac_secret_key").remove("remote_secret_key").commit();
                        // Both keys are derived from the plain typed password, read again from the
                        // field.
                        keyGenerater.generateKeyForRemote(mPasswordEditText.getEditableText().toString());
                        hmacKeyGenerater.generateHMacKeyForRemote(mPasswordEditText.getEditableText().toString());
                        SAFactory.getInstance().getSyncServiceHelper().getUSerSubscriptionInfo();
                    } else {
                        // Any result code other than 200 is treated as an authentication failure
                        // and closes the dialog.
                        showToast("Authentication error. Please try again!");
                        if (mSaProgressDialogBuilder.isShowindProgressDialog())
                            mSaProgressDialogBuilder.dismissProgressDialog();
                    }
                } else if (action.equals("action_check_username")) {
                    // On a 200 result, getResult() true means the username is free and
                    // registration continues; false stops with a message.
                    if (resultCode != 200) {
                        mSaProgressDialogBuilder.dismissProgressDialog();
                        showToast("Unexcpected error");
                    } else {
                        CheckUserName checkUserName = (CheckUserName) data.getParcelable(SyncConstants.Bundle.BUNDLE_RESULT);

                        if (checkUserName.getResult()) {
                            continueRegistrationAfterValidateEmail();
                        } else {
                            mSaProgressDialogBuilder.dismissProgressDialog();
                            showToast("This email already used");   //TODO   --> REsource
                        }

                    }
                } else if (action.equals("action_registration")) {
                    // 201 means the account was created; any other code closes the dialog and
                    // shows the server's error.
                    if (resultCode != 201) {
                        if (mSaProgressDialogBuilder.isShowindProgressDialog())
                            mSaProgressDialogBuilder.dismissProgressDialog();
                        handleErrorRegistrationRequest(data);
                    }
                    else {
                        // After a successful registration the purchase data is cleared and a login
                        // starts with the same credentials, while the progress dialog stays up.
                        mSharedPrefs.edit().remove("sa_pro_purchase_tooken").commit();
                        mSharedPrefs.edit().remove("sa_pro_subscription_sku").commit();
                        startLogin();
                    }
                }
            }
        }
    }

    /**
     * Shows at most one toast: the first message found among the username, password1 and password2
     * errors, in that order, or else the general error message.
     */
    private void handleErrorRegistrationRequest(Bundle bundle) {
        UserBadRequest userBadRequest = (UserBadRequest) bundle.getParcelable(SyncConstants.Bundle.BUNDLE_RESULT);
        if (userBadRequest.hasUserErrorMessage()) {
            if(userBadRequest.getUsername() != null && userBadRequest.getUsername().get(0) != null)
                Toast.makeText(this, (CharSequence) userBadRequest.getUsername().get(0), Toast.LENGTH_LONG).show();
            else if (userBadRequest.getPassword1() != null && userBadRequest.getPassword1().get(0) != null)
                Toast.makeText(this, (CharSequence) userBadRequest.getPassword1().get(0), Toast.LENGTH_LONG).show();
            else if (userBadRequest.getPassword2() != null && userBadRequest.getPassword2().get(0) != null)
                Toast.makeText(this, (CharSequence) userBadRequest.getPassword2().get(0), Toast.LENGTH_LONG).show();
        } else if (userBadRequest.hasErrorMessage())
            Toast.makeText(this, (CharSequence) userBadRequest.getErrorMessage().get(0), Toast.LENGTH_LONG).show();
    }
}
