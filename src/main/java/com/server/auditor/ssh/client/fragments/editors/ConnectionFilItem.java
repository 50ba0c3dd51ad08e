/*
 * Abstract fragment behind the host connection form: host, port, user, password, alias, an
 * optional SSH key, charset, and font size with colour scheme. onAttach takes the host activity as
 * the helper that receives every action, and onCreateView inflates the views, restores their state
 * and hooks them all to one shared click listener. That listener sends the connect button to
 * saveAndConnect, save or connect on the helper, chosen by the favourite toggle and the fragment's
 * navigation state. The owner collects the result through getNewConnection, which checks the
 * fields, builds the connection and then clears the edited URI and key, while fill and
 * clearPreviousData reset the form. Most setters write straight to views, so they need
 * onCreateView to have run.
 */
package com.server.auditor.ssh.client.fragments.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.exceptions.IllegalFieldsValue;
import com.server.auditor.ssh.client.interfaces.IColorSchemeSetter;
import com.server.auditor.ssh.client.interfaces.IConnectionExtraInformationHelper;
import com.server.auditor.ssh.client.interfaces.IFragmentStateHolder;
import com.server.auditor.ssh.client.interfaces.IOnFontSettingsChanged;
import com.server.auditor.ssh.client.interfaces.IUriSetter;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;
import com.server.auditor.ssh.client.utils.SshUtils;
import com.server.auditor.ssh.client.utils.dialogs.FontSettingsDialog;
import com.server.auditor.ssh.client.widget.CheckableImageView;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Map;

public abstract class ConnectionFilItem extends SherlockFragment implements IColorSchemeSetter, IFragmentStateHolder, IUriSetter {

    protected EditText mHost = null;
    protected EditText mAlias = null;
    protected EditText mPort = null;
    protected EditText mUser = null;
    protected EditText mPassword = null;
    protected EditText mSshKeyEditText = null;
    protected Button mCharsetButton = null;
    protected Button mFontSettingsButton = null;
    protected URI mEditedUri;
    /**
     * Read in onCreateView to decide whether the key section starts visible; setSshKey and
     * setKeyThere change it.
     */
    protected boolean mIsKeyThere;

    private LinearLayout mAuthWithKeyLayout;

    private final QuickConnectClickListener mViewClickListener = new QuickConnectClickListener();

    private LinearLayout mAnimationLayout;

    protected ImageButton mDetachKey;
    protected ImageButton mGoToKeyManagerButton;
    private Button mConnectButton;
    private TextView mAdvancedText;
    protected SshKeyDBModel mSshKeyDBModel;
    protected IConnectionExtraInformationHelper mManager;
    private LinearLayout mAdvancedLayout;
    protected CheckableImageView mCheckableImageView;
    /**
     * Gives the favourite toggle its checked state when the view is created; fill and
     * clearPreviousData set it back to false.
     */
    protected boolean saveAndConnect = false;
    protected String mCharset = "UTF-8";
    protected int mColorSchemeIndex = 0;
    protected String mColorScheme = TerminalColorSchemes.getDefaultColorSchemeName();
    /**
     * -1 means no explicit size was chosen; labels then show the font size from preferences, but
     * the -1 itself is what goes into the connection.
     */
    protected int mFontSize = -1;
    /**
     * Set once by the constructor; it picks the connect button's label and decides whether an
     * unchecked click saves or connects.
     */
    protected StateFragmentNavigation mFragmentState;

    //Default font size and color scheme from settings menu
    private String mDefaultColorScheme;
    /**
     * Loaded from preferences in each onCreateView and used only for button labels and analytics,
     * never stored in the connection.
     */
    private String mDefaultFontSize;

    /**
     * Milliseconds, the unit Animation.setDuration takes.
     */
    private static final long sAnimationDuration = 500;

