/*
 * Shows a popup grid for picking which key goes into one slot of the extra keyboard row, and lets
 * the user create, edit and delete custom keys inside the same popup. The grid lists the stored
 * custom key titles, then the built-in key arrays, then an add-new entry last. Tapping a key
 * writes it to the anchor view, its tag and the stored layout, then calls the change listener. The
 * add, edit and delete forms replace the popup content and re-show it at the anchor. Custom keys
 * are kept through the database adapter, and the slot layout through the preferences object.
 */
package com.server.auditor.ssh.client.widget.morekeyboard.popups;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.UsersAdditionalKeysAdapter;
import com.server.auditor.ssh.client.database.models.UsersAdditionalKeyDBModel;
import com.server.auditor.ssh.client.widget.morekeyboard.AdditionalPanelKeys;
import com.server.auditor.ssh.client.widget.morekeyboard.KeyTextView;
import com.server.auditor.ssh.client.widget.morekeyboard.PreferencesAdditionalKeyboard;
import com.server.auditor.ssh.client.widget.morekeyboard.TagAdditionalKeyboardBtn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooseKeyPopup extends AdditionalPopupWindowAbs {
    /**
     * Callback the host implements to redraw the keyboard row after a slot's key or a custom key
     * has changed; it is set through setOnNotifyKeySEtChangeListener.
     */
    public interface OnNotifySetKeysChanges {
        public void notifyChanges();
    }

    /**
     * Cap on popup height before scaling by screen density; at density 2.0 it becomes 400 pixels.
     */
    private static final int sMaxHeightPopupWindow = 200;
    /**
     * Called without a null check after choosing, editing or deleting a key, so it must be set
     * before the popup is used.
     */
    private OnNotifySetKeysChanges mListenerNotifyKeySeyChange;
    /**
     * Width and height are kept so the popup can be rebuilt with the same size after a new custom
     * key is added.
     */
    private int mWidth;
    private int mHeight;
    private PreferencesAdditionalKeyboard mPreferencesAdditionalKeyboard;
    private UsersAdditionalKeysAdapter mUsersAdditionalKeysAdapter;

    public ChooseKeyPopup(Context context) {
        super(context);
        mContext = context;
        mUsersAdditionalKeysAdapter = SAFactory.getInstance().getUsersAdditionalKeysAdapter();
        mPreferencesAdditionalKeyboard = new PreferencesAdditionalKeyboard(context);
        // Four 50-unit cells wide, scaled by density; at density 2.0 this gives 400 pixels.
        mWidth = (int) (mDensityScreen * 50.0F * 4.0F);
        // The fixed cap is used only when it fits in the visible screen height; at density 2.0
        // with 350 visible pixels, 400 does not fit, so the popup wraps its content instead.
        if(sMaxHeightPopupWindow*mDensityScreen < mVisibleHeightScreen)
            mHeight = (int)(sMaxHeightPopupWindow*mDensityScreen);
        else
            mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        initPopupWindow(mWidth, mHeight, R.layout.choose_key_layout);
        initGridView();
    }

    @Override
    protected void initGridView() {
        // Rebuilds the full key list in display order: custom titles first, then each built-in
        // array, then the add-new entry. That entry must stay last, because the click handler
        // treats the final position as the add action.
        List<String> usersKeys = new ArrayList<String>();
        for(UsersAdditionalKeyDBModel model: mUsersAdditionalKeysAdapter.getListKeys()) {
            usersKeys.add(model.getTitle());
        }
        // Clearing first matters because this runs again after a custom key is added; without it
        // every entry would be listed twice.
        mArrayListKeys.clear();
        mArrayListKeys.addAll(usersKeys);
        mArrayListKeys.addAll(Arrays.asList(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL));
        mArrayListKeys.addAll(Arrays.asList(AdditionalPanelKeys.ARRAY_ADDITIONAL_DIFFERENT_STATE));
        mArrayListKeys.addAll(Arrays.asList(AdditionalPanelKeys.ARRAY_ARROWS_KEYS));
        mArrayListKeys.addAll(Arrays.asList(AdditionalPanelKeys.ARRAY_ADDITIONAL_RELATED_KEYS));
        mArrayListKeys.addAll(Arrays.asList(AdditionalPanelKeys.ARRAY_TERMINAL_INPUT_KEY));
        mArrayListKeys.add(mContext.getString(R.string.add_new_custom));
        BaseAdapter adapter = new GridViewKeysAdapter(mContext, mArrayListKeys);
        mGridView.setVerticalSpacing((int) (3.4F * mDensityScreen));
        mGridView.setHorizontalSpacing((int) (3.4F * mDensityScreen));
        mGridView.setAdapter((ListAdapter) adapter);
    }

    /**
     * Input is valid only when both fields are non-empty and the title is not already in the grid.
     * Each failing check shows its own toast, and empty input stops before the duplicate check
     * runs.
     */
    private boolean isInputedDataCorrect(String title, String expression) {
        return !isEmptyInputedData(title, expression) && !isAlreadyExistTitle(title);
    }

    private boolean isEmptyInputedData(String title, String expression) {
        boolean isEmpty = false;
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(expression)) {
            isEmpty = true;
            Toast.makeText(mContext, mContext.getResources().
                    getString(R.string.empty_input_data), Toast.LENGTH_LONG).show();
        }
        return isEmpty;
    }

    /**
     * Compares against every grid entry, so a custom title that matches a built-in key or the
     * add-new label is rejected too; the match is exact and case-sensitive.
     */
    private boolean isAlreadyExistTitle(String title) {
        boolean isAlreadyExist = true;
        if (mArrayListKeys.contains(title)) {
            Toast.makeText(mContext, mContext.getResources().
                    getString(R.string.already_exist_input_data), Toast.LENGTH_LONG).show();
        } else {
            isAlreadyExist = false;
        }
        return isAlreadyExist;
    }


    /**
     * Shares the outer key list by reference and builds one key cell per entry; the click and
     * long-click handlers capture the cell's position.
     */
    private class GridViewKeysAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> mArrayListKeys;
        private LayoutInflater mLayoutInflater;

        public GridViewKeysAdapter(Context context, List<String> arrayListKeys) {
            mContext = context;
            mArrayListKeys = arrayListKeys;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mArrayListKeys.size();
        }

        @Override
        public Object getItem(int i) {
            return mArrayListKeys.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.more_keyboard_textview, null);
            }
            KeyTextView button = (KeyTextView) view.findViewById(R.id.more_key);
            // Keys with an icon mapping show the image instead of text: an ImageSpan covers the
            // single placeholder character from index 0 to 1.
            if (AdditionalPanelKeys.sValuesImage.containsKey(mArrayListKeys.get(position))) {
                ImageSpan imageSpan = new ImageSpan(mContext, AdditionalPanelKeys.sValuesImage.
                        get(mArrayListKeys.get(position)));
                SpannableStringBuilder bld = new SpannableStringBuilder("g");
                bld.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(bld, TextView.BufferType.SPANNABLE);
            } else {
                button.setText(mArrayListKeys.get(position));
            }

            // Fixed 50 by 38 cell size scaled by density, matching the four-cell popup width.
            button.setWidth((int) (50.0F * mDensityScreen));
            button.setHeight((int) (38.0F * mDensityScreen));

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The last position is always the add-new entry appended at the end of
                    // initGridView.
                    if (position == getCount() - 1) {
                        EasyTracker.getTracker().sendEvent("Additional Keyboard",
                                "Single Tap Choose Key", "New Custom", 0L);
                        final View rootView = LayoutInflater.from(mContext).
                                inflate(R.layout.dialog_creating_new_key, null);
                        // The popup is dismissed, made focusable with keyboard input allowed,
                        // given the form content and shown again. Focus changes on a PopupWindow
                        // apply on the next show, and without focus the text fields could not take
                        // typing.
                        mPopupWindow.dismiss();
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                        mPopupWindow.setContentView(rootView);
                        showWindow(mViewAnchor);
                        Button addNewKey = (Button) rootView.findViewById(R.id.add_new_key);
                        addNewKey.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                EditText titleEditText = (EditText) rootView.
                                        findViewById(R.id.title_new_key);
                                EditText expressionEditText = (EditText) rootView.
                                        findViewById(R.id.expression_new_key);
                                // The title is trimmed before the checks, but the expression is
                                // kept as typed, so spaces in the expression are preserved.
                                String title = titleEditText.getEditableText().toString().trim();
                                String expression = expressionEditText.getEditableText().toString();

                                if (isInputedDataCorrect(title, expression)) {
                                    // After saving, the popup is rebuilt with the stored size and
                                    // the grid reloaded so the new title appears among the custom
                                    // keys. Focus and input mode are then reset to the picking
                                    // state before showing.
                                    mUsersAdditionalKeysAdapter.add(new UsersAdditionalKeyDBModel(title, expression));
                                    mPopupWindow.dismiss();
                                    initPopupWindow(mWidth, mHeight, R.layout.choose_key_layout);
                                    initGridView();
                                    mPopupWindow.setFocusable(false);
                                    mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                                    showWindow(mViewAnchor);
                                    EasyTracker.getTracker().sendEvent("Additional Keyboard",
                                            "Add New Custom Key", String.format("Title key = %s",
                                            title), 0L);
                                }
                            }


                        });
                    } else {
                        // Picking the key already in the slot only closes the popup. Otherwise the
                        // slot id is taken from the anchor's tag, and the new title is written to
                        // the view text, a fresh tag and the stored layout under that id before
                        // the listener is notified.
                        KeyTextView keyTextView = mViewAnchor;
                        if (keyTextView.getText().toString().equals(mArrayListKeys.get(position))) {
                            mPopupWindow.dismiss();
                        } else {
                            TagAdditionalKeyboardBtn tag = (TagAdditionalKeyboardBtn) mViewAnchor.getTag();
                            int id = tag.mId;
                            keyTextView.setText(mArrayListKeys.get(position));
                            keyTextView.setTag(new TagAdditionalKeyboardBtn(id, mArrayListKeys.get(position)));
                            mPreferencesAdditionalKeyboard.storeOneKey(id,  mArrayListKeys.get(position));
                            mPopupWindow.dismiss();
                            mListenerNotifyKeySeyChange.notifyChanges();
                            EasyTracker.getTracker().sendEvent("Additional Keyboard",
                                    "Single Tap Choose Key",
                                    keyTextView.getText().toString(), 0L);
                        }
                    }
                }
            });

            button.setOnLongClickListener(new View.OnLongClickListener() {
                //Edit custom key
                @Override
                public boolean onLongClick(View view) {
                    // Only titles found in the custom key database can be edited; built-in keys
                    // get a toast, and the long press is still consumed.
                    final String title = mArrayListKeys.get(position);
                    if (!mUsersAdditionalKeysAdapter.isContainsInDB(title)) {
                        Toast.makeText(mContext, mContext.getResources().
                                getString(R.string.hard_key), Toast.LENGTH_LONG).show();
                    } else {
                        mPopupWindow.dismiss();
                        final View rootView = LayoutInflater.from(mContext).
                                inflate(R.layout.dialog_edit_custom_key, null);
                        mPopupWindow.setContentView(rootView);
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                        showWindow(mViewAnchor);
                        final EditText titleEditText = (EditText) rootView.
                                findViewById(R.id.title_new_key);
                        final EditText expressionEditText = (EditText) rootView.
                                findViewById(R.id.expression_new_key);
                        Button saveBtn = (Button) rootView.findViewById(R.id.save_key);
                        Button deleteBtn = (Button) rootView.findViewById(R.id.delete_key);
                        // The form is prefilled with the current title and its stored expression.
                        titleEditText.setText(title);
                        expressionEditText.setText(mUsersAdditionalKeysAdapter.getExpressionByTitle(title));
                        // One listener serves both buttons, told apart by view id.
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                switch (button.getId()) {
                                    case R.id.save_key: {
                                        String newTitle = titleEditText.getText().toString().trim();
                                        String newExpression = expressionEditText.getText().toString();
                                        if (!isEmptyInputedData(newTitle, newExpression)) {
                                            // A same title means only the expression changes, so
                                            // the stored slots need no update. A new title is
                                            // checked for duplicates first, and a clash exits the
                                            // switch with the dialog still open and nothing saved.
                                            if (newTitle.equals(title)) {
                                                //change expression
                                            } else {
                                                if (isAlreadyExistTitle(newTitle)) {
                                                    break;
                                                }
                                                //update all key in prefs keyboard

                                                String[] allArray = mPreferencesAdditionalKeyboard.loadArray();
                                                // Every slot holding the old title is renamed so the
                                                // keyboard keeps showing the renamed key; for
                                                // example [A, Old, B, Old] becomes [A, New, B, New].
                                                for (int i = 0; i < allArray.length; i++) {
                                                    if (allArray[i].equals(title)) {
                                                        allArray[i] = newTitle;
                                                    }
                                                }
                                                mPreferencesAdditionalKeyboard.storeArray(allArray);
                                            }
                                            // The database row is updated after the slots, then
                                            // the listener redraws the keyboard and the popup
                                            // closes.
                                            mUsersAdditionalKeysAdapter.updateUserCustomKey(title, newTitle, newExpression);
                                            mListenerNotifyKeySeyChange.notifyChanges();
                                            mPopupWindow.dismiss();
                                            EasyTracker.getTracker().sendEvent("Additional Keyboard",
                                                    "Edit Custom Key",
                                                    String.format("Edited: title = %s", newTitle), 0L);
                                        }
                                    }
                                    break;
                                    case R.id.delete_key: {
                                        //delete the key in db and replace it in the keyboard with missing default keys
                                        mUsersAdditionalKeysAdapter.removeByTitle(mArrayListKeys.get(position));
                                        String[] allArray = mPreferencesAdditionalKeyboard.loadArray();
                                        List<String> storedKeys = new ArrayList<>(Arrays.asList(allArray));
                                        // Each removed occurrence triggers a pass that appends any
                                        // default key not already stored; for example, with stored
                                        // [A, X, B] and defaults [A, C], deleting X gives [A, B,
                                        // C]. If the title was never stored, the list is saved
                                        // unchanged.
                                        while (storedKeys.contains(title)) {
                                            storedKeys.remove(title);
                                            for(String key: AdditionalPanelKeys.ARRAY_ADDITIONAL_KEYS_DEFAULT){
                                                if(!storedKeys.contains(key)){
                                                    storedKeys.add(key);
                                                }
                                            }
                                        }
                                        mPreferencesAdditionalKeyboard.storeArray(storedKeys.toArray(new String[storedKeys.size()]));
                                        mListenerNotifyKeySeyChange.notifyChanges();
                                        mPopupWindow.dismiss();
                                        EasyTracker.getTracker().sendEvent("Additional Keyboard",
                                                "Edit Custom Key", "Removed " + title, 0L);
                                    }
                                }
                            }
                        };
                        saveBtn.setOnClickListener(clickListener);
                        deleteBtn.setOnClickListener(clickListener);

                    }
                    // Returning true consumes the long press, so no click fires after it.
                    return true;
                }


            });
            return view;


        }


    }

    public void setOnNotifyKeySEtChangeListener(OnNotifySetKeysChanges listener) {
        mListenerNotifyKeySeyChange = listener;
    }
}
