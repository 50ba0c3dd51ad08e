/*
 * Backs the SFTP file list: getView fills a recycled row for each FileModel, choosing a folder,
 * extension or refresh icon, and shows the long-name columns when the "more_info_for_files"
 * preference is on. Each row's more button opens a QuickAction popup whose items forward the
 * chosen file to OnSftpItemEventListener. cacheList snapshots the current list so filter can
 * narrow it by name and restoreList can bring it back. setSftpManager must be called before any
 * more button is tapped, and unregisterSharedPrefListener removes the preference listener that the
 * constructor registers.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.sftp.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.sftp.SftpActionManager;
import com.server.auditor.ssh.client.models.viewholders.SftpViewHolder;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.searchview.FileTypeImageChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class FileManagerViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The constructor replaces this with the caller's list, so filter and restoreList clear and
     * refill that same list object.
     */
    private List<FileModel> mList = new ArrayList<FileModel>();
    /**
     * Source for filter and restoreList; it stays empty until cacheList is called, so filtering
     * before that empties the list.
     */
    private List<FileModel> mCachedList = new ArrayList<FileModel>();
    private Context mContext;
    /**
     * Static, so every adapter shares the preferences and the more-info flag, and each new adapter
     * overwrites them.
     */
    private static SharedPreferences sSharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener;
    private static boolean sShowMoreInfo;
    private QuickAction mQuickActionMenu;
    private View.OnClickListener mOnClickListener;
    /**
     * Action ids only route clicks in onItemClick; the order of the addActionItem calls decides
     * the order in the popup.
     */
    private static final int sIdQucikActionRunItem = 1;
    private static final int sIdQuickActionCopyItem = 3;
    private static final int sIdQuickActionPutItem = 0;
    private static final int sIdQuickActionScriptItem = 2;
    private static final int sIdQuickActionEditItem = 4;
    private static final int sIdQuickActionPasteItem = 5;
    private static final int sIdQuickActionDeleteItem = 6;
    private static final int sIdQuickActionRenameItem = 7;
    private OnSftpItemEventListener mListener;
    /**
     * Position of the row whose menu was opened last, or -1 when none; together with
     * mLastQuickActionDismissedTime it lets a second tap on the same button close the menu instead
     * of reopening it.
     */
    private int mLastQuickActionId = -1;
    private boolean isQuickActionEnabled = true;
    private long mLastQuickActionDismissedTime = 0;
    private SftpManager mSftpManager;
    /**
     * Names of the parent-directory and refresh entries, which getView draws without a more
     * button.
     */
    public static final String UP_SYMBOL = "..";
    public static final String REFRESH_SYMBOL = ".";

    public FileManagerViewAdapter(Context context, List<FileModel> list, OnSftpItemEventListener listener) {
        super();
        mContext = context;
        mList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        sShowMoreInfo = sSharedPreferences.getBoolean("more_info_for_files", true);
        mListener = listener;
        // Keeps sShowMoreInfo in step with the setting; rows show the change the next time getView
        // binds them.
        mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("more_info_for_files")) {
                    sShowMoreInfo = sharedPreferences.getBoolean(key, true);
                }
            }
        };
        sSharedPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
        createOnClickListener();
    }

    private void createOnClickListener() {
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the Tag that getView set on the button, so the position and name are
                // those of the row at its last bind.
                final Tag tag = (Tag) v.getTag();
                // Example: the menu for row 4 is dismissed at 1000 ms and row 4 is tapped at 1200
                // ms; 200 < 300, so the tap closes the menu and resets the id. Tapping another
                // row, or waiting longer, opens a new menu.
                if (mLastQuickActionId == tag.getPosition()
                        && System.currentTimeMillis() - mLastQuickActionDismissedTime < 300) {
                    if (mQuickActionMenu != null) {
                        mQuickActionMenu.dismiss();
                    }
                    mLastQuickActionId = -1;
                } else {
                    mQuickActionMenu = new QuickAction(mContext, 2);
                    ActionItem itemPut = new ActionItem(sIdQuickActionPutItem, "Put path",
                            mContext.getResources().getDrawable(R.drawable.content_copy));
                    ActionItem itemRun = new ActionItem(sIdQucikActionRunItem, "Run path",
                            mContext.getResources().getDrawable(R.drawable.ic_media_embed_play));
                    ActionItem itemScript = new ActionItem(sIdQuickActionScriptItem, "Script path",
                            mContext.getResources().getDrawable(R.drawable.content_edit));
                    ActionItem itemCopy = new ActionItem(sIdQuickActionCopyItem, "Send Copy",
                            mContext.getResources().getDrawable(android.R.drawable.ic_menu_upload));
                    ActionItem itemEdit = new ActionItem(sIdQuickActionEditItem, "Chmod",
                            mContext.getResources().getDrawable(android.R.drawable.ic_menu_info_details));
                    ActionItem itemCopyPaste = new ActionItem(sIdQuickActionPasteItem, "Copy path",
                            mContext.getResources().getDrawable(android.R.drawable.ic_menu_save));
                    ActionItem itemRemove = new ActionItem(sIdQuickActionDeleteItem, "Delete",
                            mContext.getResources().getDrawable(R.drawable.ic_action_discard));
                    ActionItem itemRename = new ActionItem(sIdQuickActionRenameItem, "Rename",
                            mContext.getResources().getDrawable(R.drawable.content_edit));
                    // With a terminal session and a context other than
                    // SshNavigationDrawerActivity, the menu offers Put path and Script path;
                    // otherwise it offers Copy path.
                    if (mSftpManager != null && mSftpManager.getTerminalSession() != null &&
                            !(mContext instanceof SshNavigationDrawerActivity)) {
                        mQuickActionMenu.addActionItem(itemPut);
                        mQuickActionMenu.addActionItem(itemScript);
                    } else {
                        mQuickActionMenu.addActionItem(itemCopyPaste);
                    }
                    // Requires mSftpManager to be set. Chmod appears only when the session URI is
                    // not SftpFactory.LOCAL_URI, while Rename and Delete are always added.
                    if (!mSftpManager.getSftpSessionUri().equals(SftpFactory.LOCAL_URI))
                        mQuickActionMenu.addActionItem(itemEdit);
                    mQuickActionMenu.addActionItem(itemRename);
                    mQuickActionMenu.addActionItem(itemRemove);
                    mQuickActionMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            // Put and Script receive the file name from the tag; the other actions
                            // receive the FileModel at the tag's position in mList. Each is sent
                            // only when a listener was given.
                            switch (actionId) {
                                case sIdQuickActionPutItem:
                                    if (mListener != null) {
                                        mListener.onPutClick(tag.getPath());
                                    }
                                    break;
                                case sIdQucikActionRunItem:
                                    break;
                                case sIdQuickActionScriptItem:
                                    if (mListener != null) {
                                        mListener.onScriptClick(tag.getPath());
                                    }
                                    break;
                                case sIdQuickActionCopyItem:
                                    if (mListener != null) {
                                        mListener.onCopy(mList.get(tag.getPosition()));
                                    }
                                    break;
                                case sIdQuickActionEditItem:
                                    if (mListener != null) {
                                        mListener.onEdit(mList.get(tag.getPosition()));
                                    }
                                    break;
                                case sIdQuickActionPasteItem:
                                    if (mListener != null) {
                                        mListener.onCopyPaste(mList.get(tag.getPosition()));
                                    }
                                    break;
                                case sIdQuickActionDeleteItem:
                                    if (mListener != null) {
                                        mListener.onDelete(mList.get(tag.getPosition()));
                                    }
                                    break;
                                case sIdQuickActionRenameItem:
                                    if (mListener != null) {
                                        mListener.onRename(mList.get(tag.getPosition()));
                                    }
                                    break;
                            }
                        }

                    });
                    // Set before show, so the dismiss time recorded below pairs with this row.
                    mLastQuickActionId = tag.getPosition();
                    mQuickActionMenu.setOnDismissListener(new QuickAction.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            mLastQuickActionDismissedTime = System.currentTimeMillis();
                        }
                    });
                    mQuickActionMenu.show(v);
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A view without a tag is inflated anew; createView sets the SftpViewHolder as the tag
        // that the next line reads.
        if (v == null || v.getTag() == null) {
            v = createView(mInflater, parent);
        }
        FileModel o = mList.get(position);
        SftpViewHolder viewHolder = (SftpViewHolder) v.getTag();
        //file type image
        if (o.isDir()) {
            viewHolder.icon.setImageResource(R.drawable.folder);
        } else {
            // Files other than folders get an icon chosen by their extension.
            int res = FileTypeImageChooser.getResForFile(mContext, o.getFileName());
            viewHolder.icon.setImageResource(res);
        }
        // The ".." and "." entries hide the more button; "." also swaps its icon for a sync icon
        // and its label for the refresh string.
        if (o.getFileName().equals(UP_SYMBOL)) {
            viewHolder.header.setText(o.getFileName());
            viewHolder.moreButton.setVisibility(View.INVISIBLE);
        } else if (o.getFileName().equals(REFRESH_SYMBOL)) {
            viewHolder.icon.setImageResource(android.R.drawable.ic_popup_sync);
            viewHolder.header.setText(R.string.refresh);
            viewHolder.moreButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.header.setText(o.getFileName());
            viewHolder.moreButton.setVisibility(View.VISIBLE);
        }
        // Middle ellipsis keeps both the start of a long name and its extension visible.
        viewHolder.header.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        if (sShowMoreInfo) {
            ((View) viewHolder.footer.getParent()).setVisibility(View.VISIBLE);
            // Long-name columns 0, 1 and 3 are shown as text; column 2 is read as the size in
            // bytes.
            viewHolder.footer.setText(o.getLongName(0));
            viewHolder.footer1.setText(o.getLongName(1));
            long size = 0;
            try {
                // A size that does not parse stays 0, and a size of 0 shows an empty field rather
                // than a byte count.
                size = Long.parseLong(o.getLongName(2));
            } catch (Exception e) {

            }
            if (size != 0) {
                viewHolder.footer2.setText(SftpActionManager.humanReadableByteCount(size, true));
            } else {
                viewHolder.footer2.setText("");
            }
            viewHolder.footer3.setText(o.getLongName(3));
        } else {
            ((View) viewHolder.footer.getParent()).setVisibility(View.GONE);
        }
        // A new Tag is made on every bind because recycled rows move between positions.
        Tag tag = new Tag(o.getFileName(), position);
        viewHolder.moreButton.setTag(tag);
        // disableQuickActionMenu and enableQuickActionMenu take effect only on rows bound after
        // the call; disabled rows get a greyed icon and no click listener.
        if (isQuickActionEnabled) {
            viewHolder.moreButton.setOnClickListener(mOnClickListener);
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more);
        } else {
            viewHolder.moreButton.setOnClickListener(null);
            viewHolder.moreButton.setImageResource(R.drawable.ic_menu_more_disabled);
        }
        v.setTag(viewHolder);
        return v;
    }

    private View createView(LayoutInflater mInflater, ViewGroup parent) {

        // Inflated with attachToRoot false so that the list view attaches the row itself.
        View result = mInflater.inflate(R.layout.sa_host_item, parent, false);
        SftpViewHolder viewHolder = new SftpViewHolder();
        viewHolder.header = (TextView) result.findViewById(R.id.header_text);
        viewHolder.footer = (TextView) result.findViewById(R.id.footer_text);
        viewHolder.footer1 = (TextView) result.findViewById(R.id.footer1_text);
        viewHolder.footer2 = (TextView) result.findViewById(R.id.footer2_text);
        viewHolder.footer3 = (TextView) result.findViewById(R.id.footer3_text);
        viewHolder.icon = (ImageView) result.findViewById(R.id.icon_image);
        viewHolder.moreButton = (ImageView) result.findViewById(R.id.button_more);
        result.setTag(viewHolder);
        return result;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void unregisterSharedPrefListener() {
        // Removes the listener added in the constructor; once it is removed, this adapter no
        // longer updates sShowMoreInfo.
        if (sSharedPreferences != null && mChangeListener != null)
            sSharedPreferences.unregisterOnSharedPreferenceChangeListener(mChangeListener);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void dismissQuickActionMenu() {
        // Closes only the most recent menu and does nothing if none was opened.
        if (mQuickActionMenu != null) {
            mQuickActionMenu.dismiss();
        }
    }

    /**
     * Per-row data for the more button: the file name, which Put path and Script path pass on as
     * the path, and the row position.
     */
    private class Tag {
        private String mPath;
        private int mPosition;

        public Tag(String filename, int position) {
            mPath = filename;
            mPosition = position;
        }

        public String getPath() {
            return mPath;
        }

        public int getPosition() {
            return mPosition;
        }

    }

    public void filter(String charText) {
        // Matching is case-insensitive under the default locale and works by substring, so an
        // empty query keeps every cached item.
        charText = charText.toLowerCase(Locale.getDefault());
        mList.clear();
        ArrayList<FileModel> serachResults = new ArrayList<>();
        for (FileModel currentItem : mCachedList) {
            if (currentItem.getFileName().toLowerCase(Locale.getDefault()).contains(charText))
                serachResults.add(currentItem);
        }
        mList.addAll(serachResults);
        notifyDataSetChanged();
    }

    public void cacheList() {
        // Call this before the first filter; later filters always start from this snapshot, not
        // from the narrowed list.
        mCachedList.clear();
        mCachedList.addAll(mList);
    }

    public void restoreList() {
        // Refills mList from the snapshot and redraws, undoing any filter.
        mList.clear();
        mList.addAll(mCachedList);
        notifyDataSetChanged();
    }

    public void disableQuickActionMenu() {
        isQuickActionEnabled = false;
    }

    public void enableQuickActionMenu() {
        isQuickActionEnabled = true;
    }

    public void setSftpManager(SftpManager sftpManager) {
        this.mSftpManager = sftpManager;
    }
}