    private static final String sFontSettingsAnalytics = "Color Scheme & Font Size";
    private static final String sChooseFontSizeAction = "Font Size";
    private static final String sChooseColorScehemeAction = "Color Scheme";
    public static final int DEFAULT_COLOR_SCHEME_INDEX = 0;
    /**
     * Wraps hint text in a small tag, which Html.fromHtml renders as smaller text.
     */
    public static final String sPatternHints = "<small>%s</small>";

    public ConnectionFilItem(StateFragmentNavigation state){
        mFragmentState=state;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IConnectionExtraInformationHelper, or this cast throws
        // ClassCastException during attach.
        mManager = (IConnectionExtraInformationHelper) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.quick_connect_fragment_layout, container, false);

        // Preferences are read on every view creation, so later changes to them show up the next
        // time the view is created; the font size falls back to "12".
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mDefaultFontSize = sp.getString("fontSize", "12");
        mDefaultColorScheme = sp.getString("color_scheme_settings", TerminalColorSchemes.getDefaultColorSchemeNameGlobal());

        mAdvancedLayout = (LinearLayout) fragmentView.findViewById(R.id.advanced_layout);

        mAdvancedText = (TextView) fragmentView.findViewById(R.id.advanced_text_view);

        mHost = (EditText) fragmentView.findViewById(R.id.host_edit_text);

        mPort = (EditText) fragmentView.findViewById(R.id.port_edit_text);

        mUser = (EditText) fragmentView.findViewById(R.id.user_edit_text);

        mPassword = (EditText) fragmentView.findViewById(R.id.password_edit_text);

        mSshKeyEditText = (EditText) fragmentView.findViewById(R.id.key_edit_text);

        mAuthWithKeyLayout = (LinearLayout) fragmentView.findViewById(R.id.authentication_layout_key);

        mAlias = (EditText) fragmentView.findViewById(R.id.alias_edit_text);

        // Has to run after the EditTexts are looked up, because it sets their hints and attaches
        // the alias text watcher to them.
        setHints();

        mConnectButton = (Button) fragmentView.findViewById(R.id.connect_button);

        mAnimationLayout = (LinearLayout) fragmentView.findViewById(R.id.animationLayout);

        mCheckableImageView = (CheckableImageView) fragmentView.findViewById(R.id.button_favorite);

        // Restores the toggle from the field, so a value set before the view exists still shows.
        mCheckableImageView.setChecked(saveAndConnect);

        mCheckableImageView.setOnClickListener(mViewClickListener);

