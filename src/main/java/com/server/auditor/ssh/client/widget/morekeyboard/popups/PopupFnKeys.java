/*
 * Shows a popup grid of function keys F1 to F12 and reports which one was tapped. The constructor
 * sizes the window, then fills the key list and grid. Each tap dismisses the popup and passes the
 * key's zero-based position to the registered listener, if there is one.
 */
package com.server.auditor.ssh.client.widget.morekeyboard.popups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.widget.morekeyboard.KeyTextView;

import java.util.List;

public class PopupFnKeys extends AdditionalPopupWindowAbs {
    public interface OnFnKeyClickListener {
        public void onClick(int position);
    }

    private OnFnKeyClickListener mOnFnKeyClickListener;

    public PopupFnKeys(Context context) {
        super(context);

        // Sized for seven 50-unit cells by three 38-unit rows; at density 2.0 that is 700 by 228
        // pixels, with the width capped at the screen width.
        final int countShownKeys = 7;
        final int countRows = 3;
        int width = (int) (50.0F * mDensityScreen * countShownKeys);
        int heigth = (int) (38.0F * mDensityScreen * countRows);
        if (width > mWidthScreen)
            width = mWidthScreen;
        initPopupWindow(width, heigth, R.layout.popup_additional_grid_view);
        initGridView();
    }

    @Override
    protected void initGridView() {
        // Appends without clearing, so it relies on the constructor being its only caller; twelve
        // keys in six columns fill two rows.
        for (int i = 1; i <= 12; i++) {
            mArrayListKeys.add(String.format("F%d", i));
        }
        BaseAdapter adapter = new GridViewKeysAdapter(mContext, mArrayListKeys);
        mGridView.setVerticalSpacing((int) (3.4F * mDensityScreen));
        mGridView.setHorizontalSpacing((int) (3.4F * mDensityScreen));
        mGridView.setNumColumns(6);
        mGridView.setAdapter((ListAdapter) adapter);
    }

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
            button.setText(mArrayListKeys.get(position));
            button.setWidth((int) (50.0F * mDensityScreen));
            button.setHeight((int) (38.0F * mDensityScreen));

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position matches the label, so F1 is 0 and F12 is 11; the listener is
                    // optional and skipped when unset.
                    dismissWindow();
                    if (mOnFnKeyClickListener != null) {
                        mOnFnKeyClickListener.onClick(position);
                    }
                }
            });
            return view;
        }

    }

    public void setOnFnKeyClickListener(OnFnKeyClickListener fnKeyClickListener) {
        mOnFnKeyClickListener = fnKeyClickListener;
    }

}
