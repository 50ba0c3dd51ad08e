/*
 * Hosts two SFTP file-system panes, each tied to a connection URI and session id, shown as
 * swipeable tabs when the layout has a pager or side by side when it has a second pane container.
 * A connection starts when a pane's host spinner changes or when stored URIs are replayed by
 * setCurrentConnection. Either way the code waits for SftpFactory's service, shows a progress
 * dialog and asks the factory for an SftpManager. Results come back through one
 * OnSftpConnectionListener per pane, built by the inner helper, which installs the manager on
 * success or rolls the spinner back on failure. The pairs mUri1/id1 and mUri2/id2 are shared state
 * that lifecycle callbacks and public setters read and write, and onCreate must fill mFragmentList
 * before the views are built.
 */
package com.server.auditor.ssh.client.fragments.sftp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.astuetz.PagerSlidingTabStrip;
import com.valmenex.terminal.sftp.SortType;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.ScreenSlidePagerAdapter;
import com.server.auditor.ssh.client.interfaces.IFragmentStateHolder;
import com.server.auditor.ssh.client.models.SftpSessionItem;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.viewholders.HostViewHolder;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;
import com.server.auditor.ssh.client.sftp.OnSftpConnectionListener;
import com.server.auditor.ssh.client.sftp.OnSftpFactoryListener;
import com.server.auditor.ssh.client.sftp.SftpFactory;
import com.server.auditor.ssh.client.sftp.SftpManager;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;
import com.server.auditor.ssh.client.utils.SshUtils;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IFragmentStateHolder so navigation code can ask which menu state to show, always Sftp
 * here.
 */
public class SftpFragment extends SherlockFragment implements IFragmentStateHolder {
    private static final String TAG = "SftpFragment";

    private ViewPager mPager;
    private PagerSlidingTabStrip mSftpViewPagerTabs;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private LinearLayout mRootView;

    /**
     * Both panes exist from construction, so every callback decides which pane it serves by
     * comparing with these two fields through equals.
     */
    private SftpFileSystemFragment mFirstFileSystemFragment = new SftpFileSystemFragment();
    private SftpFileSystemFragment mSecondFileSystemFragment = new SftpFileSystemFragment();

    /**
     * Pane order is first then second; the same list is given to the pager adapter and the action
     * manager, so this order is also the tab order.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>(2);

    private ScrollableViewPager mParentFragmentViewPager;

    private SftpActionManager mSftpActionManager;

    private SftpFileSystemFragmentHelper mSftpFileSystemManager = new SftpFileSystemFragmentHelper();
    private SftpDialogHelper mDialogHelper = new SftpDialogHelper();

    private SftpFactory mSftpFactory;

    /**
     * A null URI means that pane has nothing to reconnect, and setCurrentConnection skips it.
     */
    private URI mUri1, mUri2;
    private Long id1 = SftpFactory.DEFAULT_ID, id2 = SftpFactory.DEFAULT_ID;

    private OnSftpConnectionListener mFirstSfpConnectionListener;
    private OnSftpConnectionListener mSecondSfpConnectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // The listeners are built here, before onStart, because setCurrentConnection only connects
        // a pane whose listener is non-null.
        mFirstSfpConnectionListener = mSftpFileSystemManager.createOnConnectionListener(mFirstFileSystemFragment);
        mSecondSfpConnectionListener = mSftpFileSystemManager.createOnConnectionListener(mSecondFileSystemFragment);

        // One action manager is shared by both panes and learns about both through the fragment
        // list, so it can act across them.
        mSftpActionManager = new SftpActionManager(this);
        mFirstFileSystemFragment.setSftpTransferManager(mSftpActionManager);
        mSecondFileSystemFragment.setSftpTransferManager(mSftpActionManager);

        mFragmentList.add(mFirstFileSystemFragment);
        mFragmentList.add(mSecondFileSystemFragment);

