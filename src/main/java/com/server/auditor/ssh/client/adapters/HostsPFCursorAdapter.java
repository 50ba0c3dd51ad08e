/*
 * Shows each cursor row as one line of text, taken from the row's alias and uri columns. The
 * selected item uses a compact layout and the drop-down uses a list layout. Automatic requery is
 * off, so the adapter does not requery the cursor when its data changes.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.net.URI;

public class HostsPFCursorAdapter extends CursorAdapter {

    public HostsPFCursorAdapter(Context context, Cursor c) {
        super(context, c, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.headerspiner, null);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.uri_list_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        // Both inflated layouts must have a TextView as their root, because the view is cast
        // directly.
        TextView textView = (TextView)view;
        if (!TextUtils.isEmpty(alias)){
            textView.setText(alias);
        } else {
            StringBuilder label = new StringBuilder();
            URI uri = URI.create(cursor.getString(cursor.getColumnIndex("uri")));
            label.append(uri.getUserInfo()).append('@').append(uri.getHost());
            if (uri.getPort() != 22) {
                label.append(':').append(uri.getPort());
            }
            textView.setText(label.toString());
        }

    }
}
