/*
 * Lists port-forwarding rules on top of BaseGridFragment and supplies its contextual-menu actions:
 * start the checked rules, edit one, and delete the checked ones. Each action reads the checked
 * ids of the view flipper's current list view, uses them as adapter positions to get
 * PFRuleViewItem objects, and passes rule ids to mOnChangeStateItem. Starting requires that
 * listener to be an OnPFRulesItemStateListener. Rules that are already active are left out of both
 * start and delete.
 */
package com.server.auditor.ssh.client.fragments.pfrules;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.BaseGridFragment;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK check below guards the call to AbsListView.getCheckedItemIds; older versions read the
 * ids from ListView instead.
 */
@SuppressLint("NewApi")
public class PFRulesFragment extends BaseGridFragment {

    public PFRulesFragment() {
        super(StateFragmentNavigation.PFRules);
        // Gives the base class two empty-list texts; the base class chooses which one to show.
        setEmptyViewTextId(R.string.empty_text_pfrules_no_hosts,
                R.string.empty_text_pfrules);
    }

    @Override
    public void connectChechedItem() {
        // Acts only when the flipper currently shows a list-type view; otherwise nothing happens.
        if (getViewFlipper().getCurrentView() instanceof AbsListView) {
            List<Long> ids = new ArrayList<Long>();
            long[] checkedIds = null;
            if (Build.VERSION.SDK_INT > 11) {
                AbsListView listView = (AbsListView) getViewFlipper().getCurrentView();
                checkedIds = listView.getCheckedItemIds();
            } else {
                if (getViewFlipper().getCurrentView() instanceof ListView) {
                    ListView listView = (ListView) getViewFlipper().getCurrentView();
                    checkedIds = listView.getCheckedItemIds();
                }
            }

            if (checkedIds != null) {
                for (long i : checkedIds) {
                    try {
                        // A checked id is used as an adapter position, which holds only if the
                        // adapter's item ids equal positions.
                        PFRuleViewItem item = (PFRuleViewItem) getBaseAdapter().getItem((int) i);
                        // Rules already running are skipped. Example: checked positions 0 and 2
                        // with rule 2 active start only rule 0.
                        if (!item.isActive()) {
                            ids.add(item.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This cast fails unless the base class was given an OnPFRulesItemStateListener.
                OnPFRulesItemStateListener actionStateListener = (OnPFRulesItemStateListener) mOnChangeStateItem;
                actionStateListener.runManyRules(ids);
            }
        }
    }

    @Override
    public void editCheckedItem() {
        if (getViewFlipper().getCurrentView() instanceof AbsListView) {
            long[] checkedIds = null;
            if (Build.VERSION.SDK_INT > 11) {
                AbsListView listView = (AbsListView) getViewFlipper().getCurrentView();
                checkedIds = listView.getCheckedItemIds();
            } else {
                if (getViewFlipper().getCurrentView() instanceof ListView) {
                    ListView listView = (ListView) getViewFlipper().getCurrentView();
                    checkedIds = listView.getCheckedItemIds();
                }
            }

            if (checkedIds != null) {
                // Editing needs exactly one checked row; zero or several checked rows do nothing.
                if (checkedIds.length == 1) {
                    mOnChangeStateItem.onEdit((int) ((PFRuleViewItem) getBaseAdapter().getItem((int) checkedIds[0])).getId());
                }
            }
        }
    }

    @Override
    public int getMenuId() {
        return (R.menu.pfrules_contextual_menu);
    }

    @Override
    public void editCheckedItem(int position) {
        // Edits the rule at the given adapter position, passing its id as an int.
        mOnChangeStateItem.onEdit((int) ((PFRuleViewItem) getBaseAdapter().getItem(position)).getId());
    }

    @Override
    public void deleteCheckedItems() {
        if (getViewFlipper().getCurrentView() instanceof AbsListView) {
            List<Long> ids = new ArrayList<Long>();
            long[] checkedIds = null;
            if (Build.VERSION.SDK_INT > 11) {
                AbsListView listView = (AbsListView) getViewFlipper().getCurrentView();
                checkedIds = listView.getCheckedItemIds();
                // Clears the selection right after reading it, so the deleted rows do not stay
                // checked.
                listView.clearChoices();
            } else {
                if (getViewFlipper().getCurrentView() instanceof ListView) {
                    ListView listView = (ListView) getViewFlipper().getCurrentView();
                    checkedIds = listView.getCheckedItemIds();
                    listView.clearChoices();
                }
            }

            if (checkedIds != null) {
                for (long i : checkedIds) {
                    try {
                        PFRuleViewItem item = (PFRuleViewItem) getBaseAdapter().getItem((int) i);
                        // Running rules are not deleted; only inactive checked rules are
                        // collected.
                        if (!item.isActive()) {
                            ids.add(item.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Copies the boxed ids into the long array that onDelete(long[]) takes; the
                // listener stops, deletes and refreshes.
                long[] array = new long[ids.size()];
                for (int i = 0; i < array.length; i ++) {
                    array[i] = ids.get(i);
                }
                mOnChangeStateItem.onDelete(array);
            }
        }
    }
}
