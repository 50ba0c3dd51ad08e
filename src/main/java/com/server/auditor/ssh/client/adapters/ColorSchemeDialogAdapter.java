/*
 * Adapter for a dialog that lists terminal color schemes. It uses two lists that match by index,
 * one of scheme keys and one of display titles. Each row shows its title in a preview text view
 * painted with that scheme's text and background colors and the chosen typeface.
 */
package com.server.auditor.ssh.client.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmenex.terminal.settings.TerminalColorScheme;
import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.server.auditor.ssh.client.R;

import java.util.List;

public class ColorSchemeDialogAdapter extends BaseAdapter {

    private List<String> mColorSchemeList;
    private List<String> mColorSchemeListTitle;
    private LayoutInflater mLayoutInflater;
    private Typeface mTypeface;

    public ColorSchemeDialogAdapter(LayoutInflater layoutInflater, List<String> colorSchemeList,
            List<String> colorSchemeTitleList) {
        // When no typeface is given, the monospace typeface is used.
        this(layoutInflater, colorSchemeList, colorSchemeTitleList, Typeface.MONOSPACE);
    }

    public ColorSchemeDialogAdapter(LayoutInflater layoutInflater, List<String> colorSchemeList,
            List<String> colorSchemeTitleList, Typeface typeface) {
        // Title i labels scheme key i, so the sizes must match, otherwise an
        // IllegalArgumentException is thrown.
        if (colorSchemeTitleList.size() != colorSchemeList.size())
            throw new IllegalArgumentException(
                    "Color scheme title list's and color schemes real list's size is not equal");
        mColorSchemeListTitle = colorSchemeTitleList;
        mColorSchemeList = colorSchemeList;
        mLayoutInflater = layoutInflater;
        mTypeface = typeface;
    }

    @Override
    public int getCount() {
        // The count comes from the title list, which the constructor checked has the same size as
        // the key list.
        return mColorSchemeListTitle.size();
    }

    @Override
    public String getItem(int pos) {
        return mColorSchemeListTitle.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int pos, View rowView, ViewGroup parent) {
        // A recycled row is reused as it is. A new row is inflated without a parent.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.ssh_color_scheme_dialog_item, null);
        }

        TextView textViewPreview = (TextView) rowView.findViewById(R.id.textViewPreview);
        // The scheme is looked up by the key at the same index as the title shown.
        TerminalColorScheme colorScheme = TerminalColorSchemes.getColorScheme(mColorSchemeList.get(pos));
        // Both the text color and the background color are taken at index 9 of the scheme, and the
        // text color is requested with false as its second argument.
        textViewPreview.setTextColor(colorScheme.getTextColor(9, false));
        textViewPreview.setBackgroundColor(colorScheme.getBackgroundColor(9));
        textViewPreview.setTypeface(mTypeface);
        // The title is set only for a non-null key. Otherwise a recycled row keeps the text it
        // showed before.
        if (mColorSchemeList.get(pos) != null) {
            textViewPreview.setText(mColorSchemeListTitle.get(pos));
        }

        return rowView;
    }

}