        // Keeps the button label in step with the toggle, using the same rule the click listener
        // uses: checked reads "Save and Connect"; unchecked reads "Save" in EditHost or
        // CreateNewHost and "Connect" otherwise.
        mCheckableImageView.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageView imageView, boolean isChecked) {
                if (isChecked) {
                    imageView.setImageResource(R.drawable.ic_action_important);
                    mConnectButton.setText("Save and Connect");
                } else {
                    imageView.setImageResource(R.drawable.ic_action_not_important);
                    if (mFragmentState == StateFragmentNavigation.EditHost || mFragmentState == StateFragmentNavigation.CreateNewHost) {
                        mConnectButton.setText("Save");
                    } else {
                        mConnectButton.setText("Connect");
                    }
                }
            }
        });

        mGoToKeyManagerButton = (ImageButton) fragmentView.findViewById(R.id.buttonGoToKeyManager);

        mDetachKey = (ImageButton) fragmentView.findViewById(R.id.ButtonForDetachKey);

        mFontSettingsButton = (Button) fragmentView.findViewById(R.id.fontSettingsBtn);

        mCharsetButton = (Button) fragmentView.findViewById(R.id.charsetButton);

        mCharsetButton.setText(getCharset());

        // The button starts with the preference defaults joined as "scheme/size", e.g. "name/12",
        // not with this fragment's own fields.
        mFontSettingsButton.setText(String.format("%s/%s", mDefaultColorScheme, mDefaultFontSize));

        // Uses mIsKeyThere as it stood before the view was built, so setKeyThere or setSshKey
        // called earlier decides the starting visibility.
        if (!mIsKeyThere) {

            mAuthWithKeyLayout.setVisibility(View.GONE);

        } else {

            mAuthWithKeyLayout.setVisibility(View.VISIBLE);

        }

        // Starting label for the unchecked state; the checked-change listener above replaces it
        // when the toggle changes.
        if (mFragmentState == StateFragmentNavigation.EditHost || mFragmentState == StateFragmentNavigation.CreateNewHost) {
            mConnectButton.setText("Save");
        } else {
            mConnectButton.setText("Connect");
        }

        mGoToKeyManagerButton.setOnClickListener(mViewClickListener);
        mDetachKey.setOnClickListener(mViewClickListener);
        mAdvancedText.setOnClickListener(mViewClickListener);
        mCharsetButton.setOnClickListener(mViewClickListener);
        mFontSettingsButton.setOnClickListener(mViewClickListener);
        mConnectButton.setOnClickListener(mViewClickListener);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_alpha_in);

        fragmentView.setAnimation(animation);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A key set while the fragment was not resumed is shown here by revealing the key section
        // and putting the key's label into the field's hint.
        if (mSshKeyDBModel != null) {
            mAuthWithKeyLayout.setVisibility(View.VISIBLE);
            mSshKeyEditText.setHint(Html.fromHtml(String.format(sPatternHints, String.format("Key %s", mSshKeyDBModel.getLabel()))));

        }
    }

    public String getHost() {
        return mHost.getText().toString();
    }

    public void setHost(String host) {
        mHost.setText(host);
    }

    /**
     * An empty field yields the default port from string resources, so the result is never an
     * empty string.
     */
    public String getPort() {
        return TextUtils.isEmpty(mPort.getText().toString()) ? getString(R.string.ssh_port_default_value) : mPort.getText().toString();
    }

    public void setPort(String port) {
        mPort.setText(port);
    }

    public String getUser() {
        return mUser.getText().toString();
    }

    public void setUser(String user) {
        mUser.setText(user);
    }

    public String getPassword() {
        return mPassword.getText().toString();
    }

    public void setPassword(String password) {
        mPassword.setText(password);
    }

    public boolean isKeyThere() {
        return mIsKeyThere;
    }

    public void setKeyThere(boolean there) {
        mIsKeyThere = there;
    }

    public void setTextViewOfPublicKey(String s) {

    }

    public void setTextViewOfPublicKey(int s) {

    }

    /**
     * Null clears both the key and the flag; a non-null key also reveals the detach button once
     * the views exist.
     */
    public void setSshKey(SshKeyDBModel key) {
        mSshKeyDBModel = key;
        mIsKeyThere = key != null;

        if (mIsKeyThere) {
            setVisibilityOfDetachButton();
        }
    }

    public SshKeyDBModel getSshKey() {
        return mSshKeyDBModel;
    }

    public String getAlias() {
        return mAlias.getText().toString();
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setAlias(String alias) {
        mAlias.setText(alias);
    }

    @Override
    public void setColorSchemeIndex(int scheme) {
        mColorSchemeIndex = scheme;
    }

    @Override
    public void setColorSchemeText(String text) {
        mColorScheme = text;
    }

    /**
     * The label uses preference defaults for scheme names containing "Default" and for size -1;
     * e.g. scheme "Default" with size 14 shows as "<preference scheme>/14". The null check allows
     * calls before onCreateView.
     */
    public void setFontSize(int fontSize) {
        mFontSize = fontSize;

        if (mFontSettingsButton != null) {
            mFontSettingsButton.setText(String.format("%s/%s",
                    mColorScheme.contains("Default") ? mDefaultColorScheme : mColorScheme,
                    fontSize == -1 ? mDefaultFontSize : Integer.toString(fontSize)));
        }
    }

    public void setVisibilityOfDetachButton() {
        if (mDetachKey != null) {
            mDetachKey.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null charset reads as UTF-8.
     */
    public String getCharset() {
        return mCharset == null ? "UTF-8" : mCharset;
    }

    /**
     * Writes the button label directly, so it must not be called before onCreateView.
     */
    public void setCharset(String charset) {
        mCharset = (charset == null ? "UTF-8" : charset);
        mCharsetButton.setText(getCharset());
    }

    @Override
    public void setUri(URI uri) {
        // ChangeAndConnectFragment.onStart reads the stored URI to fill the form, and
        // getNewConnectionUnChecked clears it.
        mEditedUri = uri;
    }

    /**
     * A single instance serves every clickable view in the form and dispatches on the clicked
     * view's id.
     */
    class QuickConnectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {

                case R.id.buttonGoToKeyManager:
                    // Passes the current state so the helper knows which screen asked for a key.
                    mManager.chooseSshKey(mFragmentState);
                    break;
                case R.id.ButtonForDetachKey:
                    // Clears the key first and then animates the key section out of view.
                    setSshKey(null);
                    startAnimationClose();
                    break;
                case R.id.fontSettingsBtn:
                    onClickFontSizeSettings();
                    break;
                case R.id.charsetButton:
                    onClickChooseCharset();
                    break;
                case R.id.advanced_text_view:
                    changeLayoutVisibility(mAdvancedLayout, mAdvancedText);
                    break;
                case R.id.connect_button:

                    // Same rule that sets the button label: a checked favourite always saves and
                    // connects; otherwise the editor states save and all other states connect.
                    if (mCheckableImageView.isChecked()) {
                        mManager.saveAndConnect();
                    } else {
                        if (mFragmentState == StateFragmentNavigation.EditHost || mFragmentState == StateFragmentNavigation.CreateNewHost) {
                            mManager.save();
                        } else {
                            mManager.connect();
                        }
                    }
                    break;
            }
        }

        private void changeLayoutVisibility(LinearLayout layout, TextView textView) {

            // isShown is true only when the layout and all of its ancestors are visible, so a
            // visible layout inside a hidden parent gets switched to GONE.
            if (layout.isShown()) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the font dialog seeded with the current scheme and size. Its callback refreshes the
     * label, stores both values for getNewConnection and sends two analytics events.
     */
    public void onClickFontSizeSettings() {
        IOnFontSettingsChanged onFontSettingsChanged = new IOnFontSettingsChanged() {
            @Override
            public void onFontSettingsChanged(int fontSize, String colorScheme) {
                mFontSettingsButton.setText(String.format("%s/%s",
                        colorScheme.contains("Default") ? mDefaultColorScheme : colorScheme,
                        fontSize == -1 ? mDefaultFontSize : Integer.toString(fontSize)));

                mFontSize = fontSize;
                mColorScheme = colorScheme;

                // The events log the displayed values, so a choice of "Default" or -1 is recorded
                // as the preference value it stands for.
                EasyTracker.getTracker().sendEvent(sFontSettingsAnalytics, sChooseColorScehemeAction,
                        colorScheme.contains("Default") ? mDefaultColorScheme : colorScheme, 0l);
                EasyTracker.getTracker().sendEvent(sFontSettingsAnalytics, sChooseFontSizeAction,
                        fontSize == -1 ? mDefaultFontSize : Integer.toString(fontSize), 0l);
            }
        };

        FontSettingsDialog fontSettingsDialog = new FontSettingsDialog(getActivity(), false);
        fontSettingsDialog.setOnFontSettingChangedListener(onFontSettingsChanged);
        fontSettingsDialog.setCurrentColorScheme(mColorScheme);
        fontSettingsDialog.setCurrentFontSize(mFontSize);
        fontSettingsDialog.initDialogBuilder().show();
    }


    /**
     * Resets every field to its empty or default value and unchecks the favourite toggle; it needs
     * the views to exist, because the host, charset and other setters write to them.
     */
    public void clearPreviousData() {
        setHost("");
        setAlias("");
        setColorSchemeIndex(DEFAULT_COLOR_SCHEME_INDEX);
        setFontSize(-1);
        setColorSchemeText(TerminalColorSchemes.getDefaultColorSchemeName());
        setUser("");
        setPort("");
        setPassword("");
        setSshKey(null);
        setCharset("UTF-8");
        saveAndConnect = false;

        mCheckableImageView.setChecked(false);
    }

    /**
     * Host, port and user come from the URI, and the password and key from stored authentication
     * for that URI; auth is used without a null check, so storage must return an object.
     */
    public void fill(URI uri) {

        AuthenticationStorage authenticationStorage = new AuthenticationStorage(getActivity());

        Authentication auth = authenticationStorage.getAuthenticationForUri(uri);

        setHost(uri.getHost());

        // URI.getPort returns -1 when the URI has no port, so the field then gets the default port.
        setPort(uri.getPort() == -1 ? getString(R.string.ssh_port_default_value) : String.format("%s", uri.getPort()));

        setUser(uri.getUserInfo());

        // Called after host, port and user are set so the hint reflects all three.
        generateAliasHint();

        setCharset("UTF-8");

        setPassword(auth.getPassword());

        // The key is replaced only when the stored authentication has one; otherwise any key
        // already held stays, and the detach button below follows whichever key remains.
        if (auth.getSshKey() != null) {
            mSshKeyDBModel = auth.getSshKey();
        }

        if (getSshKey() != null) {
            mDetachKey.setVisibility(View.VISIBLE);
        } else {
            mDetachKey.setVisibility(View.GONE);
        }
        saveAndConnect = false;

        mCheckableImageView.setChecked(false);
    }

    /**
     * Checks the fields first, so a problem surfaces as IllegalFieldsValue carrying a message for
     * the user before anything is built or cleared.
     */
    public SshConnectionWithAuthentication getNewConnection() throws IllegalFieldsValue {

        checkFields();
        return getNewConnectionUnChecked();
    }

    /**
     * Skips the field checks, so a non-numeric port throws NumberFormatException from parseInt.
     * The key is copied into tempKey before setSshKey(null) clears it, and it moves into the
     * returned Authentication. Clearing mEditedUri means a later start does not refill the form
     * from the old URI.
     */
    protected SshConnectionWithAuthentication getNewConnectionUnChecked() {

        mEditedUri = null;

        SshKeyDBModel tempKey = getSshKey();

        setSshKey(null);

        if (mHost != null) {

            // Hides the soft keyboard while the connection is handed back.
            InputMethodManager inputManager = (InputMethodManager) getSherlockActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(mHost.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return new SshConnectionWithAuthentication(getHost(),
                Integer.parseInt(getPort()), getUser(), getAlias(), getColorScheme(), getFontSize(), getCharset(),
                new Authentication(getPassword(), tempKey));
    }

    public void generateAliasHint() {

        StringBuilder aliasHint = new StringBuilder();

        if (!TextUtils.isEmpty(mUser.getText().toString())) {
            aliasHint.append(mUser.getText().toString());
        }
        if (!TextUtils.isEmpty(mHost.getText().toString())) {
            aliasHint.append("@");
            aliasHint.append(mHost.getText().toString());
        }
        if (!TextUtils.isEmpty(mPort.getText().toString()) &&
                !mPort.getText().toString().equals("22")) {
            aliasHint.append(":");
            aliasHint.append(mPort.getText().toString());
        }

        if (!TextUtils.isEmpty(aliasHint.toString())) {
            mAlias.setHint(Html.fromHtml(String.format(sPatternHints, aliasHint.toString())));
        } else {
            mAlias.setHint(Html.fromHtml(String.format(sPatternHints, getString(R.string.alias))));
        }
    }

    /**
     * Regenerates the alias hint on every edit to user, host or port. It runs from setHints, so
     * each onCreateView adds one watcher to the freshly inflated fields.
     */
    public void initTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                generateAliasHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mUser.addTextChangedListener(textWatcher);
        mHost.addTextChangedListener(textWatcher);
        mPort.addTextChangedListener(textWatcher);
    }

    public void setHints() {
        /* Set hints */
        mHost.setHint(Html.fromHtml(String.format(sPatternHints, getString(R.string.host_edit_hint))));
        mUser.setHint(Html.fromHtml(String.format(sPatternHints, getString(R.string.user_edit_hint))));
        mPassword.setHint(Html.fromHtml(String.format(sPatternHints, "Password (optional)")));
        mAlias.setHint(Html.fromHtml(String.format(sPatternHints, getString(R.string.alias))));
        mPort.setHint(Html.fromHtml(String.format(sPatternHints, getString(R.string.port_edit_hint))));

        /* Init TextWatcher */
        initTextWatcher();
    }


    /**
     * Lists every charset the runtime reports, by canonical name in the map's sorted order, and
     * preselects the current one, or the first entry if it is not found.
     */
    protected void onClickChooseCharset() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        Map<String, Charset> charsetMap = Charset.availableCharsets();
        final String[] charsetStringArray = charsetMap.keySet().toArray(new String[charsetMap.size()]);

        int utf8Index = 0;

        String defaultCharset = getCharset();

        for (int i = 0; i < charsetStringArray.length; i++) {
            if (charsetStringArray[i].equals(defaultCharset)) {
                utf8Index = i;
                break;
            }
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item taps pass the item index as which, while the cancel button passes
                // BUTTON_NEGATIVE, so only a list selection changes the charset.
                if (which != DialogInterface.BUTTON_NEGATIVE) {
                    setCharset(charsetStringArray[which]);

                    EasyTracker.getTracker().sendEvent("CharsetDialog", "ChooseCharset", charsetStringArray[which], 0l);
                }
                dialog.dismiss();
                dialog.cancel();
            }
        };

        dialog.setTitle(R.string.choose_charset_title).setIcon(R.drawable.ic_action_edit)
                .setCancelable(true)
                .setSingleChoiceItems(charsetStringArray, utf8Index, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create().show();
    }

    @Override
    public StateFragmentNavigation getNavigationMenuState() {
        return mFragmentState;
    }

    /**
     * Checks host, then user, then port, and throws on the first empty one; the port is taken
     * through getPort, so an empty field has already become the default.
     */
    private void checkFields() throws IllegalFieldsValue {

        String host = getHost();
        String user = getUser();
        String port = getPort();

        if (TextUtils.isEmpty(host)) {
            throw new IllegalFieldsValue("Please fill host field");
        }

        if (TextUtils.isEmpty(user)) {
            throw new IllegalFieldsValue("Please fill username field");
        }

        if (TextUtils.isEmpty(port)) {
            throw new IllegalFieldsValue("Please fill port field");
        }

        // parseInt throws NumberFormatException, not IllegalFieldsValue, for a non-numeric port.
        URI uri = SshUtils.makeSshUri(user, host, Integer.parseInt(port));

        if (uri == null) {
            throw new IllegalFieldsValue("Host name or username can not created correctly");
        }
    }

    /**
     * Slides the layout below upward by the key section's measured height while fading the key
     * section out. When the fade ends the section becomes GONE, so the content below moves into
     * the freed space.
     */
    public void startAnimationClose() {

        int height = mAuthWithKeyLayout.getMeasuredHeight();

        Animation translateAnimation = new TranslateAnimation(0, 0, 0, -height);
        translateAnimation.setDuration(sAnimationDuration);
        // No fill-after, so the translated layout returns to its own position at the end, just as
        // GONE closes the gap and it stays in place on screen.
        translateAnimation.setFillAfter(false);
        translateAnimation.setFillEnabled(true);

        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(sAnimationDuration);
        // Fill-after keeps the key section transparent until onAnimationEnd sets it to GONE.
        alphaAnimation.setFillAfter(true);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAuthWithKeyLayout.setVisibility(View.GONE);
            }
        });

        mAnimationLayout.setAnimation(translateAnimation);
        mAnimationLayout.startAnimation(translateAnimation);

        mAuthWithKeyLayout.setAnimation(alphaAnimation);
        mAuthWithKeyLayout.startAnimation(alphaAnimation);
    }

}
