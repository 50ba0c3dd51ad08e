/*
 * Shows port-forwarding rules as list or grid cells under sticky headers that split the rules into
 * active and inactive groups. getView reuses or inflates a cell through createView, whose layout
 * follows the inherited mViewMode. It then binds the rule through CursorUtils, picks the icon from
 * the static active or inactive map, and attaches a quick-action listener to the more button. The
 * listener builds its menu from the holder's cached active flag and sends each chosen action to
 * the OnPFRulesItemStateListener, except close, which goes to CurrentSshConnectionsManager.
 * setItems swaps the backing list without notifying, so cells change only after a separate
 * refresh.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.pfrules.OnPFRulesItemStateListener;
import com.server.auditor.ssh.client.interfaces.IOnButtonStateChanger;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.models.viewholders.PFRuleViewHolder;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;
import com.server.auditor.ssh.client.utils.CursorUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;

public class PFRulesBaseAdapter extends BaseModeAdapter implements StickyGridHeadersSimpleAdapter {
    public static final int CONST_SIZE_FOR_RECENT = 5;
    /**
     * Keys must match PFRuleViewItem.getType() exactly. For a type missing from both maps, map.get
     * returns null, and unboxing it for setImageResource throws NullPointerException.
     */
    private static Map<String, Integer> sActiveIcons = new HashMap<>();
    private static Map<String, Integer> sUnactiveIcons = new HashMap<>();

    static {
        sActiveIcons.put("Dynamic Rule", R.drawable.ic_dynamic_active);
        sActiveIcons.put("Local Rule", R.drawable.ic_locale_active);
        sActiveIcons.put("Remote Rule", R.drawable.ic_remote_active);

        sUnactiveIcons.put("Dynamic Rule", R.drawable.ic_dynamic_unactive);
        sUnactiveIcons.put("Local Rule", R.drawable.ic_locale_unactive);
        sUnactiveIcons.put("Remote Rule", R.drawable.ic_remote_unactive);
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    protected CurrentSshConnectionsManager mCurrentConnectionsManager;
    private List<PFRuleViewItem> mItems;

    /**
     * Read on every getView call: true wires a live listener and the normal icon, false clears the
     * listener and shows the disabled icon.
     */
    private boolean isQuickActionEnabled = true;

    private final OnPFRulesItemStateListener mOnChangeStateConnections;

    /**
     * Only items is checked for null. change and currentConnectionsManager are stored as given and
     * are first dereferenced when a quick action fires.
     */
    public PFRulesBaseAdapter(Context context,
                              List<PFRuleViewItem> items,
                              OnPFRulesItemStateListener change,
                              IOnButtonStateChanger onClearAllConnectionChanger,
                              CurrentSshConnectionsManager currentConnectionsManager) {
        super(context, onClearAllConnectionChanger);
        if (items == null) {
            throw new IllegalArgumentException("PFRules list or current connection lists are null");
        }
        mContext = context;
        mItems = items;
        mOnChangeStateConnections = change;
        mInflater = LayoutInflater.from(context);
        this.mCurrentConnectionsManager = currentConnectionsManager;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public PFRuleViewItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view with no tag carries no holder to reuse, so it is inflated again like a
        // missing one.
        if (v == null || v.getTag() == null) {
            v = createView(mInflater, parent);
        }
        PFRuleViewItem item = mItems.get(position);
        PFRuleViewHolder viewHolder;
        // Fills uri, alias, colour scheme, font size and charset through CursorUtils and casts the
        // returned tag, so the view must carry the PFRuleViewHolder made in createView.
        viewHolder = (PFRuleViewHolder) CursorUtils.bindTagToView(v, item.getUri(), item.getAlias(),
                item.getColorScheme(), item.getFontSize(), item.getCharset());

        viewHolder.id = item.getId();
        viewHolder.isInHosts = item.isInHost();
        viewHolder.footer.setText(item.getDescription());
        // rule must be set before updateConnectionStatus, which reads viewHolder.rule.getType() to
        // pick the icon.
        viewHolder.rule = item;
        updateConnectionStatus(viewHolder);

        if (isQuickActionEnabled) {
            // A new listener is made on each bind so that it captures this position's id, holder
            // and item rather than whatever a recycled cell last showed.
            viewHolder.moreButton.setOnClickListener(new MoreButtonClickListenerImpl(viewHolder.id, viewHolder, item));
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more);
        } else {
            viewHolder.moreButton.setOnClickListener(null);
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more_disabled);
        }

        v.setTag(viewHolder);
        return v;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View v;
        // Any mode other than GRID_MODE falls back to the list layout.
        switch (mViewMode) {
            case LIST_MODE:
                v = inflater.inflate(R.layout.sa_pf_rule_item, parent, false);
                break;
            case GRID_MODE:
                v = inflater.inflate(R.layout.sa_pf_rule_grid_item, parent, false);
                break;
            default:
                v = inflater.inflate(R.layout.sa_pf_rule_item, parent, false);
                break;
        }
        // Child views are looked up once per inflation and cached on the tag, so rebinding a
        // recycled cell skips findViewById.
        PFRuleViewHolder viewHolder = new PFRuleViewHolder();
        viewHolder.header = (TextView) v.findViewById(R.id.header_text);
        viewHolder.footer = (TextView) v.findViewById(R.id.footer_text);
        viewHolder.icon = (ImageView) v.findViewById(R.id.icon_image);
        viewHolder.moreButton = (ImageView) v.findViewById(R.id.button_more);
        v.setTag(viewHolder);
        return v;
    }


    public void setItems(List<PFRuleViewItem> items) {
        if (items == null) {
            throw new IllegalArgumentException("Items is null");
        }
        mItems = items;
    }

    /**
     * Caches the holder's own isActive() result in holder.active, which getQuickActionItemsList
     * later reads to offer close or connect.
     */
    protected void updateConnectionStatus(PFRuleViewHolder viewHolder) {
        viewHolder.active = viewHolder.isActive();
        Map<String, Integer> map = viewHolder.active ? sActiveIcons : sUnactiveIcons;
        viewHolder.icon.setImageResource(map.get(viewHolder.rule.getType()));
    }

    /**
     * Uses the item's isActive, not the holder's, and hashes one of two fixed strings. Every
     * active rule therefore maps to one id and every inactive rule to the other.
     */
    @Override
    public long getHeaderId(int i) {
        PFRuleViewItem item = getItem(i);
        String headerText = "Inactive Connection";
        if (item.isActive()) {
            headerText = "Active Connection";
        }
        return headerText.hashCode();
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        // A fresh header view gets its holder here; a recycled one must already carry a
        // HeaderViewHolder tag, or the cast fails.
        if (view == null) {
            view = mInflater.inflate(R.layout.header, viewGroup, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        PFRuleViewItem item = getItem(i);
        // Sets the inactive text first and overwrites it when the item is active, matching the
        // same test as getHeaderId.
        holder.textView.setText("Inactive Port Forwarding Rules");
        if (item.isActive()) {
            holder.textView.setText("Active Port Forwarding Rules");
        }
        return view;
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    protected class MoreButtonClickListenerImpl extends BaseModeAdapter.MoreButtonClickListenerImpl<PFRuleViewHolder> {

        /**
         * Used only for the auto-run toggle; the other actions read viewHolder.rule instead.
         */
        private PFRuleViewItem mRuleViewItem;

        public MoreButtonClickListenerImpl(long id, PFRuleViewHolder viewHolder,
                                           PFRuleViewItem connectionViewItem) {
            super(id, viewHolder);
            this.mRuleViewItem = connectionViewItem;
        }

        @Override
        public List<ActionItem> getQuickActionItemsList() {
            List<ActionItem> list = new ArrayList<>();
            Resources res = mContext.getResources();
            if (mViewHolder.active) {
                list.add(new ActionItem(SshConstants.Connections.ID_CLOSE_QUICK_ITEM, res
                        .getString(R.string.close_connection), res
                        .getDrawable(R.drawable.navigation_cancel)));
            } else {
                list.add(new ActionItem(SshConstants.Connections.ID_CONNECT_QUICK_ITEM, res
                        .getString(R.string.connect), res
                        .getDrawable(R.drawable.quick_action_connect_icon)));
            }
            list.add(new ActionItem(SshConstants.Connections.ID_EDIT_QUICK_ITEM,
                    res.getString(R.string.edit), res
                    .getDrawable(R.drawable.content_edit)));
            list.add(new ActionItem(SshConstants.Connections.ID_DISCARD_QUICK_ITEM,
                    res.getString(R.string.discard_connection), res
                    .getDrawable(R.drawable.content_discard)));
            return list;
        }

        @Override
        public void onItemClick(int actionId, PFRuleViewHolder viewHolder) {
            switch (actionId) {
                case SshConstants.Connections.ID_CLOSE_QUICK_ITEM:
                    closeConnection();
                    break;
                case SshConstants.Connections.ID_AUTO_RUN_ITEM:
                    mOnChangeStateConnections.toogleAutoRunState(mRuleViewItem);
                    break;
                case SshConstants.Connections.ID_EDIT_QUICK_ITEM:
                    mOnChangeStateConnections.onEdit(viewHolder.rule);
                    break;
                case SshConstants.Connections.ID_CONNECT_QUICK_ITEM:
                    mOnChangeStateConnections.onConnectToSelect(viewHolder);
                    break;
                case SshConstants.Connections.ID_DISCARD_QUICK_ITEM:
                    // The long id is narrowed to int, so an id above Integer.MAX_VALUE would wrap
                    // before reaching onDelete.
                    mOnChangeStateConnections.onDelete((int) viewHolder.rule.getId());
                    break;
                default:
                    break;
            }
        }

        /**
         * Stops the forwarding by the rule's uri and id, taken from the holder the base listener
         * stored at construction.
         */
        protected void closeConnection() {
            mCurrentConnectionsManager.stopPFRule(
                    mViewHolder.rule.getUri(),
                    mViewHolder.rule.getId());
        }
    }
}
