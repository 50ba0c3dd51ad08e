/*
 * Shows stored SSH keys as list or grid rows, and each row gets a quick-action menu with three
 * entries. getView fills a recycled or new row from the SshKeyItem at that position. The row's
 * menu listener keeps both that position and the key's id. Discard goes through the
 * SshKeyDeleteHelper set by setDeleteHelper and uses the position. Edit and export load the key's
 * database model by id and open the change or export screen with it.
 */
package com.server.auditor.ssh.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.sshkeys.SshKeyDeleteHelper;
import com.server.auditor.ssh.client.interfaces.IOnButtonStateChanger;
import com.server.auditor.ssh.client.keymanager.SshKeyExpActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.viewholders.ViewHolder;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

public class KeysBaseAdapter extends BaseModeAdapter {

    /**
     * Quick-action ids for the key menu; sEditID is also the request code used when the edit
     * screen is started for a result.
     */
    private static final int sDiscardID = 0;
    private static final int sExportID = 1;
    private static final int sEditID = 2;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list object itself, not a copy, so changes the caller makes to it are
     * seen by this adapter.
     */
    private List<SshKeyItem> mKeys;
    private SshKeyDBAdapter mDBAdapter;
    private SshKeyDeleteHelper mSshKeyDeleteHelper;

    public KeysBaseAdapter(Context context, IOnButtonStateChanger onClearAllConnectionChanger, ArrayList<SshKeyItem> mArrayOfKeys) {
        super(context, onClearAllConnectionChanger);
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mKeys = mArrayOfKeys;
        // The key table adapter comes from the app-wide SAFactory instance.
        SAFactory mFactory = SAFactory.getInstance();
        mDBAdapter = mFactory.getSshKeyDbAdapter();
    }

    /**
     * Rejects null so that getCount and getView can use mKeys without a check; the list is kept by
     * reference.
     */
    public void setItems(List<SshKeyItem> items) {
        if (items == null) {
            throw new IllegalArgumentException("Items is null");
        }
        mKeys = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.getTag() == null) {
            convertView = createView(mInflater, parent);
        }

