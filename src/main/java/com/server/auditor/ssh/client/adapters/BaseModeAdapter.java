/*
 * Base list adapter whose rows come in a list or a grid layout, with at most one popup menu open
 * at a time. setMode picks the layout, and getItemViewType maps it to one of two view types.
 * getMode reports EMPTY_MODE whenever there are no items, unless the pure value is asked for.
 * notifyDataSetChanged first updates an optional external button from the item count. The inner
 * click listener builds each popup with an orientation matching the mode and records it as the one
 * shown, so a later dismiss can tell whether a given popup was the current one.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.adapters.utils.MoreButtonClickListener;
import com.server.auditor.ssh.client.adapters.utils.QuickActionDismissListener;
import com.server.auditor.ssh.client.interfaces.IModeAdapter;
import com.server.auditor.ssh.client.interfaces.IOnButtonStateChanger;
import com.server.auditor.ssh.client.models.viewholders.ViewHolder;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity.ViewMode;

import net.londatiga.android.QuickAction;

public abstract class BaseModeAdapter extends BaseAdapter implements QuickActionDismissListener, IModeAdapter {

	protected boolean isQuickActionEnabled = true;
	protected QuickAction mQuickAction;
	protected ViewMode mViewMode = ViewMode.EMPTY_MODE;
	private final Context mContext;
	/**
	 * May be null, in which case notifyDataSetChanged skips the button update.
	 */
	private final IOnButtonStateChanger mOnClearAllConnectionChanger;
	/**
	 * The popup last built by buildEmptyQuickAction. It is reset to null when the menu is
	 * dismissed.
	 */
	private QuickAction mCurrentShownQuickAction;

	public BaseModeAdapter(Context context,IOnButtonStateChanger onClearAllConnectionChanger) {
		this.mContext = context;
		mOnClearAllConnectionChanger = onClearAllConnectionChanger;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		if(mOnClearAllConnectionChanger != null) {
			// The button is enabled only when the adapter has items, since isEmpty depends on
			// getCount returning 0.
			mOnClearAllConnectionChanger.setButtonState(!isEmpty());
			mOnClearAllConnectionChanger.changeButtonVisibility();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void dismissQuickActionMenu() {
		dismissQuickActionMenu(null);
	}

	private boolean dismissQuickActionMenu(QuickAction storedAction) {
		// The comparison is made before the field is cleared, so it tells whether storedAction was
		// the popup on screen. The public overload passes null, which yields true only when no
		// popup was recorded.
		boolean thisShown = mCurrentShownQuickAction == storedAction;
		if(mQuickAction != null) {
			mQuickAction.dismiss();
			mCurrentShownQuickAction = null;
		}
		return thisShown;


	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void disableQuickActionMenu(){
		isQuickActionEnabled = false;
	}

	@Override
	public void enableQuickActionMenu(){
		isQuickActionEnabled = true;
	}

	@Override
	public void setMode(ViewMode gridMode){
		this.mViewMode = gridMode;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 0 for LIST_MODE and 1 for every other mode, EMPTY_MODE included. The result must
		// stay below the count of 2 returned by getViewTypeCount.
		return mViewMode.equals(ViewMode.LIST_MODE) ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public ViewMode getMode(){
		return getMode(false);
	}

	@Override
	public ViewMode getMode(boolean pure){
		// Example: if the mode is grid and getCount() is 0, the result is EMPTY_MODE, while
		// getMode(true) still returns the grid mode.
		return pure ? mViewMode : ((getCount() == 0) ? ViewMode.EMPTY_MODE :  mViewMode);
	}

	protected abstract View createView(LayoutInflater layoutInflater, ViewGroup parent);

    protected class HeaderViewHolder {

		public TextView textView;

	}
	protected abstract class MoreButtonClickListenerImpl<T extends ViewHolder> extends MoreButtonClickListener<T> {

		public MoreButtonClickListenerImpl(long id, T viewHolder) {
			super(id, viewHolder);
		}

        @Override
        public boolean dismissCurrentQuickActionMenu(QuickAction storedQuickAction){
            return BaseModeAdapter.this.dismissQuickActionMenu(storedQuickAction);
        }

        @Override
        public QuickAction buildEmptyQuickAction(){
            // List rows get a horizontal popup, and every other mode gets a vertical one.
            if (mViewMode.equals(ViewMode.LIST_MODE)) {
                mQuickAction = new QuickAction(mContext, QuickAction.HORIZONTAL);
            } else {
                mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);
            }
            // Recording the new popup lets dismissCurrentQuickActionMenu compare a listener's
            // stored popup against it.
            mCurrentShownQuickAction = mQuickAction;
            return mQuickAction;
        }
	}
}
