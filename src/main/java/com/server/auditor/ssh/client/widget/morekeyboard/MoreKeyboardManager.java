/*
 * Builds and drives a row of extra terminal keys inside a horizontal LinearLayout: it measures the
 * screen, works out how many fixed-width keys fit, and fills the row with keys from saved
 * preferences, followed by one trailing key that opens the soft keyboard or closes the screen.
 * Each key carries a TagAdditionalKeyboardBtn with its position and title. One click listener
 * routes a tap by key type to HandlerAdditionalKeys, which writes to the TerminalSession or
 * TerminalWidget. Long taps open a popup for choosing a key, and changeOrientation rebuilds the
 * whole row. The session, widget, URI and listeners come in through setters after construction.
 */
package com.server.auditor.ssh.client.widget.morekeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmenex.terminal.FunctionalKeyGetter;
import com.valmenex.terminal.TerminalKeys;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.TerminalWidget;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.UsersAdditionalKeysAdapter;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.utils.SshUtils;
import com.server.auditor.ssh.client.widget.morekeyboard.popups.ArrowsPopup;
import com.server.auditor.ssh.client.widget.morekeyboard.popups.ChooseKeyPopup;
import com.server.auditor.ssh.client.widget.morekeyboard.popups.PopupFnKeys;
import com.server.auditor.ssh.client.widget.morekeyboard.toggles.OnToggleBtnStateListener;
import com.server.auditor.ssh.client.widget.morekeyboard.toggles.ToggleBtnType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MoreKeyboardManager {

    public static final String SP_LIST_KEYS = "sp_list_keys";

    public static final String ANALYTICS_CATEGORY = "Additional Keyboard";
    public static final String POPUP_CHOOSE_KEY_TAP = "Single Tap Choose Key";

    public static final String POPUP_ADD_NEW_CUSTOM = "Add New Custom Key";
    public static final String POPUP_EDIT_CUSTOM = "Edit Custom Key";

    public static final int DEFAULT_KEY_WIDTH = 50;
    public static final int DEFAULT_KEY_HEIGHT = 38;
    public static final float DEFAULT_PADDING_BETWEEN_KEYS = 3.4f;

    /**
     * Negative ids mark the trailing key, so they never clash with the positions 0 and up that the
     * preference keys use as their ids.
     */
    private static final int sIdOpenKeyboard = -1;
    private static final int sIdHideConnection = -2;

    private static final String sLongPressAction = "Long Press Key";
    private static final String sSingleTap = "Single Tap Key";
    private static final String sPopupKeyFnTap = "Single Tap FN";
    private static final String sSingleTapTypeKey = "Single Tap Key Type";
    private static final String sPopupKeyArrowsTap = "Single Tap Arrows";

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private LinearLayout mAdditionalKeyboardViewGroup;
    /**
     * Both listeners are shared by every key and find the key they act on from the view's tag.
     */
    private OnAdditionalKeysClickListener mOnAdditionalKeysClickListener = new OnAdditionalKeysClickListener();
    private OnAdditionalKeysLongClickListener mOnAdditionalKeysLongClickListener = new OnAdditionalKeysLongClickListener();
    private KeyTextView mHardKeyBtn;
    /**
     * Holds only the preference-driven keys, never the trailing key, so the title lookups in
     * resetStateBtn, changeStateToggleBtn and toggleBtn skip it.
     */
    private List<KeyTextView> mAdditionalBtnList = new ArrayList<KeyTextView>();
    private TerminalWidget mTerminalWidget;

    /**
     * Built during field initialization, so SAFactory must already be able to supply its adapter
     * when this manager is constructed.
     */
    private HandlerAdditionalKeys mHandlerAdditionalKeys = new HandlerAdditionalKeys();

    private PreferencesAdditionalKeyboard mPreferencesAdditionalKeyboard;
    private ChooseKeyPopup mChooseKeyPopup;
    private PopupFnKeys mPopupFnKeys;
    private ArrowsPopup mArrowsPopup;

    private String[] mAdditionalKeysArray;

    private int mWidthScreen;
    private int mHeightScreen;
    private URI mUri;
    private long mCurrentIdSession;
    private float mDensityScreen;

    //Views dimensions
    private float mPaddingKeyboard = 0;
    /**
     * Gap in pixels between neighbouring keys, derived in calculateCountByScreenSize from the
     * space left after placing mCountKeys keys.
     */
    private float mKeyboardKeyPadding = 0;
    private int mKeyboardKeyWidth = 0;
    /**
     * Total number of keys in the row, counting the trailing key.
     */
    private int mCountKeys;
    private boolean mIsKeyboardShown = false;
    private OnToggleBtnStateListener mOnToogleBtnStateListener;
    private IOnAdditionalKeyboardListener mOnAdditionalKeyboardListener;
    private TerminalSession mTerminalSession;

    /**
     * The order matters: calculateCountByScreenSize reads the side padding and key width loaded by
     * loadDimensions, and the screen size and density set by initDisplayMetrics.
     */
    public MoreKeyboardManager(Context ctx, LinearLayout additionalKeyboardViewGroup){
        this.mContext = ctx;
        this.mAdditionalKeyboardViewGroup = additionalKeyboardViewGroup;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadDimensions();
        initSharedPrefs();
        initDisplayMetrics();
        calculateCountByScreenSize();
    }

    /**
     * The side padding is read as a raw float and multiplied by the density where it is used. The
     * key width is already converted to pixels by getDimensionPixelSize.
     */
    private void loadDimensions(){
        TypedValue value = new TypedValue();
        mContext.getResources().getValue(R.dimen.padding_keyboard_small, value, true);
        mPaddingKeyboard = value.getFloat();
        mKeyboardKeyWidth = mContext.getResources().getDimensionPixelSize(R.dimen.additional_key_width);
    }

    private void initSharedPrefs(){
        mPreferencesAdditionalKeyboard = new PreferencesAdditionalKeyboard(mContext);
    }

    public void setTerminalSession(TerminalSession session){
        this.mTerminalSession = session;
    }

    public void setUriAndId(URI uri, long currentIdOfSession){
        this.mUri = uri;
        this.mCurrentIdSession = currentIdOfSession;
    }

    /**
     * Reads the default display's size and density. It is called again on rotation so the key
     * count follows the new width.
     */
    private void initDisplayMetrics(){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        this.mDensityScreen = dm.density;
        this.mHeightScreen = dm.heightPixels;
        this.mWidthScreen = dm.widthPixels;
    }

    /**
     * In portrait the shorter screen side is used, otherwise the longer one, and the side padding
     * is taken off both ends. Keys are then removed until the spare space per gap is at least
     * DEFAULT_PADDING_BETWEEN_KEYS. For example, with 1056 px left and 150 px keys, 7 keys leave
     * (1056-1050)/6 = 1.0 per gap, which is too little. 6 keys leave (1056-900)/5 = 31.2, so the
     * loop stops at 6.
     */
    private void calculateCountByScreenSize(){
        float availableScreenSize;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            availableScreenSize = this.mHeightScreen < this.mWidthScreen
                    ? this.mHeightScreen : this.mWidthScreen;
        } else {
            availableScreenSize = this.mWidthScreen > this.mHeightScreen
                    ? this.mWidthScreen : this.mHeightScreen;
        }

        //Subtract a side padding
        availableScreenSize = availableScreenSize - 2 * mPaddingKeyboard * mDensityScreen;

        // Integer truncation gives the largest whole number of keys that fit with no gaps. The
        // loop below then trades keys for spacing.
        mCountKeys = (int) (availableScreenSize / mKeyboardKeyWidth);
        // availableScreenSize is a float, so this division keeps the fraction instead of rounding
        // toward zero.
        mKeyboardKeyPadding = (availableScreenSize - mCountKeys * mKeyboardKeyWidth)
                / (mCountKeys - 1);

        while (mKeyboardKeyPadding < DEFAULT_PADDING_BETWEEN_KEYS) {
            mCountKeys--;
            mKeyboardKeyPadding = (availableScreenSize - mCountKeys * mKeyboardKeyWidth)
                    / (mCountKeys - 1);
        }
    }

    /**
     * Adds mCountKeys - 1 preference keys at positions 0 to mCountKeys - 2, then the trailing key,
     * so the row holds exactly mCountKeys views. The saved array must have at least mCountKeys - 1
     * entries.
     */
    public void addKeysToViewGrpoup(){
        mAdditionalKeysArray = mPreferencesAdditionalKeyboard.loadArray();
        for(int i=0 ; i<mCountKeys-1; i++){
            addAdditionalBtn(i);
        }
        addHardKeyBtn();
    }

    /**
     * The title at this position decides how the key looks: an image when
     * AdditionalPanelKeys.sValuesImage has an entry for it, otherwise plain text. The title is
     * also stored in the tag, where the listeners read it.
     */
    private void addAdditionalBtn(int idBtn){

        String title = mAdditionalKeysArray[idBtn];

        KeyTextView btn = (KeyTextView) mLayoutInflater.inflate(R.layout.more_keyboard_textview, null);
        if(AdditionalPanelKeys.sValuesImage.containsKey(title)){
            int resImg = AdditionalPanelKeys.sValuesImage.get(title);
            setSpanImageToBtn(btn, resImg);
        }else{
            btn.setText(title);
        }

        btn.setTag(new TagAdditionalKeyboardBtn(idBtn, title));
        btn.setOnClickListener(mOnAdditionalKeysClickListener);
        btn.setOnLongClickListener(mOnAdditionalKeysLongClickListener);
        int height = (int) (DEFAULT_KEY_HEIGHT * mDensityScreen);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(mKeyboardKeyWidth, height);
        // Only the first key gets the left side padding. Every key gets the inter-key gap as its
        // right margin, and the trailing key closes the row with the side padding on its right.
        if(idBtn == 0){
            int padding = (int) (mPaddingKeyboard* mDensityScreen);
            layoutParam.setMargins(padding, 0, (int) mKeyboardKeyPadding, 0);
        }else{
            layoutParam.setMargins(0, 0, (int) mKeyboardKeyPadding, 0);
        }

        mAdditionalKeyboardViewGroup.addView(btn, layoutParam);
        AdditionalPanelKeys.TypeAdditionalPanelKey type = AdditionalPanelKeys.TypeAdditionalPanelKey
                .getType(title);
        // Two-state keys start from their reset state on each rebuild, so a Ctrl or Alt look from
        // an earlier row does not carry over.
        if(type == AdditionalPanelKeys.TypeAdditionalPanelKey.DifferentStateKey){
            btn.resetState();
        }
        mAdditionalBtnList.add(btn);
    }

    /**
     * Shows a drawable as the key face by laying an ImageSpan over a one-character spannable
     * string, so the icon sits inside the text view.
     */
    private void setSpanImageToBtn(KeyTextView view, int res){
        ImageSpan imageSpan = new ImageSpan(mContext, res);
        SpannableStringBuilder ssb = new SpannableStringBuilder("g");
        ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shares the click listener with the other keys but gets no long-click listener. Its tag uses
     * a negative id, so the click handler treats it apart from the rest.
     */
    private void addHardKeyBtn(){
        mHardKeyBtn = (KeyTextView) mLayoutInflater.inflate(R.layout.more_keyboard_textview, null);
        setTextOrSpanForHardBtn();
        mHardKeyBtn.setOnClickListener(mOnAdditionalKeysClickListener);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                mKeyboardKeyWidth, (int) (DEFAULT_KEY_HEIGHT * mDensityScreen));
        layoutParam.setMargins(0,0, (int)(mPaddingKeyboard* mDensityScreen), 0);
        mAdditionalKeyboardViewGroup.addView(mHardKeyBtn, layoutParam);
    }

    /**
     * Does nothing until addKeysToViewGrpoup has created the trailing key. Otherwise it takes the
     * key out, restyles it and appends it again, so it stays last in the row. The view keeps the
     * layout params it was given when first added.
     */
    private void updateHardKey(){
        if(mHardKeyBtn != null){
            if( mAdditionalKeyboardViewGroup.indexOfChild(mHardKeyBtn)>0 ){
                mAdditionalKeyboardViewGroup.removeView(mHardKeyBtn);
            }
            setTextOrSpanForHardBtn();
            mAdditionalKeyboardViewGroup.addView(mHardKeyBtn);
        }
    }

    /**
     * When the soft keyboard is hidden, the key shows the open-keyboard icon with id
     * sIdOpenKeyboard. When it is shown, the key reads "Hide" with id sIdHideConnection, and a tap
     * on it finishes the activity.
     */
    private void setTextOrSpanForHardBtn(){
        if(!mIsKeyboardShown){
            setSpanImageToBtn(mHardKeyBtn, R.drawable.btn_keyboard_open);
            mHardKeyBtn.setTag(new TagAdditionalKeyboardBtn(sIdOpenKeyboard, ""));
        }else{
            mHardKeyBtn.setText("Hide");
            mHardKeyBtn.setTag(new TagAdditionalKeyboardBtn(sIdHideConnection, ""));
        }
    }

    /**
     * Turns off the Ctrl and Alt toggles, closes any popup, then re-reads metrics and dimensions
     * and rebuilds every key from preferences. The choose-key popup also calls this to reload the
     * row after the key set changes. setStatusKeyListener must have been called first.
     */
    public void changeOrientation(){
        mOnToogleBtnStateListener.StatusOff(ToggleBtnType.Ctrl);
        mOnToogleBtnStateListener.StatusOff(ToggleBtnType.Alt);
        dismissPopupWindows();

        initDisplayMetrics();
        loadDimensions();
        calculateCountByScreenSize();
        // The old views and the list are cleared before rebuilding. Otherwise the new keys would
        // be added after the old ones and the title lookups would still reach stale buttons.
        mAdditionalKeyboardViewGroup.removeAllViews();
        mAdditionalBtnList.clear();
        addKeysToViewGrpoup();
    }

    /**
     * Closes whichever of the three popups is open. The handlers call this before creating a new
     * popup, so at most one of them is shown at a time.
     */
    public void dismissPopupWindows(){
        if(mPopupFnKeys != null && mPopupFnKeys.isShowing()){
            mPopupFnKeys.dismissWindow();
        }
        if(mArrowsPopup != null && mArrowsPopup.isShowing()){
            mArrowsPopup.dismissWindow();
        }
        if(mChooseKeyPopup != null && mChooseKeyPopup.isShowing()){
            mChooseKeyPopup.dismissWindow();
        }
    }

    /**
     * Only stores the flag if the row has not been built yet. addHardKeyBtn then uses the flag to
     * pick the right face.
     */
    public void setKeyboardVisible(boolean isVisible){
        this.mIsKeyboardShown = isVisible;
        updateHardKey();
    }

    public void setStatusKeyListener(OnToggleBtnStateListener onStatusSlideControl){
        mOnToogleBtnStateListener = onStatusSlideControl;
    }

    public void setOnAdditionalKeyboardListener(IOnAdditionalKeyboardListener additionalKeyboardListener){
        mOnAdditionalKeyboardListener = additionalKeyboardListener;
    }

    /**
     * Turns an enum constant into a key title by dropping "Key_", so a constant named Key_X
     * matches keys titled "X". Every matching key is reset, including duplicates.
     */
    public void resetStateBtn(TerminalKeys key){
        String keyName = key.name();
        keyName = keyName.replace("Key_", "");
        for(KeyTextView view : mAdditionalBtnList){
            TagAdditionalKeyboardBtn tagAdditionalKeyboardBtn =
                    (TagAdditionalKeyboardBtn) view.getTag();
            if(tagAdditionalKeyboardBtn.mValue.equals(keyName)){
                view.resetState();
            }
        }
    }

    /**
     * Uses the same "Key_" name matching as resetStateBtn, but sets an explicit state on every
     * matching key instead of resetting it.
     */
    public void changeStateToggleBtn(TerminalKeys key, KeyTextView.State state){
        String keyName = key.name();
        keyName = keyName.replace("Key_", "");
        for(KeyTextView view : mAdditionalBtnList){
            TagAdditionalKeyboardBtn tagAdditionalKeyboardBtn =
                    (TagAdditionalKeyboardBtn) view.getTag();
            if(tagAdditionalKeyboardBtn.mValue.equals(keyName)){
                view.setState(state);
            }
        }
    }

    /**
     * Flips every key with this title, so duplicate toggle keys stay in step with the one that was
     * tapped.
     */
    private void toggleBtn(String keyName){
        for(KeyTextView view : mAdditionalBtnList){
            TagAdditionalKeyboardBtn tagAdditionalKeyboardBtn =
                    (TagAdditionalKeyboardBtn) view.getTag();
            if(tagAdditionalKeyboardBtn.mValue.equals(keyName)){
                view.toggleBtn();
            }
        }
    }

    public void setTerminalWidget(TerminalWidget terminalWidget){
        mTerminalWidget = terminalWidget;
    }

    /**
     * Turns a tapped key's title into terminal input. Each method checks its own target (session,
     * widget or listener) for null before sending.
     */
    private final class HandlerAdditionalKeys{

        private UsersAdditionalKeysAdapter mUsersAdditionalKeysAdapter;

        public HandlerAdditionalKeys(){
            SAFactory factory =  SAFactory.getInstance();
            mUsersAdditionalKeysAdapter = factory.getUsersAdditionalKeysAdapter();
        }


        /**
         * The eight named navigation titles become TerminalKeys symbols and return true, even when
         * there is no session to receive them. "Enter" and "Back Space" are sent to the widget as
         * key-down events and return false, as does any other title. The click listener opens the
         * arrows popup whenever this returns false.
         */
        public boolean handleArrowsKeys(String title){
            boolean isHandled = false;
            TerminalKeys terminalKey = null;
            if(title.equals("Up")){
                terminalKey = TerminalKeys.Key_UpArrow;
            }else if(title.equals("Down")){
                terminalKey = TerminalKeys.Key_DownArrow;
            }else if(title.equals("Left")){
                terminalKey = TerminalKeys.Key_LeftArrow;
            }else if(title.equals("Right")){
                terminalKey = TerminalKeys.Key_RightArrow;
            }else if (title.equals("Home")) {
                terminalKey = TerminalKeys.Key_Home;
            }else if (title.equals("End")) {
                terminalKey = TerminalKeys.Key_End;
            }else if (title.equals("Page Down")) {
                terminalKey = TerminalKeys.Key_Page_Down;
            }else if (title.equals("Page Up")) {
                terminalKey = TerminalKeys.Key_Page_Up;
            }else if (title.equals("Enter")) {
                if(mTerminalWidget != null){
                    KeyEvent returnEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                    mTerminalWidget.onKey(mTerminalWidget, KeyEvent.KEYCODE_ENTER, returnEvent);
                }
            }else if (title.equals("Back Space")) {
                if (mTerminalWidget != null) {
                    KeyEvent backSpaceEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    mTerminalWidget.onKey(mTerminalWidget, KeyEvent.KEYCODE_DEL, backSpaceEvent);
                }
            }
            if(terminalKey != null){
                if(mTerminalSession != null){
                    mTerminalSession.acceptSymbol(terminalKey);
                }
            }
            isHandled = terminalKey != null;
            return isHandled;
        }

        public void handleInputKeys(String value){
            if(mTerminalSession != null){
                mTerminalSession.acceptString(value);
            }
        }

        /**
         * Looks up the stored expression for a user-defined key by its title and sends it as a
         * string. A missing or empty expression sends nothing.
         */
        public void handleUsersCustomKey(String title){
            if(mTerminalSession != null){
                String expression = mUsersAdditionalKeysAdapter.getExpressionByTitle(title);
                if(!TextUtils.isEmpty(expression)){
                    mTerminalSession.acceptString(expression);
                }
            }
        }

        /**
         * Splits a combination such as "Ctrl+C" at the plus sign into "Ctrl" and "C". It sends the
         * first character of the second part with the ctrl or alt flag set. Any value that does
         * not split into exactly two parts, or has another prefix, is ignored.
         */
        public void handleRelativeKey(String value){
            if (mTerminalSession != null) {
                String[] parts = value.split("\\+");
                if(parts.length == 2){
                    if(parts[0].equals("Ctrl")){
                        mTerminalSession.acceptSymbol(parts[1].toCharArray()[0], true, false);
                    }else if(parts[0].equals("Alt")){
                        mTerminalSession.acceptSymbol(parts[1].toCharArray()[0], false, true);
                    }
                }
            }
        }

        /**
         * The buttons are toggled before the tapped view's state is read, so the listener gets the
         * new state. The title must be the exact name of a ToggleBtnType constant, or valueOf
         * throws.
         */
        public void handleDifferentStateKey(KeyTextView view, String value){
            toggleBtn(value);
            ToggleBtnType slideKey = ToggleBtnType.valueOf(value);
            KeyTextView.State state = view.getToggleState();
            if(state == KeyTextView.State.Initial){
                mOnToogleBtnStateListener.StatusOff(slideKey);
            }else if(state == KeyTextView.State.Pressed){
                mOnToogleBtnStateListener.StatusOn(slideKey);
            }else if (state == KeyTextView.State.Hold) {
                mOnToogleBtnStateListener.StatusHold(slideKey);
            }

        }

        /**
         * Picks the action by the title's position in ARRAY_ADDITIONAL_CONTROL: 0 sends Esc, 1
         * opens the function-key popup, 2 finishes the activity, 3 asks SshService to close this
         * connection, 4 sends a tab, 5 sends Enter, 6 calls the help callback and 7 sends
         * backspace. Entries 0, 1 and 4 also need a session.
         */
        public void handleControlKey(KeyTextView view, String value){
            if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[0]) && mTerminalSession != null){
                mTerminalSession.acceptSymbol(TerminalKeys.Key_Esc);
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[1]) && mTerminalSession != null){
                // Gives the key its default pressed look while the popup is open, the same way as
                // the arrows and long-tap popups.
                view.setDefaultPressed();
                dismissPopupWindows();
                mPopupFnKeys = new PopupFnKeys(mContext);
                mPopupFnKeys.setTerminalWidget(mTerminalWidget);
                mPopupFnKeys.showWindow(view);
                mPopupFnKeys.setOnFnKeyClickListener(new PopupFnKeys
                        .OnFnKeyClickListener() {
                    @Override
                    public void onClick(final int key) {
                        EasyTracker.getTracker().sendEvent(ANALYTICS_CATEGORY, sPopupKeyFnTap,
                                String.format("F%d", key+1), 0L);
                        mTerminalSession.acceptSymbol(
                                FunctionalKeyGetter.getFunctionalKey(key + 9,
                                        mTerminalSession.getSessionChannel().getEmulationType()));
                    }
                });
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[2])){
                ((Activity)mContext).finish();
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[3])){
                // A close request needs the URI from setUriAndId. It also carries the session id
                // given there, under the extra "idOfCloseConnection".
                if(mUri != null){
                    Intent intent = new Intent(mContext, SshService.class);
                    intent.setAction("com.valmenex.gloria.CLOSE_CONNECTION");
                    intent.putExtra("idOfCloseConnection", mCurrentIdSession);
                    intent.putExtras(SshUtils.insertUri(mUri, new Bundle()));
                    mContext.startService(intent);
                }
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[4]) && mTerminalSession != null){
                mTerminalSession.acceptSymbol('\t');
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[5])){
                if(mTerminalWidget != null){
                    KeyEvent returnEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                    mTerminalWidget.onKey(mTerminalWidget, KeyEvent.KEYCODE_ENTER, returnEvent);
                }
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[6])){
                if(mOnAdditionalKeyboardListener != null){
                    mOnAdditionalKeyboardListener.onHelpClick();
                }
            }else if(value.equals(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[7]) && mTerminalWidget != null){
                KeyEvent backSpaceEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                mTerminalWidget.onKey(mTerminalWidget, KeyEvent.KEYCODE_DEL, backSpaceEvent);
            }
        }

    }

    /**
     * Handles the trailing key first through its negative ids. For any other key it logs the tap
     * and its type, then sends it to the handler for that type.
     */
    private class OnAdditionalKeysClickListener implements View.OnClickListener{

        @Override
        public void onClick(final View view) {
            // Views without this tag were not built by this manager and are ignored.
            if(!(view.getTag() instanceof TagAdditionalKeyboardBtn)){
                return;
            }
            TagAdditionalKeyboardBtn tag = (TagAdditionalKeyboardBtn) view.getTag();
            if(tag.mId == sIdOpenKeyboard){
                // Requires setOnAdditionalKeyboardListener to have been called. Unlike the help
                // action, this call is not null-checked.
                mOnAdditionalKeyboardListener.onSoftKeyboardOpen();
                return;
            }else if(tag.mId == sIdHideConnection){
                ((Activity)mContext).finish();
                return;
            }
            AdditionalPanelKeys.TypeAdditionalPanelKey typeAdditionalPanelKey =
                    AdditionalPanelKeys.TypeAdditionalPanelKey.getType(tag.mValue);
            EasyTracker.getTracker().sendEvent(ANALYTICS_CATEGORY, sSingleTap, tag.mValue, 0L);
            EasyTracker.getTracker().sendEvent(ANALYTICS_CATEGORY, sSingleTapTypeKey,
                    typeAdditionalPanelKey.name(), 0L);
            switch (typeAdditionalPanelKey){
                case UsersCustomKeys:
                    mHandlerAdditionalKeys.handleUsersCustomKey(tag.mValue);
                    break;
                case ControlKey:
                    mHandlerAdditionalKeys.handleControlKey((KeyTextView)view, tag.mValue);
                    break;
                case DifferentStateKey:
                    mHandlerAdditionalKeys.handleDifferentStateKey((KeyTextView)view, tag.mValue);
                    break;
                case TerminalInputKey:
                    mHandlerAdditionalKeys.handleInputKeys(tag.mValue);
                    break;
                case RelatedKeys:
                    mHandlerAdditionalKeys.handleRelativeKey(tag.mValue);
                    break;
                case ArrowKeys:
                    String value = tag.mValue;
                    // When the title is not one of the eight directly mapped names, the key opens
                    // the arrows popup instead. Each choice in that popup goes through
                    // handleArrowsKeys again.
                    boolean isHandled = mHandlerAdditionalKeys.handleArrowsKeys(value);
                    if(!isHandled){
                        KeyTextView keyTextView = (KeyTextView) view;
                        keyTextView.setDefaultPressed();
                        dismissPopupWindows();
                        mArrowsPopup = new ArrowsPopup(mContext);
                        mArrowsPopup.setTerminalWidget(mTerminalWidget);
                        mArrowsPopup.setOnArrowsKeysClickListener(
                            new ArrowsPopup.OnArrowsKeyClickListener() {
                                @Override
                                public void onClick(String value) {
                                    EasyTracker.getTracker().sendEvent(ANALYTICS_CATEGORY, sPopupKeyArrowsTap,
                                            value, 0L);
                                    mHandlerAdditionalKeys.handleArrowsKeys(value);
                                }
                        });
                        mArrowsPopup.showWindow(view);
                    }
                    break;
            }
        }

    }

    /**
     * Opens the choose-key popup for a preference key. Returning true in every branch consumes the
     * long tap, so no click follows it, and this includes the trailing key, which gets no popup.
     */
    private class OnAdditionalKeysLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            if(!(view.getTag() instanceof TagAdditionalKeyboardBtn)){
                return true;
            }
            TagAdditionalKeyboardBtn tag = (TagAdditionalKeyboardBtn) view.getTag();
            if(tag.mId == sIdOpenKeyboard || tag.mId == sIdHideConnection){
                return true;
            }
            KeyTextView keyTextView = (KeyTextView) view;
            //Using default appearance for long tap
            keyTextView.setDefaultPressed();
            EasyTracker.getTracker().sendEvent(ANALYTICS_CATEGORY, sLongPressAction, tag.mValue, 0L);
            dismissPopupWindows();
            mChooseKeyPopup = new ChooseKeyPopup(mContext);
            mChooseKeyPopup.setTerminalWidget(mTerminalWidget);
            mChooseKeyPopup.showWindow(view);

            // The popup signals a change to the key set, and the row is rebuilt through
            // changeOrientation. That also resets the Ctrl and Alt toggles and closes this popup.
            mChooseKeyPopup.setOnNotifyKeySEtChangeListener(
                    new ChooseKeyPopup.OnNotifySetKeysChanges() {
                @Override
                public void notifyChanges() {
                    changeOrientation();
                }
            });
            return true;
        }
    }

}