        mSftpActionManager.setSftpFileSystemFragments(mFragmentList);
        super.onCreate(savedInstanceState);
    }

    /**
     * On the positive button, reads "show_hidden_settings" (true when unset) and moves each pane's
     * sort type to the show or hide variant while keeping its order key.
     */
    public void showPrefsDialog() {
        mDialogHelper.showPrefsDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    for (final Fragment fragment : mFragmentList) {
                        // Fallback used when the current sort type matches none of the four
                        // handled cases.
                        SortType sortType = SortType.Abc_show;
                        if (sPrefs.getBoolean("show_hidden_settings", true)) {
                            switch (((SftpFileSystemFragment) fragment).getSortType()) {
                                // Example: with the setting true, Size_hide becomes Size_show,
                                // while Abc_show stays as it is.
                                case Abc_hide:
                                    sortType = SortType.Abc_show;
                                    break;
                                case Size_hide:
                                    sortType = SortType.Size_show;
                                    break;
                                case Abc_show:
                                case Size_show:
                                    sortType = ((SftpFileSystemFragment) fragment).getSortType();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (((SftpFileSystemFragment) fragment).getSortType()) {
                                case Abc_show:
                                    // Example: with the setting false, Abc_show becomes Abc_hide.
                                    sortType = SortType.Abc_hide;
                                    break;
                                case Size_show:
                                    sortType = SortType.Size_hide;
                                    break;
                                case Abc_hide:
                                case Size_hide:
                                    sortType = ((SftpFileSystemFragment) fragment).getSortType();
                                    break;
                                default:
                                    break;
                            }
                        }
                        ((SftpFileSystemFragment) fragment).setSortType(sortType);

                        // One analytics event is sent per pane, carrying the sort type it ended
                        // with.
                        EasyTracker.getTracker().sendEvent(TAG, "showPrefsDialog", "Sort type = " + sortType, 0L);
                    }
                }
            }
        });
    }

    /**
     * Tracks spinner positions for rollback: the Temp field holds the position whose connection is
     * pending, and the Spinner field holds the last position that connected.
     */
    private class SftpFileSystemFragmentHelper {
        private int mFirstTempPosition;
        private int mSecondTempPosition;

        private int mFirstSpinnerPosition = 0;
        private int mSecondSpinnerPosition = 0;

        private OnSftpConnectionListener createOnConnectionListener(final SftpFileSystemFragment fragment) {
            return new OnSftpConnectionListener() {
                @Override
                public void onSessionConnectionFailed(final String errorMessage) {
                    // The failure callback may arrive off the main thread, so UI work is posted
                    // with runOnUiThread, and it is dropped entirely once the fragment is
                    // detached.
                    Log.e(TAG, "Error - " + errorMessage);
                   if (getActivity() != null) {
                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               fragment.cancelProgressDialog();
                               if (fragment.equals(mFirstFileSystemFragment)) {
                                   // Puts the spinner back on the last host that connected, so the
                                   // selection never shows a host that failed.
                                   fragment.setSelection(mFirstSpinnerPosition);
                               } else {
                                   fragment.setSelection(mSecondSpinnerPosition);
                               }
                               Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                           }
                       });
                   }
                }

                @Override
                public void onSessionConnected(final SftpManager sftpManager) {
                    if (fragment.equals(mFirstFileSystemFragment)) {
                        // Only a successful connection promotes the pending position, making it
                        // the new rollback target.
                        mFirstSpinnerPosition = mFirstTempPosition;
                    } else {
                        mSecondSpinnerPosition = mSecondTempPosition;
                    }
                    fragment.setSftpManager(sftpManager);
                }
            };
        }

        private void setSelectListener(final SftpFileSystemFragment fragment) {
            fragment.setSelectListener(new IcsAdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final IcsAdapterView<?> parent, final View view, int position, long id) {

                    // The spinner's tag remembers the last handled position; selecting the same
                    // position again does nothing, and the tag is updated before connecting so
                    // repeat events are ignored.
                    if (!parent.getTag().equals(position)) {
                        parent.setTag(position);

                        if (fragment.equals(mFirstFileSystemFragment)) {
                            mFirstTempPosition = position;
                        } else {
                            mSecondTempPosition = position;
                        }

                        // Each spinner row view carries a HostViewHolder whose connection field
                        // gives the chosen host.
                        final SshConnection connection = ((HostViewHolder) view.getTag()).connection;

                        // Reuse the terminal's session id when the selected host is the one open in the terminal
                        if (getActivity() instanceof SshTerminalActivity) {
                            SshTerminalActivity terminalActivity = (SshTerminalActivity) getActivity();
                            if (connection.getUri().equals(terminalActivity.getCurrentUri())) {
                                // Replaces the row id passed to onItemSelected with the terminal's
                                // session id; this value is later handed to the factory as the
                                // session id.
                                id = terminalActivity.getCurrentId();
                            }
                        }

                        boolean isLocal = connection.getUri().equals(SftpFactory.LOCAL_URI);

                        EasyTracker.getTracker().sendEvent(TAG, "onItemSelected", "is local = " + isLocal, (long) position);

                        // Passes true, so the back button may cancel this connect, unlike
                        // reconnects from setCurrentConnection.
                        showCancelableProgressDialog(fragment, connection.getUri(), true);

                        // Copied into a final local so the anonymous factory listener can read it.
                        final long currentId = id;
                        mSftpFactory.checkServiceAvailable(new OnSftpFactoryListener() {
                            @Override
                            public void onServiceAvailabele() {
                                if (fragment.equals(mFirstFileSystemFragment)) {
                                    // The URI is stored per pane so a later setCurrentConnection
                                    // or view rebuild can reconnect the same host.
                                    mUri1 = connection.getUri();
                                    mSftpFactory.getSftpManager(connection.getUri(), currentId, mFirstSfpConnectionListener);
                                } else {
                                    mUri2 = connection.getUri();
                                    mSftpFactory.getSftpManager(connection.getUri(), currentId, mSecondSfpConnectionListener);
                                }
                                // Any exception while reading both panes' session URIs is caught
                                // and printed, so only this analytics event is lost and the
                                // connect request above still stands.
                                try {
                                    boolean isLocal1 = mFirstFileSystemFragment.getSftpManager().getSftpSessionUri().equals(SftpFactory.LOCAL_URI);
                                    boolean isLocal2 = mSecondFileSystemFragment.getSftpManager().getSftpSessionUri().equals(SftpFactory.LOCAL_URI);
                                    EasyTracker.getTracker().sendEvent(TAG, "onItemSelected, onServiceAvailabele",
                                            "first uri is local = " + isLocal1 + " second uri is local = " + isLocal2, 0L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onNothingSelected(IcsAdapterView<?> adapterView) {
                }
            });
        }

        /**
         * Shows the pane's progress dialog and clears its listing; cancelling asks SshService to
         * close that URI's session and then reports failure through the pane's own listener.
         */
        private void showCancelableProgressDialog(final SftpFileSystemFragment fragment, final URI uri, boolean cancelableOnBackpress) {
            fragment.showProgerssDialog(uri, new SftpCustomProgressDialogFragment.OnCancelConnectingListener() {
                @Override
                public void onCancel() {
                    EasyTracker.getTracker().sendEvent(TAG, "showCancelableProgressDialog", "onCancel", 0L);
                    Log.v(TAG, "cancel progress dialog");

                    final Intent intentCancel = new Intent(getActivity(), SshService.class);
                    // The action string and the URI in the extras tell SshService which SFTP
                    // session to close.
                    intentCancel.setAction("com.valmenex.gloria.CLOSE_SFTP_SESSION");
                    intentCancel.putExtras(SshUtils.insertUri(uri, new Bundle()));
                    getActivity().startService(intentCancel);
                    if (fragment.equals(mFirstFileSystemFragment)) {
                        // Reuses the failure path so cancelling also dismisses the dialog, rolls
                        // the spinner back and shows the cancel toast.
                        mFirstSfpConnectionListener.onSessionConnectionFailed(getString(R.string.toast_auth_canceled));
                    } else {
                        mSecondSfpConnectionListener.onSessionConnectionFailed(getString(R.string.toast_auth_canceled));
                    }
                }
            }, cancelableOnBackpress);

            // Empties the pane's file list so old entries are not shown while the new session
            // connects.
            fragment.setList(new ArrayList<>());
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        // Spinner listeners are set on each start, then the stored URIs are reconnected.
        mSftpFileSystemManager.setSelectListener(mFirstFileSystemFragment);
        mSftpFileSystemManager.setSelectListener(mSecondFileSystemFragment);
        setCurrentConnection();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (mSftpFactory != null) {
            // Releases the factory only if one was ever created; it stays null when
            // setCurrentConnection ran while detached.
            mSftpFactory.release(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView");

        mRootView = (LinearLayout) inflater.inflate(R.layout.sftp_fragment, container, false);

        mPager = (ViewPager) mRootView.findViewById(R.id.sftp_pager);
        // Only a layout with sftp_pager shows the panes as tabs, laid out by a child-fragment
        // adapter over mFragmentList.
        if (mPager != null) {
            mSftpViewPagerTabs = (PagerSlidingTabStrip) mRootView.findViewById(R.id.sftp_view_pager_tabs);
            mSftpViewPagerTabs.setShouldExpand(true);

            mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            mPagerAdapter.setFragmentList(mFragmentList);

            // Bind the title indicator to the adapter
            mPager.setAdapter(mPagerAdapter);
            mSftpViewPagerTabs.setViewPager(mPager);
        }

        View secondFileSystemView = mRootView.findViewById(R.id.second_filesystem_fragment);
        // A second pane container means a side-by-side layout: its orientation follows the device,
        // and both panes are placed by one child transaction.
        if (secondFileSystemView != null) {
            setRootOrientation(getResources().getConfiguration().orientation);
            setBothFragments();
        }

        // On view rebuild with a stored first URI, both stored connections are requested again.
        if (mUri1 != null) {
            setCurrentConnection();
        }
        return mRootView;
    }

    @Override
    public StateFragmentNavigation getNavigationMenuState() {
        return StateFragmentNavigation.Sftp;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Only tablets re-orient the root layout; on phones the orientation set in onCreateView
        // stays.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRootOrientation(config.orientation);
        }
        super.onConfigurationChanged(config);
    }

    /**
     * The first call creates the factory and gives it the listener; later calls ask the existing
     * factory to check availability with a fresh listener. When detached before any factory
     * exists, nothing happens.
     */
    private void setCurrentConnection() {
        OnSftpFactoryListener listener = new OnSftpFactoryListener() {
            @Override
            public void onServiceAvailabele() {
                if (mUri1 != null && mFirstSfpConnectionListener != null) {
                    // Passes false, so back does not cancel this reconnect; the dialog's cancel
                    // action still can.
                    mSftpFileSystemManager.showCancelableProgressDialog(mFirstFileSystemFragment, mUri1, false);
                    mSftpFactory.getSftpManager(mUri1, id1, mFirstSfpConnectionListener);
                }

                if (mUri2 != null && mSecondSfpConnectionListener != null) {
                    mSftpFileSystemManager.showCancelableProgressDialog(mSecondFileSystemFragment, mUri2, false);
                    mSftpFactory.getSftpManager(mUri2, id2, mSecondSfpConnectionListener);
                }
            }
        };

        if (mSftpFactory == null) {
            if (getActivity() != null) {
                mSftpFactory = new SftpFactory(getActivity(), listener);
            }
        } else {
            mSftpFactory.checkServiceAvailable(listener);
        }
    }

    private void setCurrentConnection(URI uri1, Long id1, URI uri2, Long id2) {
        // Skips the reconnect when both URIs match the stored ones, so a change in ids alone does
        // not reconnect.
        if (uri1.equals(mUri1) && uri2.equals(mUri2)) {
            Log.w(TAG, "! setCurrentConnection has the same Uri as was !");
        } else {
            mUri1 = uri1;
            mUri2 = uri2;

            this.id1 = id1;
            this.id2 = id2;

            setCurrentConnection();
        }
    }

    /**
     * A fragment that is neither pane changes no state but still triggers a reconnect of both
     * stored URIs.
     */
    public void resetFragment(SftpFileSystemFragment fragment, URI uri, long id) {
        if (fragment.equals(mFirstFileSystemFragment)) {
            mUri1 = uri;
            id1 = id;
        } else if (fragment.equals(mSecondFileSystemFragment)) {
            mUri2 = uri;
            id2 = id;
        }

        setCurrentConnection();
    }

    public void setCurrentConnection(URI uri, Long id) {
        Log.v(TAG, "setCurrentConnection");
        // The second pane is always set to the local URI with id 0.
        setCurrentConnection(uri, id, SftpFactory.LOCAL_URI, 0L);
    }

    public void setHidenFragmentViewPager(ScrollableViewPager pager) {
        // Keeps the enclosing pager given by the host so panes can reach it through
        // getParentFragmentViewPager.
        mParentFragmentViewPager = pager;
    }

    public ScrollableViewPager getParentFragmentViewPager() {
        return mParentFragmentViewPager;
    }

    public void refreshFragments() {
       // Asks each pane's current SftpManager to list its directory again.
       for(final Fragment fragment : mFragmentList) {
            ((SftpFileSystemFragment)fragment).getSftpManager().ls();
       }
    }

    private void setBothFragments() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace puts each pane in its container even if another fragment was there, and commit
        // applies the change asynchronously.
        ft.replace(R.id.first_filesystem_fragment, mFirstFileSystemFragment);
        ft.replace(R.id.second_filesystem_fragment, mSecondFileSystemFragment);
        ft.commit();
    }

    private void setRootOrientation(int extra) {
        if (mRootView == null) {
            Log.e(TAG, "setRootOrientation, mRootView == null!");
            return;
        }

        // Portrait stacks the panes vertically and landscape places them in a row; any other value
        // leaves the orientation unchanged.
        switch (extra) {
            case Configuration.ORIENTATION_PORTRAIT:
                mRootView.setOrientation(LinearLayout.VERTICAL);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mRootView.setOrientation(LinearLayout.HORIZONTAL);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to the action manager before the base class sees them.
        mSftpActionManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * URIs come from what each pane currently shows, not from mUri1 and mUri2, while the ids come
     * from id1 and id2.
     */
    public List<SftpSessionItem> getCurrentConnections() {
        final List<SftpSessionItem> list = new ArrayList<SftpSessionItem>();
        list.add(new SftpSessionItem(mFirstFileSystemFragment.getCurrentUrl(), id1));
        list.add(new SftpSessionItem(mSecondFileSystemFragment.getCurrentUrl(), id2));
        return list;
    }

    /**
     * Only stores URIs and ids without connecting; onStart or onCreateView connects later. While
     * mUri1 is null the item fills it, and every later item overwrites mUri2, so with mUri1 unset
     * the list [A, null] gives mUri1 = A and mUri2 = LOCAL_URI.
     */
    public void setCurrentConnection(List<SftpSessionItem> sessionItems) {
        for(final SftpSessionItem item : sessionItems) {
            if (mUri1 == null) {
                if (item.getUri() == null) {
                    // A null URI means local, and the id is left as it was.
                    mUri1 = SftpFactory.LOCAL_URI;
                } else {
                    mUri1 = item.getUri();
                    id1 = item.getId();
                }
            } else {
                if (item.getUri() == null) {
                    mUri2 = SftpFactory.LOCAL_URI;
                } else {
                    mUri2 = item.getUri();
                    id2 = item.getId();
                }
            }
        }
    }
}
