/*
 * Shows a draggable popup of ten keys in two rows of five and passes the tapped key's string to a
 * listener. The constructor sizes the window from the screen density, builds it through the base
 * class and then fills the grid. Dragging the grid moves the window and saves its screen position
 * in the default shared preferences. showWindow reuses that saved position and falls back to
 * placing the popup above the anchor key when none is stored.
 */
package com.server.auditor.ssh.client.widget.morekeyboard.popups;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.widget.morekeyboard.AdditionalPanelKeys;
import com.server.auditor.ssh.client.widget.morekeyboard.KeyTextView;

import java.util.List;

public class ArrowsPopup extends AdditionalPopupWindowAbs {

    public interface OnArrowsKeyClickListener {
        public void onClick(String strKey);
    }

    /**
     * Preference keys for the last dragged top-left corner; a stored pair of (0, 0) counts as no
     * saved position.
     */
    private static final String sPrefsKeyPositionPopupX = "arrow_keys_x_position_popup";
    private static final String sPrefsKeyPositionPopupY = "arrow_keys_y_position_popup";

    private SharedPreferences mSharedPreferences;

    private OnArrowsKeyClickListener mOnArrowKeysClickListener;

    public ArrowsPopup(Context context) {
        super(context);

        // Width is six 50 dp key widths and height is three 38 dp rows; at density 2.0 that is 600
        // by 228 pixels.
        int widthList = (int)(50 * mDensityScreen * 6);
        int heightList = (int)(38*3 * mDensityScreen);

        // Preferences are loaded before the grid is built, because the drag listener added in
        // initGridView writes to them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        initPopupWindow(widthList, heightList, R.layout.popup_additional_grid_view);
        initGridView();
    }

    @Override
    protected void initGridView() {

        // This order sets the on-screen layout: with five columns, the first five entries fill the
        // top row and the last five fill the bottom row.
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[4]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[2]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[5]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[6]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[7]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[0]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[3]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[1]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ARROWS_KEYS[7]);
        mArrayListKeys.add(AdditionalPanelKeys.ARRAY_ADDITIONAL_CONTROL[5]);

        ListAdapter gridViewKeysAdapter = new GridViewKeysAdapter(mContext, mArrayListKeys);
        // Both spacings are 3.4 dp, cast down to whole pixels; density 2.0 gives 6.
        mGridView.setVerticalSpacing((int)(3.4f * mDensityScreen));
        mGridView.setHorizontalSpacing((int)(3.4f * mDensityScreen));
        mGridView.setNumColumns(5);
        mGridView.setAdapter(gridViewKeysAdapter);
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            // Fields of the anonymous listener keep the drag state from one touch event to the
            // next.
            int grabOffsetX = 0;
            int grabOffsetY = 0;

            int popupX = 0;
            int popupY = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // DOWN stores the touch point inside the grid as the grab offset, and returning
                // true claims the gesture so later MOVE events arrive here.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    grabOffsetX = (int)motionEvent.getX();
                    grabOffsetY = (int)motionEvent.getY();

                    return true;
                } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // An offset of (0, 0) means this listener did not record a DOWN, for example
                    // when a key button took it, so the first MOVE sets the offset instead.
                    if ((grabOffsetX == 0) && (grabOffsetY == 0)){
                        grabOffsetX = (int) motionEvent.getX();
                        grabOffsetY = (int) motionEvent.getY();
                    }
                    //get new coordinates
                    popupX = (int)motionEvent.getRawX() - grabOffsetX;
                    popupY = (int)motionEvent.getRawY() - grabOffsetY;
                    //update popup window
                    mPopupWindow.update(popupX, popupY, -1, -1,true);
                    //save data
                    mSharedPreferences.edit().putInt(sPrefsKeyPositionPopupX, popupX)
                            .putInt(sPrefsKeyPositionPopupY, popupY)
                            .commit();

                    return true;
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Clearing the offsets lets the next drag capture a fresh offset, and
                    // returning false leaves UP unconsumed.
                    grabOffsetX = grabOffsetY = 0;
                }
                return false;
            }
        });
    }

    @Override
    public void showWindow(View viewParent) {
        int popupX = mSharedPreferences.getInt(sPrefsKeyPositionPopupX, 0);
        int popupY = mSharedPreferences.getInt(sPrefsKeyPositionPopupY, 0);

        // Focus lets the content view's key listener receive keys, and NEEDED makes the popup
        // require interaction with the input method.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Falls back when both saved values are zero, which also happens if a drag really ended at
        // (0, 0).
        if (popupX == 0 && popupY == 0) {
            super.showWindow(viewParent);
        } else {
            // The base showWindow is skipped on this path, so the anchor is stored here so the
            // dismiss listener can still reset it.
            mViewAnchor = (KeyTextView)viewParent;
            mPopupWindow.showAtLocation(viewParent, Gravity.NO_GRAVITY, popupX, popupY);
        }
    }

    /**
     * Serves the outer class's key list to the grid, with one KeyTextView per cell.
     */
    private class GridViewKeysAdapter extends BaseAdapter {

        private Context mContext;
        private List<String> mArrayListKeys;
        private LayoutInflater mLayoutInflater;

        public GridViewKeysAdapter(Context context, List <String> arrayListKeys) {
            mContext = context;
            mArrayListKeys = arrayListKeys;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mArrayListKeys.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayListKeys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled view is reused, and its text and click listener are set again on every
            // call so it shows the current position.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.more_keyboard_textview, null);
            }

            KeyTextView button = (KeyTextView)convertView.findViewById(R.id.more_key);
            // Keys with an entry in sValuesImage are drawn as an ImageSpan over one placeholder
            // character; all other keys show their string.
            if (AdditionalPanelKeys.sValuesImage.containsKey(mArrayListKeys.get(position))) {

                ImageSpan imgspan = new ImageSpan(mContext, AdditionalPanelKeys.sValuesImage.get(mArrayListKeys.get(position)));
                SpannableStringBuilder builder = new SpannableStringBuilder("g");
                builder.setSpan(imgspan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(builder, TextView.BufferType.SPANNABLE);
            } else {
                button.setText(mArrayListKeys.get(position));
            }
            // Each key is 50 by 38 dp, the same unit sizes used to size the window.
            button.setWidth((int)(50 * mDensityScreen));
            button.setHeight((int)(38 * mDensityScreen));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored until a listener is set; the final position picks the key
                    // string when the click happens.
                    if (mOnArrowKeysClickListener != null) {
                        mOnArrowKeysClickListener.onClick(mArrayListKeys.get(position));
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * The field is read when each click happens, so a listener set after the grid is built still
     * takes effect.
     */
    public void setOnArrowsKeysClickListener(OnArrowsKeyClickListener keysClickListener) {
        mOnArrowKeysClickListener = keysClickListener;
    }
}
