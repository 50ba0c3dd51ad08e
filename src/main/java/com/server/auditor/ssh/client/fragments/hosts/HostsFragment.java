/*
 * Lists saved hosts and turns the checked rows of the contextual menu into host ids, which it
 * passes to mOnChangeStateItem for edit or delete. These actions work only when the view flipper
 * currently shows an AbsListView; otherwise they return at once. The connect action is empty.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.BaseGridFragment;
import com.server.auditor.ssh.client.models.ConnectionViewItem;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

@SuppressLint("NewApi")
public class HostsFragment extends BaseGridFragment{

	public HostsFragment() {
		super(StateFragmentNavigation.Hosts);
		setEmptyViewTextId(R.string.empty_text_hosts, 0);
	}

	
	@Override
	public int getMenuId() {
		return R.menu.hosts_contextual_menu;
	}

	@Override
	public void editCheckedItem() {
		long[] checkedPosition = null;
		if (getViewFlipper().getCurrentView() instanceof AbsListView) {
			// Above API 11 any AbsListView supplies checked ids. On older versions only a ListView
			// does, and any other AbsListView leaves checkedPosition null.
			if (android.os.Build.VERSION.SDK_INT > 11) {
				AbsListView listView = (AbsListView) getViewFlipper()
						.getCurrentView();
				checkedPosition = listView.getCheckedItemIds();
			} else if (getViewFlipper().getCurrentView() instanceof ListView) {
				ListView listView = (ListView) getViewFlipper()
						.getCurrentView();
				checkedPosition = listView.getCheckedItemIds();
			}
		} else {
			return;
		}
		// Exactly one item must be checked. With zero or several checked, nothing is edited.
		if (checkedPosition != null && checkedPosition.length == 1) {
			// The checked item id is used directly as the adapter position to find the host.
			mOnChangeStateItem.onEdit((int) ((ConnectionViewItem) getBaseAdapter()
					.getItem((int) checkedPosition[0])).getId());
		}
	}

	@Override
	public void connectChechedItem() {
		
		
	}

	@Override
	public void deleteCheckedItems() {
		long[] checkedPosition = null;
		if (getViewFlipper().getCurrentView() instanceof AbsListView) {
			if (android.os.Build.VERSION.SDK_INT > 11) {
				AbsListView listView = (AbsListView) getViewFlipper()
						.getCurrentView();
				checkedPosition = listView.getCheckedItemIds();
				// The selection is cleared right after it is read, before any deletion is
				// requested.
				listView.clearChoices();
			} else if (getViewFlipper().getCurrentView() instanceof ListView) {
				ListView listView = (ListView) getViewFlipper()
						.getCurrentView();
				checkedPosition = listView.getCheckedItemIds();
				listView.clearChoices();
			}
		} else {
			return;
		}
		if (checkedPosition == null) {
			return;
		}
		// Each checked position is mapped to the host id held by that adapter item. For example,
		// positions [0, 2] give the ids of items 0 and 2.
		long[] itemIds = new long[checkedPosition.length];
		for (int i = 0; i < checkedPosition.length; i++) {
			long l = checkedPosition[i];
			itemIds[i] = ((ConnectionViewItem) getBaseAdapter().getItem(
					(int) l)).getId();
		}
		// This check always passes because a null array already returned above.
		if (checkedPosition != null) {
			mOnChangeStateItem.onDelete(itemIds);
		}
	}

	@Override
	public void editCheckedItem(int position) {
		// The position comes straight from the caller, with no check of the current selection.
		mOnChangeStateItem.onEdit((int) ((ConnectionViewItem) getBaseAdapter()
				.getItem(position)).getId());		
	}

}
