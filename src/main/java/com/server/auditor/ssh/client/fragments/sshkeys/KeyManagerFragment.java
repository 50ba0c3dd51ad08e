/*
 * Lists SSH keys through the grid and list views that BaseGridFragment manages, and turns
 * contextual-menu actions into key edits and deletions. Editing reads the checked ids from the
 * view flipper's current list, clears the selection and notifies the delete helper's notifier. It
 * then opens SshKeyManagerChangeActivity with the key loaded from the database by local id.
 * Deletion hands each checked item to SshKeyDeleteHelper and sends one notification afterwards.
 * setKeyDeleteHelper supplies the helper that both actions use, and deletion is skipped while it
 * is unset.
 */
package com.server.auditor.ssh.client.fragments.sshkeys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.BaseGridFragment;
import com.server.auditor.ssh.client.interfaces.IonKeyChosen;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

@SuppressLint("NewApi")
public class KeyManagerFragment extends BaseGridFragment{

    public KeyManagerFragment(){
        super(StateFragmentNavigation.KeyManager);

        setEmptyViewTextId(R.string.empty_view_first_textview, 0);
    }

    /**
     * Shared by editing and deleting; its notifier is what signals that the selection or the key
     * set changed.
     */
    private SshKeyDeleteHelper mSshKeyDeleteHelper;

    public void setKeyDeleteHelper(SshKeyDeleteHelper keyDeleteHelper){
        mSshKeyDeleteHelper = keyDeleteHelper;
    }

    /**
     * Key taps go to the base fragment's click handling, which reports them to this callback.
     */
    public void setOnKeyChooseListener(IonKeyChosen callback){
        setCallbackOnClick(callback);
    }

    /**
     * Keys have no connect action, so the contextual connect command does nothing here.
     */
    @Override
    public void connectChechedItem() {
        return;
    }

    @Override
    public void editCheckedItem() {
        // Nothing happens unless the flipper is currently showing an AbsListView.
        long[] checkedItemsIds = null;
        if (getViewFlipper().getCurrentView() instanceof AbsListView) {
            // Above API level 11 the AbsListView choice methods are used; below that only a
            // ListView can report its checked ids, so a grid leaves the array null and no editor
            // opens.
            if (Build.VERSION.SDK_INT > 11) {
                checkedItemsIds = ((AbsListView)getViewFlipper().getCurrentView()).getCheckedItemIds();
                ((AbsListView)getViewFlipper().getCurrentView()).clearChoices();

            } else if (getViewFlipper().getCurrentView() instanceof ListView) {
                checkedItemsIds = ((ListView)getViewFlipper().getCurrentView()).getCheckedItemIds();
                ((ListView)getViewFlipper().getCurrentView()).clearChoices();
            }
            // Fires after the choices are cleared, whether or not any id was found.
            mSshKeyDeleteHelper.getNotifier().notifyChanges();

            if (checkedItemsIds != null) {
                int position = 0;
                // Only the first checked id is used. For ids {3, 5}, position is 3; an empty array
                // throws, the exception is caught, and position stays 0.
                try {
                    position = (int) checkedItemsIds[0];
                } catch (Exception e){
                    e.printStackTrace();
                }
                // The checked id is used as an adapter position, and that row's key supplies the
                // local database id.
                int keyLocalId = ((SshKeyItem)getBaseAdapter().getItem(position)).getId();

                editCheckeItem(keyLocalId);
            }
        }
    }

    @Override
    public void editCheckedItem(int position) {
        // Maps a row position, such as a tapped item, to the key's local database id.
        int keyIdOfItemView = ((SshKeyItem)getBaseAdapter().getItem(position)).getId();
        editCheckeItem(keyIdOfItemView);
    }

    /**
     * Loads the stored model by local id and starts the editor with action "edit", passing both
     * the model and the id as extras.
     */
    private void editCheckeItem(int keyIdOfItemView){
        SshKeyDBModel sshKeyDBModel = SAFactory.getInstance().getSshKeyDbAdapter().getStorageItemByLocalId(keyIdOfItemView);

        Intent intent = new Intent(getActivity(),SshKeyManagerChangeActivity.class);
        intent.setAction("edit");
        intent.putExtra("ssh_key_extra",sshKeyDBModel);
        intent.putExtra("idOfKeyOfDataBase",keyIdOfItemView);
        startActivity(intent);
    }

    @Override
    public void deleteCheckedItems() {
        long[] checkedItemsIds = null;
        // Skipped entirely until a helper is set or when the current view is not a list.
        if ((mSshKeyDeleteHelper != null) && (getViewFlipper().getCurrentView() instanceof AbsListView)) {
            if (Build.VERSION.SDK_INT > 11) {
                checkedItemsIds = ((AbsListView)getViewFlipper().getCurrentView()).getCheckedItemIds();
            } else if (getViewFlipper().getCurrentView() instanceof ListView) {
                checkedItemsIds = ((ListView)getViewFlipper().getCurrentView()).getCheckedItemIds();
            }

            if (checkedItemsIds != null) {
                int arrayLength = checkedItemsIds.length;
                // Each checked id is used as an adapter position. notify is false so the list is
                // refreshed once after the loop; a key with connections instead waits for its
                // confirmation dialog, and that deletion notifies by itself.
                for (int i = 0; i < arrayLength; i++) {
                    mSshKeyDeleteHelper.tryToDeleteSshKey((SshKeyItem)getBaseAdapter().getItem((int) checkedItemsIds[i]),false);
                }
                mSshKeyDeleteHelper.getNotifier().notifyChanges();
            }
        }
    }

    @Override
    public int getMenuId() {
        // Reuses the hosts contextual menu for the key list.
        return R.menu.hosts_contextual_menu;
    }

}