        SshKeyItem currentKey = mKeys.get(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Despite its name, this fills the title, type, date and time fields from the key.
        updateConnectionStatus(viewHolder, currentKey);
        if (isQuickActionEnabled) {
            // The listener captures both the list position, used by discard, and the key's id,
            // used by edit and export.
            viewHolder.moreButton.setOnClickListener(new MoreButtonClickListenerImpl(position, currentKey.getId(), viewHolder));
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more);
        } else {
            viewHolder.moreButton.setOnClickListener(null);
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more_disabled);
        }

        return convertView;
    }

    private void updateConnectionStatus(ViewHolder viewHolder, SshKeyItem currentKey) {

        viewHolder.header.setText(currentKey.getTitle());
        // The title is bold when the key is used by at least one connection; a null or empty
        // connection list counts as unused.
        if (currentKey.getConnections() == null || currentKey.getConnections().isEmpty()) {
            viewHolder.header.setTypeface(null, Typeface.NORMAL);
        } else {
            viewHolder.header.setTypeface(null, Typeface.BOLD);
        }
        viewHolder.footer.setText(String.format("Type: %s", currentKey.getType()));
        viewHolder.icon.setVisibility(View.INVISIBLE);
        // Hyphens in the stored date are shown as dots; getDate must not return null here.
        viewHolder.date.setText(currentKey.getDate().replace('-', '.'));
        viewHolder.time.setText(currentKey.getTime());

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View view;
        // LIST_MODE and any other mode share the list layout; GRID_MODE uses a grid layout that
        // must still provide every id looked up below.
        switch (mViewMode) {
            case LIST_MODE: {
                view = inflater.inflate(R.layout.ssh_key_manager_item, parent, false);
                break;
            }
            case GRID_MODE: {
                view = inflater.inflate(R.layout.ssh_connection_grid_item, parent, false);
                break;
            }
            default: {
                view = inflater.inflate(R.layout.ssh_key_manager_item, parent, false);
                break;
            }
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.header = (TextView) view.findViewById(R.id.header_text);
        viewHolder.footer = (TextView) view.findViewById(R.id.footer_text);
        viewHolder.moreButton = (ImageView) view.findViewById(R.id.button_more);
        viewHolder.icon = (ImageView) view.findViewById(R.id.icon_image);
        viewHolder.date = (TextView) view.findViewById(R.id.text_date);
        viewHolder.time = (TextView) view.findViewById(R.id.text_time);
        // In grid mode the icon's parent container is set to GONE so it takes no space; this
        // relies on the grid layout containing icon_image inside a parent view.
        if (mViewMode.equals(SshNavigationDrawerActivity.ViewMode.GRID_MODE)){
            ((View)viewHolder.icon.getParent()).setVisibility(View.GONE);
        }
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public int getCount() {
        return mKeys.size();
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        // An index outside mKeys, or any other failure, is logged and answered with Integer 0
        // instead of a key, so callers should check the type before casting.
        try {
            item = mKeys.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            item = 0;
        }

        return item;
    }

    /**
     * pos is the key's local database id (mId), not a list position. The model loaded by that id
     * goes to the change screen with action "edit". mContext must be an Activity for the cast, and
     * the result returns under request code sEditID.
     */
    private void editCheckedItem(int pos) {
        SshKeyDBModel sshKeyDBModel = mDBAdapter.getStorageItemByLocalId(pos);
        Intent intent = new Intent(mContext, SshKeyManagerChangeActivity.class);
        intent.setAction("edit");
        intent.putExtra("ssh_key_extra", sshKeyDBModel);
        intent.putExtra("idOfKeyOfDataBase", pos);
        ((Activity) mContext).startActivityForResult(intent, sEditID);
    }

    /**
     * As in editCheckedItem, pos is the local database id; the export screen is started without
     * expecting a result.
     */
    private void export(int pos) {
        SshKeyDBModel sshKeyDBModel = mDBAdapter.getStorageItemByLocalId(pos);
        Intent intent = new Intent(mContext, SshKeyExpActivity.class);
        intent.putExtra("ssh_key_extra", sshKeyDBModel);
        intent.putExtra("idOfKeyOfDataBase", pos);
        mContext.startActivity(intent);
    }

    /**
     * Must be called before any discard entry is chosen, because onItemClick calls the helper
     * without a null check.
     */
    public void setDeleteHelper(SshKeyDeleteHelper sshKeyDeleteHelper) {
        mSshKeyDeleteHelper = sshKeyDeleteHelper;
    }

    /**
     * Menu for one key row; the inherited mId holds the key id, and mPosition holds the list index
     * captured when the row was bound.
     */
    protected class MoreButtonClickListenerImpl extends BaseModeAdapter.MoreButtonClickListenerImpl<ViewHolder> {
        protected int mPosition;

        public MoreButtonClickListenerImpl(int position, int id, ViewHolder viewHolder) {
            super(id, viewHolder);
            mPosition = position;
        }

        @Override
        public List<ActionItem> getQuickActionItemsList() {

            List<ActionItem> actionItems = new ArrayList<>();
            Resources res = mContext.getResources();

            ActionItem actionDiscard = new ActionItem(sDiscardID, res.getString(R.string.discard_connection),
                    res.getDrawable(R.drawable.content_discard));
            ActionItem actionEdit = new ActionItem(sEditID, res.getString(R.string.edit),
                    res.getDrawable(R.drawable.content_edit));
            ActionItem actionExport = new ActionItem(sExportID, res.getString(R.string.menu_item_export),
                    res.getDrawable(R.drawable.upload));

            // The entries are listed as discard, edit, export; their ids, not this order, decide
            // the action in onItemClick.
            actionItems.add(actionDiscard);
            actionItems.add(actionEdit);
            actionItems.add(actionExport);

            return actionItems;
        }

        @Override
        public void onItemClick(int pos, ViewHolder mViewHolder) {
            // pos is the chosen entry's id and is matched against the three constants; any other
            // id does nothing.
            switch (pos) {
                case sDiscardID: {
                    // Looks the key up by the position captured at bind time, so the list must not
                    // have shifted since the row was drawn.
                    mSshKeyDeleteHelper.tryToDeleteSshKey(mKeys.get(mPosition), true);
                    break;
                }
                case sExportID: {
                    export(mId);
                    break;
                }
                case sEditID: {
                    editCheckedItem(mId);
                    break;
                }
                default: {
                    break;
                }
            }
        }

    }
}
