/*
 * Drives the SFTP browser header: a host spinner, a quick-action menu button and a search field
 * that swaps in for the normal header. The constructor looks up the views, fills the spinner and
 * selects the entry for the manager's session URI, then wires the click and focus listeners. Menu
 * choices go to the OnSftpItemEventListener. Search text goes straight to the
 * FileManagerViewAdapter given to setDependetListAdapter, which must be set before the search
 * field can gain focus. setPath and setSftpManager keep the spinner and the new-folder target in
 * step with the browser.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.valmenex.terminal.sftp.FileModel;
import com.valmenex.terminal.sftp.SortType;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.SftpConnectionChooserAdapter;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.screenwidget.ScreenListItemModel;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class HeaderSftpAdapter {

	private LinearLayout mViewHeader;
	private LinearLayout mEditHeader;
	private ViewGroup mHeaderSftpLayout;
	private String mPath;
	private OnSftpItemEventListener mOnSftpEventListner;
	private ImageView mQuickActionMenuButton;
	private IcsSpinner mHostSpinner;
	private SftpConnectionChooserAdapter mSpimmerAdapter;
	private Context mContext;
	private FileManagerViewAdapter mDependedAdapter;
	private QuickAction mQuickAction;
	/**
	 * Time of the last menu dismissal in milliseconds; the button listener compares it with the
	 * click time to tell a reopening tap from one that only closes the menu.
	 */
	private long mLastQuickActionDismissed = 0;
	/**
	 * Starts alphabetical with the show variant; the Sort action switches only between Abc and
	 * Size and keeps the hide or show half.
	 */
	private SortType mSortType = SortType.Abc_show;
	private SftpManager mSftpManager;

	/**
	 * Action ids given to each ActionItem and matched in the item-click switch, so each must be
	 * distinct.
	 */
	private static final int sIdQuickActionPutItem = 0;
	private static final int sIdQucikActionNewDirItem = 1;
	private static final int sIdQuickActionScriptItem = 2;
	private static final int sIdQuickActionDeleteItem = 3;
	private static final int sIdQuickActionSearchItem = 4;
	private static final int sIdQuickActionSortItem = 5;
	private static final int sIdQuickActionPasteItem = 6;

	public HeaderSftpAdapter(Context context, ViewGroup headLayout, OnSftpItemEventListener sftpItemEventListener,
	                         IcsAdapterView.OnItemSelectedListener selectListener, SftpManager manager) {
		// The manager must be stored before initHeadersViews runs, because selecting the spinner
		// entry reads its session URI.
		mHeaderSftpLayout = headLayout;
		mOnSftpEventListner = sftpItemEventListener;
		mContext = context;
		this.mSftpManager = manager;
		initHeadersViews(selectListener);
	}

	public void setDependetListAdapter(FileManagerViewAdapter mFileListAdapter) {
		mDependedAdapter = mFileListAdapter;
	}

	private void initHeadersViews(IcsAdapterView.OnItemSelectedListener selectListener) {

		mViewHeader = (LinearLayout) mHeaderSftpLayout.findViewById(R.id.switch_host_sftp_header_lin_lay);
		mEditHeader = (LinearLayout) mHeaderSftpLayout.findViewById(R.id.search_sftp_header_lin_lay);

		mHostSpinner = (IcsSpinner) mHeaderSftpLayout.findViewById(R.id.sftp_connection_spinner);
		mSpimmerAdapter = new SftpConnectionChooserAdapter(mContext);
		mHostSpinner.setAdapter(mSpimmerAdapter);

		// The initial selection is made before the caller's selection listener is attached.
		setCurrentUriInSpinner();
		mHostSpinner.setOnItemSelectedListener(selectListener);
		mQuickActionMenuButton = (ImageView) mHeaderSftpLayout.findViewById(R.id.buttonActionMenuHeader);

		// The normal header is shown first; the search header stays invisible until Search is
		// picked.
		swithToViewHeader();
		createViewClickListener();
		createEditModeClickListener();
	}

	/**
	 * Selects the spinner entry whose URI equals the session URI and enables the spinner. When no
	 * entry matches, a temporary entry named after the session host goes into the adapter,
	 * position 0 is selected and the spinner is disabled. The tag records the chosen index.
	 */
	private void setCurrentUriInSpinner() {
		boolean needSetCurrentPosition = true;
		// Clearing the temporary entry first keeps a host from an earlier manager from being
		// matched or shown.
		mSpimmerAdapter.setTempItem(null);
		for (int i = 0; i < mSpimmerAdapter.getCount(); i++) {
			if (mSpimmerAdapter.getItemUri(i).equals(mSftpManager.getSftpSessionUri())) {
				if (((ScreenListItemModel) mSpimmerAdapter.getItem(i)).getUri().equals(mSftpManager.getSftpSessionUri())) {
					mHostSpinner.setTag(i);
					mHostSpinner.setSelection(i);
					needSetCurrentPosition = false;
					break;
				}
			}
		}
		if (needSetCurrentPosition) {
			ScreenListItemModel model = new ScreenListItemModel(
					mSftpManager.getSftpSessionUri().getHost(), 0, R.drawable.green,
					ScreenListItemModel.TypeItem.Active);
			model.setURI(mSftpManager.getSftpSessionUri());
			mSpimmerAdapter.setTempItem(model);
			mHostSpinner.setTag(0);
			mHostSpinner.setSelection(0);
			mHostSpinner.setEnabled(false);
		} else {
			mHostSpinner.setEnabled(true);
		}
	}

	private void createViewClickListener() {
		mQuickActionMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A click under 300 ms after the last dismissal only closes the menu. For example,
				// dismissed at 1000 ms and clicked at 1200 ms gives 200 < 300, so no new menu is
				// built. Otherwise a fresh QuickAction is built, so its items match the current
				// sort type and session.
				if (System.currentTimeMillis() - mLastQuickActionDismissed < 300) {
					if (mQuickAction != null) {
						mQuickAction.dismiss();
					}
				} else {
					mQuickAction = new QuickAction(mContext, 2);
					ActionItem addModeAction = new ActionItem(sIdQuickActionSearchItem, "Search",
							mContext.getResources().getDrawable(android.R.drawable.ic_menu_search));
					ActionItem sortModeAction = null;
					// The Sort icon shows the order the action will switch to: a size icon while
					// sorting alphabetically, an alphabetical icon while sorting by size.
					switch (mSortType) {
						case Abc_hide:
						case Abc_show:
							sortModeAction = new ActionItem(sIdQuickActionSortItem, "Sort",
									mContext.getResources().getDrawable(android.R.drawable.ic_menu_sort_by_size));
							break;
						case Size_hide:
						case Size_show:
							sortModeAction = new ActionItem(sIdQuickActionSortItem, "Sort",
									mContext.getResources().getDrawable(android.R.drawable.ic_menu_sort_alphabetically));
							break;
					}

					ActionItem putAction = new ActionItem(sIdQuickActionPutItem, "Put",
							mContext.getResources().getDrawable(R.drawable.content_copy));

					ActionItem newDirAction = new ActionItem(sIdQucikActionNewDirItem, "New dir",
							mContext.getResources().getDrawable(android.R.drawable.ic_menu_add));

					ActionItem scriptAction = new ActionItem(sIdQuickActionScriptItem, "Script",
							mContext.getResources().getDrawable(R.drawable.content_edit));

					ActionItem deleteAction = new ActionItem(sIdQuickActionDeleteItem, "Delete",
							mContext.getResources().getDrawable(R.drawable.ic_action_discard));

					ActionItem copyPasteAction = new ActionItem(sIdQuickActionPasteItem, "Copy path",
							mContext.getResources().getDrawable(android.R.drawable.ic_menu_save));

					mQuickAction.addActionItem(addModeAction);
					mQuickAction.addActionItem(sortModeAction);

					// Put and Script are offered only when a terminal session exists and the host
					// is not SshNavigationDrawerActivity; otherwise Copy path takes their place.
					// New dir is added last in both cases.
					if (mSftpManager.getTerminalSession() != null && !(mContext instanceof SshNavigationDrawerActivity)) {
						mQuickAction.addActionItem(putAction);
						mQuickAction.addActionItem(scriptAction);
					} else {
						mQuickAction.addActionItem(copyPasteAction);
					}

					mQuickAction.addActionItem(newDirAction);

					mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int pos, int actionId) {
							// Without a listener nothing happens, not even the analytics event;
							// the event title is taken from the item at the clicked position.
							if (mOnSftpEventListner != null) {
								EasyTracker.getTracker().sendEvent("SftpFileSystemFragment", "Header Sftp Quick Action",
										mQuickAction.getActionItem(pos).getTitle(), 0L);

								switch (actionId) {
									case sIdQuickActionPutItem:
										mOnSftpEventListner.onPutClick("");
										break;

									case sIdQucikActionNewDirItem:
										// Uses the path last given to setPath, which stays null
										// until setPath is called.
										mOnSftpEventListner.onMkDir(mPath);
										break;

									case sIdQuickActionScriptItem:
										mOnSftpEventListner.onScriptClick("");
										break;

									case sIdQuickActionSearchItem:
										switchToEditHeader();
										break;

									case sIdQuickActionSortItem:
										// Abc_show becomes Size_show and back, and Abc_hide
										// becomes Size_hide and back; the new type is kept so the
										// next menu shows the matching icon.
										switch (mSortType) {
											case Abc_hide:
												mSortType = SortType.Size_hide;
												break;

											case Abc_show:
												mSortType = SortType.Size_show;
												break;

											case Size_hide:
												mSortType = SortType.Abc_hide;
												break;

											case Size_show:
												mSortType = SortType.Abc_show;
												break;
										}
										mOnSftpEventListner.onSort(mSortType);
										break;
									case sIdQuickActionPasteItem:
										FileModel fwd = new FileModel("", "", 0L, true, 0);
										mOnSftpEventListner.onCopyPaste(fwd);
										break;
								}
							}
						}
					});

					mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Recorded so the next button click can be checked against the 300 ms
							// window.
							mLastQuickActionDismissed = System.currentTimeMillis();
						}
					});
					mQuickAction.show(v);
				}
			}
		});
	}

	private void createEditModeClickListener() {
		final EditText hiddenEditText = (EditText) mEditHeader.findViewById(R.id.path_editText);
		// Gaining focus caches the full list before any filter runs and shows the keyboard. Losing
		// focus hides the keyboard, clears the text and restores the cached list.
		hiddenEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Clearing fires afterTextChanged, which filters with empty text before
					// restoreList puts the cached list back.
					hiddenEditText.getText().clear();
					mDependedAdapter.restoreList();
				} else {
					mDependedAdapter.cacheList();
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, 0);
				}
			}
		});
		hiddenEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every edit, so the list follows the text as it is typed.
				mDependedAdapter.filter(s.toString());
			}
		});

		ImageView closeButton = (ImageView) mHeaderSftpLayout.findViewById(R.id.imageView1);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only visibility changes here; caching, filtering and restoring belong to the
				// field's focus listener.
				swithToViewHeader();
			}
		});
	}

	public void swithToViewHeader() {
		mEditHeader.setVisibility(View.INVISIBLE);
		mViewHeader.setVisibility(View.VISIBLE);
	}

	public void switchToEditHeader() {
		mViewHeader.setVisibility(View.INVISIBLE);
		mEditHeader.setVisibility(View.VISIBLE);
		// Requesting focus fires the focus listener, which caches the list and shows the keyboard.
		mEditHeader.findViewById(R.id.path_editText).requestFocus();
	}

	/**
	 * Does nothing if no menu has been built yet.
	 */
	public void dismissActionMenu() {
		if (mQuickAction != null) {
			mQuickAction.dismiss();
		}
	}

	/**
	 * Stores the directory used by New dir, passes it to the spinner adapter, then refreshes the
	 * spinner.
	 */
	public void setPath(String path) {
		this.mPath = path;
		mSpimmerAdapter.setPath(path);
		mSpimmerAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs the spinner matching again, so a new manager can add or drop the temporary entry and
	 * enable or disable the spinner.
	 */
	public void setSftpManager(SftpManager sftpSessionManager) {
		this.mSftpManager = sftpSessionManager;
		setCurrentUriInSpinner();
	}

	public void setSpinnerPosition(final int spinnerPosition) {
		mHostSpinner.setSelection(spinnerPosition);
	}

}
