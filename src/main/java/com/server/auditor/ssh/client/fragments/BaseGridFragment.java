/*
 * Abstract fragment that shows one adapter in a ViewFlipper holding a sticky-header grid and a
 * list, and lets a tap or long-press act on items. The adapter normally comes from the hosting
 * navigation activity for this fragment's navigation state, with a locally set adapter as
 * fallback. A tap runs, in order of preference, the connection-state listener, the key-chosen
 * callback or an edit. A long-press starts a multi-select action mode whose title and menu follow
 * the checked count. The action mode's menu resource comes from subclasses through getMenuId.
 */
package com.server.auditor.ssh.client.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.utils.QuickActionDismissListener;
import com.server.auditor.ssh.client.interfaces.IFragmentStateHolder;
import com.server.auditor.ssh.client.interfaces.IModeAdapter;
import com.server.auditor.ssh.client.interfaces.IOnChangeItemState;
import com.server.auditor.ssh.client.interfaces.IOnItemManager;
import com.server.auditor.ssh.client.interfaces.IonKeyChosen;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

@SuppressLint({"NewApi", "ValidFragment"})
public abstract class BaseGridFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, IOnItemManager, IFragmentStateHolder,
        ActionMode.Callback {

    // True between onCreateActionMode and onDestroyActionMode; decides whether a tap toggles
    // selection or acts on the item.
    private boolean isActionModeCreated = false;
    // Set by the long-press that opens the action mode so that press never ends it, even when the
    // checked count reads zero; it is cleared before that press returns.
    private boolean isFirstSelected;
    // When set and no connection-state listener is set, a tap reports the tapped key's id instead
    // of editing.
    private IonKeyChosen mCallback;

    // Fallback adapter, used only when no activity is attached or the activity lookup throws.
    private BaseAdapter mAdapter;
    private StickyGridHeadersGridView mGridView;
    private ListView mListView;
    private TextView mTextEmptyView;
    private ViewFlipper mViewFlipper;
    private ActionMode mActionMode;
    // String resource ids for the empty view; 0 means the built-in current or search text is used.
    private int mEmptyText = 0;
    private int mEmptyTextAlt = 0;
    // Remembers the requested empty text so a request made before the view exists is applied in
    // onCreateView.
    private boolean mLazyEmptyTextMode = false;
    // Given at construction; returned to the navigation code and used as the key for the
    // activity's adapter.
    private StateFragmentNavigation mFragmentState;
    protected IOnChangeItemState mOnChangeStateItem;

	@Override
    public StateFragmentNavigation getNavigationMenuState() {
	    return mFragmentState;
	}

	protected BaseGridFragment(StateFragmentNavigation state) {
        super();
		mFragmentState = state;
	}

    // Looked up afresh on each call rather than cached, so the views get the activity's current
    // adapter for this state.
    protected BaseAdapter getBaseAdapter() {
        BaseAdapter adapter;


        try {
            if (getActivity() == null) {
                adapter = mAdapter;
            } else {
                adapter = ((SshNavigationDrawerActivity)getActivity()).getBaseModeAdapter(mFragmentState);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a host activity that is not an SshNavigationDrawerActivity,
            // falls back to the local adapter after printing the trace.
            adapter = mAdapter;
        }

        return adapter;
    }

    protected ViewFlipper getViewFlipper() {
        return mViewFlipper;
    }

    protected void setCallbackOnClick(IonKeyChosen mKeyChooser) {
        this.mCallback = mKeyChooser;
    }

    // Pass 0 for either id to keep its default text.
    protected void setEmptyViewTextId(int emptyTextMainId, int emptyTextAlternativeId) {
        this.mEmptyText = emptyTextMainId;
        this.mEmptyTextAlt = emptyTextAlternativeId;
    }

    public void setOnConnectionStateListener(IOnChangeItemState listener) {
        mOnChangeStateItem = listener;
    }

    public void setBaseAdapter(BaseAdapter adapter) {
        this.mAdapter = adapter;
    }

    // True selects the search text, false the main text; with no view yet only the choice is kept.
    public void setEmptyText(boolean alternative) {
        mLazyEmptyTextMode = alternative;
        if (mTextEmptyView != null) {
            if (alternative) {
                mTextEmptyView.setText(getEmptyTextSearchId());
            } else {
                mTextEmptyView.setText(getEmptyTextId());
            }
        }
    }

    private int getEmptyTextId() {
        return mEmptyText == 0 ? R.string.empty_text_current : mEmptyText;
    }

    private int getEmptyTextSearchId() {
        return mEmptyTextAlt == 0 ? R.string.empty_text_search : mEmptyTextAlt;
    }

    // Does nothing until the view exists. The enum ordinal indexes the flipper child, so
    // ViewMode's declaration order must match the child order in grid_view_layout.
    public void show(SshNavigationDrawerActivity.ViewMode mode) {
        if (mViewFlipper != null) {
            // Re-attaching the adapter before the switch makes the view being shown build its rows
            // from the adapter's current data.
            resizeGridCellFix(mode);
            mViewFlipper.setDisplayedChild(mode.ordinal());
        }
    }

    // Skipped when no adapter is available, so the view keeps whatever it showed before.
    private void resizeGridCellFix(SshNavigationDrawerActivity.ViewMode mode) {
        if (getBaseAdapter() != null) {
            switch (mode) {
            case GRID_MODE:
                // In grid mode, move events are swallowed while the grid is re-laid out with the
                // adapter; other events pass through.
                mGridView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                mGridView.setAdapter(getBaseAdapter());
                Handler handler = new Handler();
                // After 300 ms the blocking listener is removed, so scrolling is disabled only
                // during that window.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGridView.setOnTouchListener(null);
                    }
                }, 300);

                break;
            case LIST_MODE:
                mListView.setAdapter(getBaseAdapter());

                break;
            default:
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the flipper itself is returned as the fragment's root view.
        mViewFlipper = (ViewFlipper)inflater.inflate(R.layout.grid_view_layout, null);
        mGridView = (StickyGridHeadersGridView)mViewFlipper.findViewById(R.id.grid_view);

        // Only on API 12 and later does the grid get multiple choice and long-press selection;
        // older versions get a plain background and tap-only behavior.
        if (Build.VERSION.SDK_INT > 11) {
            mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mGridView.setOnItemLongClickListener(this);
        } else {
            mGridView.setBackgroundColor(getResources().getColor(R.color.sa_transparent_bg_light_gray));
        }
        mGridView.setOnItemClickListener(this);

        // When no adapter is available yet, show() can attach one later.
        if (getBaseAdapter() != null) {
            mGridView.setAdapter(getBaseAdapter());
        }

        mListView = (ListView)mViewFlipper.findViewById(R.id.listView);
        // The list supports multiple choice and long-press on every API level.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);

        if (getBaseAdapter() != null) {
            mListView.setAdapter(getBaseAdapter());
        }

        mTextEmptyView = (TextView)mViewFlipper.findViewById(R.id.textEmptyView);
        // Applies any empty-text choice made before the view existed.
        setEmptyText(mLazyEmptyTextMode);

        // An adapter that knows its mode picks the initially displayed child, using the same
        // ordinal mapping as show().
        if (getBaseAdapter() instanceof IModeAdapter) {
            mViewFlipper.setDisplayedChild(((IModeAdapter)getBaseAdapter()).getMode().ordinal());
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_alpha_in);
        mViewFlipper.setAnimation(animation);

        return mViewFlipper;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The column count is re-read from resources, which may differ per orientation.
        if (mGridView != null) {
            mGridView.setNumColumns(getResources().getInteger(R.integer.grid_rows));
        }

        super.onConfigurationChanged(newConfig);
    }

    // In action mode a tap only changes the selection; otherwise it acts on the item, then clears
    // the check the multiple-choice view set on tap.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(isActionModeCreated){
            isFirstSelected = false;
            // The count comes from getCheckedItemIds, which AbsListView fills only for adapters
            // with stable ids; on API 11 and below only the list reports a count, so a grid count
            // stays 0.
            int size = 0;
            if (Build.VERSION.SDK_INT > 11) {
                size = ((AbsListView)mViewFlipper.getCurrentView()).getCheckedItemIds().length;
            } else {
                if (mViewFlipper.getCurrentView() instanceof ListView) {
                    size = ((ListView)mViewFlipper.getCurrentView()).getCheckedItemIds().length;
                }
            }

            // Unchecking the last item ends the mode; otherwise onPrepareActionMode runs again to
            // refresh the title and menu.
            if (size == 0) {
                mActionMode.finish();
            } else {
                mActionMode.invalidate();
            }
        } else {
            // A connection-state listener takes priority; the tapped view's tag must be a
            // ConnectionViewHolder.
            if (mOnChangeStateItem != null) {
                ConnectionViewHolder viewHolder = (ConnectionViewHolder)view.getTag();
                mOnChangeStateItem.onConnectToSelect(viewHolder);
            } else if (mCallback != null) {
                // In key-choosing mode the tap selects nothing: choices are cleared and rows
                // redrawn before the item, cast to SshKeyItem, is reported by its id.
                if (Build.VERSION.SDK_INT > 11) {
                    ((AbsListView)mViewFlipper.getCurrentView()).clearChoices();
                } else {
                    if (mViewFlipper.getCurrentView() instanceof ListView) {
                        ((ListView)mViewFlipper.getCurrentView()).clearChoices();
                    }
                }

                getBaseAdapter().notifyDataSetChanged();

                int keyId = ((SshKeyItem)getBaseAdapter().getItem(position)).getId();
                mCallback.onKeyChosen(keyId);
            } else {
                // Without either listener the tap edits: on API 12 and later the item the tap just
                // checked, on older versions the item at the position.
                if (Build.VERSION.SDK_INT > 11) {
                    editCheckedItem();
                } else {
                    editCheckedItem(position);
                }
            }

            // Clearing the check left by the tap keeps the item from showing as selected after the
            // action.
            if (Build.VERSION.SDK_INT > 11) {
                ((AbsListView)mViewFlipper.getCurrentView()).clearChoices();
            } else {
                if (mViewFlipper.getCurrentView() instanceof ListView) {
                    ((ListView)mViewFlipper.getCurrentView()).clearChoices();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The first long-press opens the action mode; onCreateActionMode then sets
        // isActionModeCreated.
        if (!isActionModeCreated) {
            isFirstSelected = true;
            mActionMode = getSherlockActivity().startActionMode(this);
        }

        AbsListView absListView = (AbsListView)parent;
        int size = 0;
        // Each long-press toggles the pressed item, so a checked item becomes unchecked and the
        // count drops by one.
        if (Build.VERSION.SDK_INT > 11) {
            boolean isHere = absListView.isItemChecked(position);
            absListView.setItemChecked(position, !isHere);
            size = absListView.getCheckedItemIds().length;
        } else {
            if (absListView instanceof ListView) {
                boolean isHere = ((ListView)absListView).isItemChecked(position);
                ((ListView)absListView).setItemChecked(position, !isHere);
                size = ((ListView)absListView).getCheckedItemIds().length;
            }
        }

        // Only a later long-press that leaves nothing checked ends the mode; the opening press
        // keeps it open.
        if (size == 0 && !isFirstSelected) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
            isFirstSelected = false;
        }

        // Returning true consumes the press so no tap is delivered for it.
        return true;
    }


    // Menu resource inflated into the action mode.
    public abstract int getMenuId();


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        isActionModeCreated = true;

        BaseAdapter adapter = getBaseAdapter();
        // Quick-action popups are closed and disabled while selecting, and rows are redrawn for
        // selection.
        if (adapter instanceof QuickActionDismissListener) {
            ((QuickActionDismissListener) adapter).dismissQuickActionMenu();
            ((QuickActionDismissListener) adapter).disableQuickActionMenu();
        }
        adapter.notifyDataSetChanged();

        mode.getMenuInflater().inflate(getMenuId(), menu);

        return true;
    }

    // Runs after each invalidate() to recount the checked items.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int size = 0;
        if (Build.VERSION.SDK_INT > 11) {
            size = ((AbsListView)mViewFlipper.getCurrentView()).getCheckedItemIds().length;
        } else {
            if (mViewFlipper.getCurrentView() instanceof ListView) {
                size = ((ListView)mViewFlipper.getCurrentView()).getCheckedItemIds().length;
            }
        }

        // The title is the d_selected string formatted with the count, for example 3 when three
        // items are checked.
        mode.setTitle(String.format(getString(R.string.d_selected), size));

        // The individual group shows only with exactly one item checked, so it is hidden for 0 or
        // 2.
        menu.setGroupVisible(R.id.menu_group_individual, size == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Each handled item runs its operation on the checked items and then ends the mode; an
        // unknown id returns false and leaves the mode open.
        switch (item.getItemId()) {
        case R.id.delete:
            deleteCheckedItems();
            break;
        case R.id.edit:
            editCheckedItem();
            break;
        case R.id.connect:
            connectChechedItem();
            break;
        default:
            return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The flag is cleared first so the next tap acts on items again; then all checks are
        // dropped and quick actions re-enabled.
        isActionModeCreated = false;

        // On API 12 and later the current child is checked to be an AbsListView before clearing.
        if (Build.VERSION.SDK_INT > 11) {
            if (mViewFlipper.getCurrentView() instanceof AbsListView) {
                ((AbsListView)mViewFlipper.getCurrentView()).clearChoices();
            }
        } else {
            if (mViewFlipper.getCurrentView() instanceof ListView) {
                ((ListView)mViewFlipper.getCurrentView()).clearChoices();
            }
        }

        BaseAdapter adapter = getBaseAdapter();
        if (adapter instanceof QuickActionDismissListener) {
            ((QuickActionDismissListener) adapter).enableQuickActionMenu();
        }
        adapter.notifyDataSetChanged();
    }
}
