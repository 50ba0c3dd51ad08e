/*
 * Base listener for a row's "more" button that opens a popup QuickAction menu anchored to that
 * button. Subclasses supply the items, the empty menu and the action handling, and decide whether
 * a click should only close an already open menu. While the menu is open, the button is tagged
 * true with a black icon; the shared MoreButtonDismissListener restores it on dismiss. A chosen
 * item is logged to analytics, passed to the subclass with the row's holder, and then the menu is
 * dismissed.
 */
package com.server.auditor.ssh.client.adapters.utils;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.viewholders.ViewHolder;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public abstract class MoreButtonClickListener<T extends ViewHolder> implements View.OnClickListener, QuickAction.OnActionItemClickListener {
    protected int mId;
    protected T mViewHolder;
    protected QuickAction mQuickAction;
    protected MoreButtonDismissListener mDismissListener;

    public MoreButtonClickListener(long id, T viewHolder) {
        // The row id is narrowed to int, so ids outside the int range wrap.
        this.mId = (int) id;
        this.mViewHolder = viewHolder;
        this.mDismissListener = new MoreButtonDismissListener(mViewHolder.moreButton);
    }

    @Override
    public void onClick(View v) {
        // A new menu is built only when none exists yet or the subclass reports that it did not
        // just close the current one.
        if (mQuickAction == null || !dismissCurrentQuickActionMenu(mQuickAction)) {
            createQuickAction();
            mQuickAction.setOnActionItemClickListener(this);
            mQuickAction.show(mViewHolder.moreButton);
            mViewHolder.moreButton.setTag(true);
            mViewHolder.moreButton.setImageResource(R.drawable.ic_menu_more_black);
        }
    }

    /**
     * The items are fetched before the menu is built, and the same dismiss listener is attached to
     * each new menu.
     */
    protected QuickAction createQuickAction() {
        List<ActionItem> items = getQuickActionItemsList();
        mQuickAction = buildEmptyQuickAction();
        mQuickAction.setAnimStyle(4);
        for (ActionItem i : items) {
            mQuickAction.addActionItem(i);
        }
        mQuickAction.setOnDismissListener(mDismissListener);
        return mQuickAction;
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // Logs the item's title, then passes the action id to the subclass's two-argument
        // onItemClick.
        EasyTracker.getTracker().sendEvent("Hosts List Adapter", "Click Quick Action", source.getActionItem(pos).getTitle(), 0L);
        onItemClick(actionId, mViewHolder);
        source.dismiss();
    }

    public abstract boolean dismissCurrentQuickActionMenu(QuickAction quickAction);

    public abstract List<ActionItem> getQuickActionItemsList();

    public abstract QuickAction buildEmptyQuickAction();

    public abstract void onItemClick(int actionId, T viewHolder);
}
