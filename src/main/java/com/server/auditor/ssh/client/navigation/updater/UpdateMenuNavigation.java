/*
 * Shows, hides and titles action-bar menu items for the current screen. Callers push a
 * StateFragmentNavigation into updateState. Screen states are stored in mOldState, while drawer
 * events switch between an empty drawer-open menu and the stored screen. Each call sets the
 * visibility of every menu item it handles, reattaches the search listeners and may collapse
 * search. It then asks the button controller to refresh and sets the bar title from sBarTitles.
 */
package com.server.auditor.ssh.client.navigation.updater;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.IOnButtonStateChanger;

import java.util.EnumMap;
import java.util.Map;

public class UpdateMenuNavigation implements IUpdateStateNavigation {
    private MenuItem.OnActionExpandListener mSearchOnCloseListener;
    private SearchView.OnQueryTextListener mSearchOnQueryListener;
    private Menu mMenu;
    private ActionBar mBar;
    /**
     * The last screen state, restored when the drawer closes. It stays null until a screen state
     * arrives, so an early close hides every screen-specific item.
     */
    private StateFragmentNavigation mOldState;
    private IOnButtonStateChanger mActionToAllController;
    /**
     * DrawerLayoutOpen, DrawerLayoutClose and SearchResult have no entry, so for them the bar
     * title is left unchanged.
     */
    private static final Map<StateFragmentNavigation, Integer> sBarTitles =
                                   new EnumMap<StateFragmentNavigation, Integer>(StateFragmentNavigation.class);
    static {
        sBarTitles.put(StateFragmentNavigation.Connections, R.string.connections_fragment);
        sBarTitles.put(StateFragmentNavigation.EditHost, R.string.edit_host_fragment);
        sBarTitles.put(StateFragmentNavigation.Hosts, R.string.hosts_fragment);
        sBarTitles.put(StateFragmentNavigation.KeyChoose, R.string.choose_key_fragment);
        sBarTitles.put(StateFragmentNavigation.KeyManager, R.string.key_manager);
        sBarTitles.put(StateFragmentNavigation.ChangeAndConnect, R.string.change_and_connect_fragment);
        sBarTitles.put(StateFragmentNavigation.QuickConnect, R.string.quick_connect_fragment);
        sBarTitles.put(StateFragmentNavigation.CreateNewHost, R.string.create_new_host);
        sBarTitles.put(StateFragmentNavigation.PFRules, R.string.pf_rules_fragment);
        sBarTitles.put(StateFragmentNavigation.CreateNewPFRule, R.string.create_new_rule);
        sBarTitles.put(StateFragmentNavigation.EditPFRule, R.string.edit_pf_rule);
        sBarTitles.put(StateFragmentNavigation.Support, R.string.support_and_feedback);
        sBarTitles.put(StateFragmentNavigation.Sftp, R.string.sftp_label);
    }

    public UpdateMenuNavigation(Menu menu, ActionBar bar, IOnButtonStateChanger actionToAllController,
                                MenuItem.OnActionExpandListener searchOnCloseListener,
                                SearchView.OnQueryTextListener searchOnQueryListener) {
        mMenu = menu;
        mBar = bar;
        mActionToAllController = actionToAllController;
        mSearchOnCloseListener = searchOnCloseListener;
        mSearchOnQueryListener = searchOnQueryListener;
    };

    @Override
    public void updateState(StateFragmentNavigation currentState) {
        // The menu is drawn for state, which can differ from the incoming event. For example,
        // Hosts, then DrawerLayoutOpen, then DrawerLayoutClose draws the Hosts menu, an empty
        // menu, then the Hosts menu again.
        StateFragmentNavigation state = currentState;
        if (currentState != StateFragmentNavigation.DrawerLayoutClose
                && currentState != StateFragmentNavigation.DrawerLayoutOpen) {
            mOldState = currentState;
        } else if (currentState == StateFragmentNavigation.DrawerLayoutOpen) {
            state = currentState;
        } else if (currentState == StateFragmentNavigation.DrawerLayoutClose) {
            state = mOldState;
        }

        // Every item is set on every call, so items from the previous screen are switched off. No
        // item matches DrawerLayoutOpen, so an open drawer hides them all.
        mMenu.findItem(R.id.import_key).setVisible(state == StateFragmentNavigation.KeyManager);
        mMenu.findItem(R.id.add_key).setVisible(state == StateFragmentNavigation.KeyManager);
        mMenu.findItem(R.id.key_gen).setVisible(state == StateFragmentNavigation.KeyManager);
        mMenu.findItem(R.id.clear_all_connections).setVisible(state == StateFragmentNavigation.Connections);
        mMenu.findItem(R.id.close_all_connections).setVisible(state == StateFragmentNavigation.Connections);
        mMenu.findItem(R.id.change_view).setVisible(state == StateFragmentNavigation.Connections
                || state == StateFragmentNavigation.Hosts || state == StateFragmentNavigation.KeyManager
                || state == StateFragmentNavigation.PFRules);
        mMenu.findItem(R.id.new_host).setVisible(state == StateFragmentNavigation.Hosts);
        mMenu.findItem(R.id.new_rule).setVisible(state == StateFragmentNavigation.PFRules);
        mMenu.findItem(R.id.preferencesForSftp).setVisible(state == StateFragmentNavigation.Sftp);
        mMenu.findItem(R.id.close_all_sftp).setVisible(state == StateFragmentNavigation.Sftp);

        MenuItem itemSearch = mMenu.findItem(R.id.search);
        itemSearch.setVisible(state == StateFragmentNavigation.Connections
                || state == StateFragmentNavigation.Hosts || state == StateFragmentNavigation.KeyManager );
        // Listeners are attached again on every call rather than once.
        itemSearch.setOnActionExpandListener(mSearchOnCloseListener);
        ((SearchView) itemSearch.getActionView()).setOnQueryTextListener(mSearchOnQueryListener);
        //Collapse an expanded search view when the drawer opens or closes
        if (mOldState != currentState && itemSearch.isActionViewExpanded()) {
            // mOldState differs from currentState only for drawer events, because a screen state
            // was just copied into mOldState. So opening or closing the drawer collapses an
            // expanded search, while switching screens does not.
            itemSearch.collapseActionView();
        }

        // Runs after the menu items are updated, so the controller acts once the menu matches the
        // new state.
        mActionToAllController.changeButtonVisibility();

        // The title is set only when a bar exists and the state has a mapped string. EnumMap
        // returns null for the drawer states and for a null remembered state.
        if (mBar != null) {
            Integer strId = sBarTitles.get(state);
            if (strId != null) {
                mBar.setTitle(strId);
            }
        }
    }
}
