/*
 * Shows live terminal previews of open SSH sessions and forwards deletion of checked items to the
 * item-state listener. When the SSH service binder arrives, updatePreview sizes each session's
 * terminal to the screen and builds its bitmap. A daemon Timer then refreshes the small preview
 * bitmaps every 5 seconds and posts an adapter refresh to the UI thread. The timer is restarted on
 * start, configuration change and grid mode, and stopped on stop and list mode. mBinder is read by
 * both the UI thread and the timer thread.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.display.TerminalDrawerManager;
import com.valmenex.terminal.settings.TerminalSettings;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.BaseGridFragment;
import com.server.auditor.ssh.client.models.ConnectionViewItem;
import com.server.auditor.ssh.client.models.SshServerAuditorConnections;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;
import com.server.auditor.ssh.client.ssh.SshService;

import java.net.URI;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ValidFragment", "NewApi"})
public class ConnectionsFragment extends BaseGridFragment {
	/*
	 * Bind service scope
	 */
	private SshService.SshServiceBinder mBinder;
	// Once the binder is stored, previews are built and refreshing starts; until then
	// updatePreview and the timer task return early because mBinder is null.
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (SshService.SshServiceBinder) service;
			updatePreview(Configuration.ORIENTATION_UNDEFINED);
			startPreviewRefresh();
		}
	};

	public ServiceConnection getConnection() {
		return mConnection;
	}

	// bind
	/*
	 * Shortcut option scope
	 */
	@Override
	public void connectChechedItem() {
		// Connecting and editing from the contextual menu do nothing in this fragment; only
		// deletion is handled.
		return;
	}

	@Override
	public void editCheckedItem() {
		return;
	}

	@Override
	public void editCheckedItem(int position) {
		return;
	}

	// Shortcut
	@Override
	public void deleteCheckedItems() {
		long[] checkedItemIds = {};
		// Above API 11 the current flipper view may be any AbsListView, grid or list; on older
		// APIs only a ListView yields checked IDs, otherwise the array stays empty. Choices are
		// cleared so the selection does not outlive the delete.
		if (android.os.Build.VERSION.SDK_INT > 11) { //  Api version > 11
			checkedItemIds = ((AbsListView) getViewFlipper().getCurrentView()).getCheckedItemIds();
			((AbsListView) getViewFlipper().getCurrentView()).clearChoices();
		} else if (getViewFlipper().getCurrentView() instanceof ListView) {
			checkedItemIds = ((ListView) getViewFlipper().getCurrentView()).getCheckedItemIds();
			((ListView) getViewFlipper().getCurrentView()).clearChoices();
		}
		List<Long> deleteIdsList = new ArrayList<Long>();
		if (checkedItemIds != null) {
			for (long i : checkedItemIds) {
				// Each checked ID is used as an adapter position, so IDs must match positions.
				// Each item adds its last IDs and then its own, e.g. an item with ID 7 and last
				// IDs 3 and 5 contributes 3, 5, 7.
				ConnectionViewItem item = (ConnectionViewItem) getBaseAdapter().getItem((int) i);
				deleteIdsList.addAll(item.getLastIds());
				deleteIdsList.add(item.getId());
			}
		}
		// onDelete takes a primitive array, so the boxed list is copied into one; with nothing
		// checked an empty array is still passed.
		long[] deleteIds = new long[deleteIdsList.size()];
		for (int i = 0; i < deleteIdsList.size(); ++i) {
			deleteIds[i] = deleteIdsList.get(i);
		}
		mOnChangeStateItem.onDelete(deleteIds);
	}

	/*
	 * Shortcut option scope end
	 */

	@Override
	public int getMenuId() {
		return R.menu.connections_contextual_menu;
	}

	public ConnectionsFragment() {
		super(StateFragmentNavigation.Connections);
	}

	// The timer and task are replaced on every start; mDensity is the display scale used to turn
	// font sizes into pixels.
	private Timer mPreviewRefreshingTimer;
	private TimerTask mRefreshTimerTask;
	private float mDensity;

	@Override
	public void onStart() {
		// Before the service binds, updatePreview returns at once and the started timer ticks
		// without work.
		updatePreview(getResources().getConfiguration().orientation);
		startPreviewRefresh();
		super.onStart();
	}

	// Refresh timer
	@Override
	public void onStop() {
		// The timer is cancelled first so no new tick rebuilds the small previews that are
		// released below.
		stopPreviewRefresh();
		if (mBinder != null) {
			HashMap<URI, SparseArray<SshServerAuditorConnections>> allConnections = mBinder.getConnectionsMap();
			Set<URI> entrySet = allConnections.keySet();
			for (URI uri : entrySet) {
				SparseArray<SshServerAuditorConnections> connections = allConnections.get(uri);
				for (int i = 0; i < connections.size(); i++) {
					int key = connections.keyAt(i);
					SshServerAuditorConnections conection = connections.get(key);
					TerminalSession session = conection.getSession();
					if (session != null) {
						// Only sessions that currently return a small buffer have their small
						// preview discarded.
						Bitmap bitmap = session.getTerminalDisplay().getSmallScreenBitmapBuffer(false);
						if (bitmap != null) {
							session.getTerminalDisplay().discardBitmap(TerminalDrawerManager.ViewTypeSize.SMALL_PREVIEW);
						}
					}
				}
			}
		}
		super.onStop();
	}

	private void startPreviewRefresh() {
		// Stopping first means repeated starts, from onStart and onServiceConnected, never leave
		// two timers running.
		stopPreviewRefresh();
		// Runs as a daemon thread, so it does not keep the process alive.
		mPreviewRefreshingTimer = new Timer("PreviewRefreshTimer", true);
		mRefreshTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (mBinder == null) {
					return;
				}
				HashMap<URI, SparseArray<SshServerAuditorConnections>> allConnections = mBinder.getConnectionsMap();
				// The keys are copied into a snapshot because the service may change the map on
				// another thread while this loop runs.
				Set<URI> entrySet = new HashSet<URI>();
				try {
					entrySet.addAll(allConnections.keySet());
				} catch (ConcurrentModificationException e) {
					// The map changed during the copy; the next tick tries again.
					return;
				}
				for (URI uri : entrySet) {
					SparseArray<SshServerAuditorConnections> connections = allConnections.get(uri);
					// A URI or key may have been removed after the snapshot was taken, so missing
					// entries are skipped.
					if (connections == null) {
						continue;
					}
					for (int i = 0; i < connections.size(); i++) {
						int key = connections.keyAt(i);
						SshServerAuditorConnections conection = connections.get(key);
						if (conection == null) {
							continue;
						}
						TerminalSession session = conection.getSession();
						if (session != null) {
							Bitmap bitmap = session.getTerminalDisplay().getSmallScreenBitmapBuffer(false);
							if (bitmap != null) {
								// Passing true regenerates the buffer; sessions with no small
								// buffer are left untouched.
								session.getTerminalDisplay().getSmallScreenBitmapBuffer(true);
							}
						}
					}
				}
				// This task runs on the timer thread, so the adapter refresh is posted to the UI
				// thread; getActivity is null once the fragment is detached.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getBaseAdapter() != null) {
								getBaseAdapter().notifyDataSetChanged();
							}
						}
					});
				}
			}
		};
		// The first run is immediate, then each run follows the previous one by 5000 ms.
		mPreviewRefreshingTimer.schedule(mRefreshTimerTask, 0, 5000);
	}

	private void stopPreviewRefresh() {
		// Cancelling drops scheduled runs, but a run already in progress finishes.
		if (mPreviewRefreshingTimer != null) {
			mPreviewRefreshingTimer.cancel();
		}
		mRefreshTimerTask = null;
		mPreviewRefreshingTimer = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		stopPreviewRefresh();
		updatePreview(newConfig.orientation);
		startPreviewRefresh();
		super.onConfigurationChanged(newConfig);
	}

	private void updatePreview(int orientation) {
		if (mBinder == null || getActivity() == null) {
			return;
		}
		// Density is read again here because it can change with the configuration.
		mDensity = getResources().getDisplayMetrics().density;
		HashMap<URI, SparseArray<SshServerAuditorConnections>> allConnections = mBinder.getConnectionsMap();
		Set<URI> entrySet = allConnections.keySet();
		for (URI uri : entrySet) {
			SparseArray<SshServerAuditorConnections> connections = allConnections.get(uri);
			for (int i = 0; i < connections.size(); i++) {
				int key = connections.keyAt(i);
				SshServerAuditorConnections conection = connections.get(key);
				TerminalSession session = conection.getSession();
				if (session != null) {
					TerminalSettings settings = new TerminalSettings();
					// A channel font size of -1 falls back to the "fontSize" preference, default
					// "12"; at density 2.0 that gives 24 px.
					if (session.getSessionChannel().getFontSize() == -1) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						String fontSize = prefs.getString("fontSize", "12");
						settings.setFontSize((int) (Integer.valueOf(fontSize) * mDensity));
					} else {
						settings.setFontSize((int) (session.getSessionChannel().getFontSize() * mDensity));
					}
					// Cell size defaults to the font size and is replaced by the character height
					// or width only when those are non-zero.
					float resizeH = settings.getFontSize();
					float resizeW = settings.getFontSize();
					if (settings.getCharHeight() != 0) {
						resizeH = settings.getCharHeight();
					}
					if (settings.getCharWidth() != 0) {
						resizeW = settings.getCharWidth();
					}
					// Rows and columns are screen size over cell size, rounded: a 1080x1920 screen
					// with 24 px cells gives 45 columns and 80 rows.
					int col = Math.round(getResources().getDisplayMetrics().widthPixels / resizeW);
					int row = Math.round(getResources().getDisplayMetrics().heightPixels / resizeH);
					session.getTerminalDisplay();
					// The pixel size passed is one third of the screen, 360x640 in that example.
					session.resize(row, col, Math.round(getResources().getDisplayMetrics().widthPixels / 3.0F), Math.round(getResources().getDisplayMetrics().heightPixels / 3.0F));
					session.getTerminalDisplay().constructBitmap(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, false);
				}
			}
		}
	}

	// refresh
	@Override
	public void show(SshNavigationDrawerActivity.ViewMode mode) {
		super.show(mode);
		// Only grid mode shows previews, so list mode and any other mode stop refreshing.
		switch (mode) {
			case GRID_MODE:
				startPreviewRefresh();
				break;
			case LIST_MODE:
			default:
				stopPreviewRefresh();
				break;
		}
	}
}
