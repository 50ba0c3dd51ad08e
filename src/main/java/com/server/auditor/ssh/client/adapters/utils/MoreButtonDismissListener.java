/*
 * Restores a "more" button to its idle look when its QuickAction menu closes: the plain icon and a
 * null tag, undoing what MoreButtonClickListener sets on open.
 */
package com.server.auditor.ssh.client.adapters.utils;

import android.widget.ImageView;

import com.server.auditor.ssh.client.R;

import net.londatiga.android.QuickAction;

public class MoreButtonDismissListener implements QuickAction.OnDismissListener {
    ImageView mMoreView;

    public MoreButtonDismissListener(ImageView imageView) {
        this.mMoreView = imageView;
    }

    @Override
    public void onDismiss() {
        mMoreView.setImageResource(R.drawable.ic_menu_more);
        mMoreView.setTag(null);
    }
}
