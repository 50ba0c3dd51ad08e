/*
 * Renders host connection items as list or grid rows and gives each row a quick-action menu.
 * getView binds a ConnectionViewItem to a recycled or newly inflated row. updateConnectionStatus
 * then compares the item's URI with the shared mCurrentConnections vector to show an active or
 * inactive look. A per-row MoreButtonClickListenerImpl builds its menu from the same vector, so
 * terminal entries appear only for URIs with open sessions. The chosen action id is sent either to
 * the IOnChangeItemState callbacks or to CurrentSshConnectionsManager.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.interfaces.IOnButtonStateChanger;
import com.server.auditor.ssh.client.interfaces.IOnChangeItemState;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ConnectionViewItem;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.viewholders.HostViewHolder;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.londatiga.android.ActionItem;

public class HostsBaseAdapter extends BaseModeAdapter {

    /**
     * Offset added to each open terminal's id to form its quick-action id, and subtracted again in
     * onItemClick's default case; for example, terminal id 7 becomes action 107 and then 7 again.
     */
    private int sDislocationMagicKey = 100;
    /**
     * Open sessions, held as the caller's own vector; this adapter only reads it and matches its
     * entries to rows by URI equality.
     */
    protected final Vector<SshCurrentUri> mCurrentConnections;
    private Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Owned by the adapter: setItems copies elements into it, so later changes to the caller's
     * list do not reach it.
     */
    private List<ConnectionViewItem> mItems;
    protected IOnChangeItemState mOnChangeStateConnections;
    protected CurrentSshConnectionsManager mCurrentConnectionsManager;

    public HostsBaseAdapter(Context context, Vector<SshCurrentUri> currentConnections, IOnChangeItemState imageIcon,
                            IOnButtonStateChanger onClearAllConnectionChanger, CurrentSshConnectionsManager currentSshConnectionsManager) {
        super(context, onClearAllConnectionChanger);
        mItems = new ArrayList<>();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCurrentConnections = currentConnections;
        mOnChangeStateConnections = imageIcon;
        mCurrentConnectionsManager = currentSshConnectionsManager;
    }

    /**
     * Looks up the stored authentication for the connection's URI through the callback, pairs it
     * with the connection and passes both to onEdit under the given id.
     */
    protected void editUri(int id, SshConnection uri) {
        Authentication authentication = mOnChangeStateConnections.onGetAuthentication(uri.getUri());
        SshConnectionWithAuthentication connectionWithAuthentication = new SshConnectionWithAuthentication(uri, authentication);
        mOnChangeStateConnections.onEdit(id, connectionWithAuthentication);
    }

    /**
     * Replaces the contents rather than the list object, keeping mItems owned by the adapter; an
     * empty list gives zero rows.
     */
    public void setItems(List<ConnectionViewItem> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    /**
     * Row views are recycled, so the icon, footer and typeface are first reset to the inactive
     * look and only overwritten when an open session has an equal URI. The footer then counts that
     * session's terminal ids (two ids give "Active: 2"), and the loop stops at the first match.
     */
    protected void updateConnectionStatus(HostViewHolder viewHolder) {
        URI uri = viewHolder.connection.getUri();
        viewHolder.icon.setImageResource(viewHolder.iconId.getInactiveId());
        viewHolder.footer.setText("No active");
        viewHolder.header.setTypeface(null, Typeface.NORMAL);
        for (SshCurrentUri temp : mCurrentConnections) {
            if (temp.getUri().equals(uri)) {
                viewHolder.icon.setImageResource(viewHolder.iconId.getActiveId());
                viewHolder.footer.setText(String.format("Active: %s", temp.getIds().length));
                viewHolder.header.setTypeface(null, Typeface.BOLD);
                viewHolder.active = true;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view without a tag has no HostViewHolder, so a new one is inflated through createView,
        // which attaches the holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createView(mInflater, parent);
        }

        ConnectionViewItem item = mItems.get(position);
        HostViewHolder viewHolder = (HostViewHolder) convertView.getTag();
        viewHolder.id = item.getId();
        // A non-empty alias takes priority; otherwise the item's own header text is shown.
        if (!TextUtils.isEmpty(item.getAlias())) {
            viewHolder.header.setText(item.getAlias());
        } else {
            viewHolder.header.setText(item.getHeaderText());
        }
        viewHolder.isInHosts = item.isInHost();
        // The OS icon pair must be set before updateConnectionStatus, which picks its active or
        // inactive id.
        viewHolder.iconId = HostIconFactory.getIcon(item.getOS());
        viewHolder.connection = item;
        updateConnectionStatus(viewHolder);
        // When quick actions are off, the listener is cleared and a disabled icon is shown, so a
        // recycled row does not keep a listener from an earlier item.
        if (isQuickActionEnabled) {
            viewHolder.moreButton.setOnClickListener(new MoreButtonClickListenerImpl(viewHolder.id, viewHolder));
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more);
        } else {
            viewHolder.moreButton.setOnClickListener(null);
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more_disabled);
        }
        convertView.setTag(viewHolder);

        return convertView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View view;
        // LIST_MODE and any other mode share the list layout, and GRID_MODE uses the grid layout;
        // each layout needs the four view ids looked up below.
        switch (mViewMode) {
            case LIST_MODE: {
                view = inflater.inflate(R.layout.sa_host_item, parent, false);
                break;
            }
            case GRID_MODE: {
                view = inflater.inflate(R.layout.sa_pf_rule_grid_item, parent, false);
                break;
            }
            default: {
                view = inflater.inflate(R.layout.sa_host_item, parent, false);
                break;
            }
        }

        HostViewHolder viewHolder = new HostViewHolder();
        viewHolder.header = (TextView) view.findViewById(R.id.header_text);
        viewHolder.footer = (TextView) view.findViewById(R.id.footer_text);
        viewHolder.icon = (ImageView) view.findViewById(R.id.icon_image);
        viewHolder.moreButton = (ImageView) view.findViewById(R.id.button_more);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Quick-action menu for one host row; mViewHolder and mId are inherited and hold the row and
     * id given when the row was bound.
     */
    protected class MoreButtonClickListenerImpl extends BaseModeAdapter.MoreButtonClickListenerImpl<HostViewHolder> {

        public MoreButtonClickListenerImpl(long id, HostViewHolder viewHolder) {
            super(id, viewHolder);
        }

        @Override
        public List<ActionItem> getQuickActionItemsList() {

            List<ActionItem> actionItems = new ArrayList<>();
            Resources res = mContext.getResources();

            ActionItem actionDiscard = new ActionItem(SshConstants.Connections.ID_DISCARD_QUICK_ITEM, res.getString(R.string.discard_connection),
                    res.getDrawable(R.drawable.content_discard));
            ActionItem actionEdit = new ActionItem(SshConstants.Connections.ID_EDIT_QUICK_ITEM, res.getString(R.string.edit),
                    res.getDrawable(R.drawable.content_edit));
            ActionItem changeAndConnect = new ActionItem(SshConstants.Connections.ID_CHANGE_AND_CONNECT_ITEM, res.getString(R.string.replicate),
                    res.getDrawable(R.drawable.ic_action_new));
            ActionItem actionClone = new ActionItem(SshConstants.Connections.ID_CONNECT_QUICK_ITEM, res.getString(R.string.clone_connection),
                    res.getDrawable(R.drawable.quick_action_connect_icon));

            // Each session whose URI equals this row's URI adds one terminal entry per open id,
            // followed by a close entry; when no session matches, only the fixed entries are
            // added.
            URI uri = mViewHolder.connection.getUri();
            for (SshCurrentUri temp : mCurrentConnections) {
                if (temp.getUri().equals(uri)) {
                    int number = 1;
                    // Terminal action ids are shifted by sDislocationMagicKey to keep them apart from fixed actions
                    for (long id : temp.getIds()) {
                        ActionItem actionOpenTerminal = new ActionItem((int) (id + sDislocationMagicKey),
                                String.format("Terminal: %d", number++), res.getDrawable(R.drawable.quick_action_terminal_icon));
                        actionItems.add(actionOpenTerminal);
                    }

                    String titleClose;
                    // number starts at 1 and is incremented once per terminal, so a value above 2
                    // means at least two terminals, and the close entry is labelled to close all
                    // of them.
                    if (number > 2) {
                        titleClose = res.getString(R.string.close_all_connection);
                    } else {
                        titleClose = res.getString(R.string.close_connection);
                    }

                    ActionItem actionCloseConnection = new ActionItem(SshConstants.Connections.ID_CLOSE_QUICK_ITEM, titleClose,
                            res.getDrawable(R.drawable.navigation_cancel));
                    actionItems.add(actionCloseConnection);
                }
            }

            // Clone is inserted before the last entry, which puts it ahead of the close entry when
            // sessions exist, or at index 0 on an empty list. With terminals 5 and 7 the order is
            // Terminal: 1 (105), Terminal: 2 (107), clone, close, edit, discard,
            // change-and-connect.
            actionItems.add(actionItems.size() == 0 ? 0 : actionItems.size() - 1, actionClone);
            actionItems.add(actionEdit);
            actionItems.add(actionDiscard);
            actionItems.add(changeAndConnect);

            return actionItems;
        }

        @Override
        public void onItemClick(int pos, HostViewHolder viewHolder) {
            // pos is the action id of the chosen entry, not its place in the list.
            switch (pos) {
                case SshConstants.Connections.ID_CLOSE_QUICK_ITEM: {
                    closeConnection();
                    break;
                }
                case SshConstants.Connections.ID_DISCARD_QUICK_ITEM: {
                    mOnChangeStateConnections.onDelete(mId);
                    break;
                }
                case SshConstants.Connections.ID_EDIT_QUICK_ITEM: {
                    mOnChangeStateConnections.onEdit(mId, new SshConnection(viewHolder));
                    break;
                }
                case SshConstants.Connections.ID_CONNECT_QUICK_ITEM: {
                    mOnChangeStateConnections.onClone(viewHolder);
                    break;
                }
                case SshConstants.Connections.ID_CHANGE_AND_CONNECT_ITEM: {
                    mOnChangeStateConnections.onChangeAndConnect(viewHolder);
                    break;
                }
                // Any id that is not a fixed action is a terminal entry; removing the offset gives
                // back the terminal id (107 becomes 7), which is passed to connectToCurrent
                // together with this row's connection.
                default: {
                    mCurrentConnectionsManager.connectToCurrent(pos - sDislocationMagicKey, viewHolder.connection, null);
                    break;
                }
            }
        }

        protected void closeConnection() {
            // Hands this row's URI to the manager, which closes the session by URI.
            mCurrentConnectionsManager.closeConnection(mViewHolder.connection.getUri());
        }
    }
}
