/*
 * Backs a sticky-header list or grid of recent SSH connections and splits the rows into active and
 * inactive groups. getView inflates or reuses a row and binds the stored item through CursorUtils.
 * updateConnectionStatus then matches the row id against the shared vector of current connections
 * to choose the icon, typeface and footer. In grid mode the icon is a small screen bitmap taken
 * from the terminal session reached through the service binder, which setBinder can swap after
 * construction. The header methods use the same id matching to label each position. Each row's
 * more button opens a quick-action menu whose choices go to the IOnChangeItemState callback or to
 * the connections manager.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.IOnButtonStateChanger;
import com.server.auditor.ssh.client.interfaces.IOnChangeItemState;
import com.server.auditor.ssh.client.models.ConnectionViewItem;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.CursorUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.londatiga.android.ActionItem;

public class ConnectionsBaseAdapter extends BaseModeAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * The adapter's own list, filled and refilled by setItems, so the caller's list is not held.
     */
    private List<ConnectionViewItem> mItems;
    private final Context mContext;
    /**
     * The caller's vector is held as is, so connections added to or removed from it take effect on
     * the next bind.
     */
    private final Vector<SshCurrentUri> mCurrentConnections;
    private final IOnChangeItemState mOnChangeStateConnections;
    private final LayoutInflater mInflater;
    /**
     * Service binder used only in grid mode to fetch sessions; it may be null until setBinder is
     * called.
     */
    private SshService.SshServiceBinder mSessionArray;
    protected final CurrentSshConnectionsManager mCurrentConnectionsManager;

    public ConnectionsBaseAdapter(Context context, List<ConnectionViewItem> aList,
        Vector<SshCurrentUri> aCurrentConnectionsList, IOnChangeItemState mOnChangeState,
        IOnButtonStateChanger aOnClearAllConnectionChanger,
        CurrentSshConnectionsManager aCurrentConnectionsManager, SshService.SshServiceBinder pBinder) {
        super(context, aOnClearAllConnectionChanger);
        mItems = new ArrayList<>();
        // Both lists are checked before anything is stored; mItems is created first so setItems
        // has a list to fill.
        if (aList == null || aCurrentConnectionsList == null) {
            throw new IllegalArgumentException("Connection list or current connection lists are null");
        }
        mContext = context;
        setItems(aList);
        mCurrentConnections = aCurrentConnectionsList;
        mOnChangeStateConnections = mOnChangeState;
        mInflater = LayoutInflater.from(mContext);
        mCurrentConnectionsManager = aCurrentConnectionsManager;
        mSessionArray = pBinder;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ConnectionViewItem getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(final int position, View pConvertView, final ViewGroup parent) {
        View convertView = pConvertView;
        // A view with no tag was not built by createView, so it cannot supply a holder and a fresh
        // one is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createView(mInflater, parent);
        }

        final ConnectionViewItem item = mItems.get(position);

        final ConnectionViewHolder viewHolder = CursorUtils.bindTagToView(convertView, item.getUri(),
            item.getAlias(), item.getColorScheme(), item.getFontSize(), item.getCharset());

        viewHolder.id = item.getId();
        viewHolder.isInHosts = item.isInHost();

        // The recent count is written first and updateConnectionStatus overwrites it for live
        // rows. For example, a count of 4 shows "Recent: 4" unless the row's id is in a current
        // connection, in which case it shows "Active Connection".
        viewHolder.footer.setText(String.format(
                "Recent: %d", item.getCount()));

        updateConnectionStatus(viewHolder);
        convertView.setVisibility(View.VISIBLE);
        try {
            // Element 0 is the date, shown with dashes turned into dots, and element 1 is the
            // time.
            String[] datetime = CommonUtils.convertSQLiteDatetimeToViewDatetime(item.getDatetime());
            viewHolder.date.setText(datetime[0].replace("-", "."));
            viewHolder.time.setText(datetime[1]);
        } catch (ParseException e) {
            // A row whose datetime cannot be parsed is hidden, not shown with blank fields. A
            // reused view is made visible again above before each bind.
            convertView.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // When quick actions are off, the listener is cleared so that a reused view does not keep
        // the listener of an earlier row.
        if (isQuickActionEnabled) {
            viewHolder.moreButton.setOnClickListener(
                    new MoreButtonClickListenerImpl(viewHolder.id, viewHolder, item));
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more);
        } else {
            viewHolder.moreButton.setOnClickListener(null);
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more_disabled);
        }
        // The holder returned by bindTagToView becomes the view's tag, so the next reuse of this
        // view binds onto the same holder.
        convertView.setTag(viewHolder);

        return convertView;
    }

    @Override
    protected View createView(LayoutInflater pLayoutInflater, ViewGroup pParent) {
        View view;
        // The view mode picks the layout, and any mode other than GRID_MODE gets the list layout.
        switch (mViewMode) {
            case LIST_MODE : view = pLayoutInflater.inflate(R.layout.ssh_connection_item, null);
                break;
            case GRID_MODE : view = pLayoutInflater.inflate(R.layout.ssh_connection_grid_item, null);
                break;
            default: view = pLayoutInflater.inflate(R.layout.ssh_connection_item, null);
                break;
        }

        ConnectionViewHolder viewHolder = new ConnectionViewHolder();
        viewHolder.header = (TextView) view.findViewById(R.id.header_text);
        viewHolder.footer = (TextView) view.findViewById(R.id.footer_text);
        viewHolder.icon = (ImageView) view.findViewById(R.id.icon_image);
        viewHolder.date = (TextView) view.findViewById(R.id.text_date);
        viewHolder.time = (TextView) view.findViewById(R.id.text_time);
        viewHolder.moreButton = (ImageView) view.findViewById(R.id.button_more);
        // The tag marks the view as built here, which getView checks before reusing it.
        view.setTag(viewHolder);

        return view;
    }

    /**
     * The entries are copied into the existing list, so later adds or removes on the passed list
     * do not reach the adapter; null is rejected.
     */
    public void setItems(List<ConnectionViewItem> items) {
        if (items != null) {
            mItems.clear();
            mItems.addAll(items);
        } else
            throw new IllegalArgumentException("Items is null");
    }

    /**
     * Scans each current connection's ids for the row's id and stops at the first connection that
     * marks the row active. The matched image then decides between the hidden and shown icon
     * branches below.
     */
    protected void updateConnectionStatus(ConnectionViewHolder viewHolder) {
        Bitmap image = null;
        // Holders are reused across rows, so the flag is reset before the scan.
        viewHolder.active = false;
        for (SshCurrentUri connection : mCurrentConnections) {
            for (long id : connection.getIds()) {
                if (viewHolder.id == id) {
                    switch(mViewMode) {
                        case GRID_MODE:
                            // In grid mode with no binder a match does not set active, so the
                            // outer loop goes on to the next connection.
                            if (mSessionArray != null) {
                                try {
                                    TerminalSession session = mSessionArray.getSession(connection.getUri(), id);
                                    image = session.getTerminalDisplay().getSmallScreenBitmapBuffer(false);

                                    if (null == image) {
                                        viewHolder.icon.setVisibility(View.INVISIBLE);
                                    } else {
                                        viewHolder.icon.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                viewHolder.active = true;
                            }
                            break;
                        default:
                            image =  BitmapFactory.decodeResource(mContext.getResources(), R.drawable.green);
                            viewHolder.active = true;
                    }

                    // Leaves the id loop after the first match; the outer loop ends only if the
                    // row was marked active.
                    break;
                }
            }
            if (viewHolder.active) {
                break;
            }
        }

        // Without an image, list mode hides the icon itself while grid mode hides the icon's
        // parent container.
        if (null == image) {
            if (mViewMode.equals(SshNavigationDrawerActivity.ViewMode.LIST_MODE)) {
                viewHolder.icon.setVisibility(View.GONE);
            } else {
                ((View)viewHolder.icon.getParent()).setVisibility(View.GONE);
            }

            viewHolder.header.setTypeface(null, Typeface.NORMAL);

        } else {
            // Active rows get a bold header in list mode; grid mode keeps the normal typeface and
            // shows the icon's container instead.
            if (mViewMode.equals(SshNavigationDrawerActivity.ViewMode.LIST_MODE)) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.header.setTypeface(null, Typeface.BOLD);
            } else {
                ((View)viewHolder.icon.getParent()).setVisibility(View.VISIBLE);
                viewHolder.header.setTypeface(null, Typeface.NORMAL);
            }

            viewHolder.icon.setImageBitmap(image);
            viewHolder.footer.setText("Active Connection");
        }
    }

    public void setBinder(SshService.SshServiceBinder pBinder) {
        mSessionArray = pBinder;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.header, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        holder.textView.setText(getHeaderText(position));

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // The id is the hash of the header text, so every position with the same label shares a
        // header. Since getHeaderText yields only two labels, there are at most two header ids.
        CharSequence value = getHeaderText(position);

        return value.hashCode();
    }

    private CharSequence getHeaderText(int position) {
        ConnectionViewItem item = getItem(position);
        CharSequence value = "Inactive Connection";

        // Every connection is scanned without stopping early, which does not change the result.
        // The label depends only on whether some id matches, and the binder is not consulted.
        for (int i = 0; i < mCurrentConnections.size(); ++i) {
            int[] lConnectionIds = mCurrentConnections.get(i).getIds();

            for (long id : lConnectionIds) {
                if (item.getId() == id) {
                    value = "Active Connection";
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Caches the header's text view so that a reused header view skips findViewById.
     */
    protected class HeaderViewHolder {
        public TextView textView;
    }

    /**
     * A new listener is built on each bind and keeps that bind's holder and item, so the menu
     * reflects the row's state at bind time.
     */
    protected class MoreButtonClickListenerImpl
            extends BaseModeAdapter.MoreButtonClickListenerImpl<ConnectionViewHolder> {

        private ConnectionViewItem mConnectionViewItem;

        public MoreButtonClickListenerImpl(long pId,
                                           ConnectionViewHolder pConnectionViewHolder,
                                           ConnectionViewItem pConnectionViewItem) {
            super(pId, pConnectionViewHolder);
            mConnectionViewItem = pConnectionViewItem;
        }

        @Override
        public List<ActionItem> getQuickActionItemsList() {
            List<ActionItem> actionItems = new ArrayList<>();
            Resources resources = mContext.getResources();
            actionItems.add(new ActionItem(SshConstants.Connections.ID_CONNECT_QUICK_ITEM,
                    resources.getString(R.string.connect), resources.getDrawable(R.drawable.quick_action_connect_icon)));
            if (mViewHolder.active)
                actionItems.add(new ActionItem(SshConstants.Connections.ID_CLOSE_QUICK_ITEM,
                        resources.getString(R.string.close_connection), resources.getDrawable(R.drawable.navigation_cancel)));
            else
                actionItems.add(new ActionItem(SshConstants.Connections.ID_DISCARD_QUICK_ITEM,
                        resources.getString(R.string.discard_connection), resources.getDrawable(R.drawable.content_discard)));
            actionItems.add(new ActionItem(
                    SshConstants.Connections.ID_CHANGE_AND_CONNECT_ITEM,
                    resources.getString(R.string.replicate),
                    resources.getDrawable(R.drawable.ic_action_new)));
            if (!mViewHolder.isInHosts)
                actionItems.add(new ActionItem(SshConstants.Connections.ID_ADD_TO_HOST_ITEM, resources.getString(R.string.add_to_hosts),
                        resources.getDrawable(R.drawable.ic_action_copy)));

            return actionItems;
        }

        @Override
        public void onItemClick(int actionId, ConnectionViewHolder viewHolder) {
            switch (actionId) {
                case SshConstants.Connections.ID_CONNECT_QUICK_ITEM: // connect
                    mOnChangeStateConnections.onClone(viewHolder);
                    break;
                case SshConstants.Connections.ID_DISCARD_QUICK_ITEM: // discard connection
                    // The row's own id is always deleted. When the count is not 1, each id from
                    // getLastIds is deleted too; for example, a count of 3 deletes mId and then
                    // every id getLastIds returns, while a count of 1 deletes only mId.
                    mOnChangeStateConnections.onDelete(mId);
                    if (mConnectionViewItem.getCount() != 1) {
                        for (long id : mConnectionViewItem.getLastIds())
                            mOnChangeStateConnections.onDelete(id);
                    }
                    break;
                case SshConstants.Connections.ID_CLOSE_QUICK_ITEM: // close connection
                    closeConnection();
                    break;
                case SshConstants.Connections.ID_CHANGE_AND_CONNECT_ITEM: // replicate
                    mOnChangeStateConnections.onChangeAndConnect(viewHolder);
                    break;
                case SshConstants.Connections.ID_ADD_TO_HOST_ITEM: // add to hosts
                    mOnChangeStateConnections.onAddConnectionToHost(viewHolder);
                default:
                    break;

            }
        }

        /**
         * Closes the session through the connections manager, keyed by the URI of the holder's
         * connection and the row id.
         */
        protected void closeConnection(){
            mCurrentConnectionsManager.closeConnection(mViewHolder.connection.getUri(), mViewHolder.id);
        }
    }
}
