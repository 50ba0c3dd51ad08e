/*
 * Builds the rows of the navigation drawer from a list of title strings. Each row gets an icon
 * looked up by its title. The Connections, SFTP and Port Forwarding rows also get a badge counting
 * open connections, open SFTP sessions or active rules. The last title is drawn as an invisible
 * spacer. When the user is logged in, row 0 shows a profile spinner instead, with logout and
 * change-password actions. The vector, the rule list and the binder are read only inside getView,
 * so counts reflect their contents at draw time. setBinder can supply the binder later.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.server.auditor.ssh.client.ChangePasswordActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.UserProfileSpinnerAdapter;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NavigationDrawerListAdapter extends BaseAdapter {

    /**
     * Maps titles to drawable ids. It is keyed by string, so a title missing from TITLE_PRO gets
     * no entry and no icon.
     */
    private final static Map<String, Integer> mIconsMap = new HashMap<String, Integer>();
    static {
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[1], R.drawable.quickconnect_icon);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[2], R.drawable.connect_icon);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[3], R.drawable.host_icon);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[4], R.drawable.sftp_menu);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[5], R.drawable.portforwarding);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[6], R.drawable.ic_action_accounts);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[7], R.drawable.uservoice);
        mIconsMap.put(NavigationDrawerConstants.TITLE_PRO[8], R.drawable.ic_action_cancel);
    }

    private Context context;
	private List<String> mTitleList;
	/**
	 * Only a reference is stored, so later changes the owner makes to this vector show up in the
	 * next drawn rows.
	 */
	private Vector<SshCurrentUri> mCurrentUris;
    private List<PFRuleViewItem> mCurrentPFRules;
    /**
     * May be null. The SFTP badge then counts 0 until a binder arrives through setBinder.
     */
    private SshService.SshServiceBinder mCurrentSFTPSessions;
	private LayoutInflater inflater;

	/**
	 * Constructor.
	 *
	 * @param context
	 * 			Context
	 * @param titles
	 * 			List of titles
	 * @param currentUris
	 * 			Vector of SshCurrentUri objects, which represents currently active connections
     * @param currentPFRules
     *          List of port forwarding rules
     * @param mCurrentSFTPSessions
     *          Service binder that holds the SFTP sessions, may be null
	 */
	public NavigationDrawerListAdapter(Context context, List<String> titles,
            Vector<SshCurrentUri> currentUris, List<PFRuleViewItem> currentPFRules,
            SshService.SshServiceBinder mCurrentSFTPSessions) {
		this.context = context;
		mTitleList = titles;
		mCurrentUris = currentUris;
        this.mCurrentPFRules = currentPFRules;
        this.mCurrentSFTPSessions = mCurrentSFTPSessions;

		// The inflater is fetched once here and reused for every row created in getView.
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the size of mTitleList, which is the size of whole menu.
	 *
	 */
	@Override
	public int getCount() {
		// This count includes the trailing entry, which getView draws as an invisible spacer.
		return mTitleList.size();
	}
	
	/**
	 * Returns item by the position.
	 *
	 * @return Object item by the position.
	 */
	@Override
	public Object getItem(int position) {
		return mTitleList.get(position);
	}

	/**
	 * Returns item id by the position. In this implementation returns the parameter as it is.
	 *
	 * @param position 
	 * 			The position of item.
	 * @return long The item id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Creates view for position in preparation to displaying the item.
	 *
	 * @param position
	 * 			The position of item.
	 * @param convertView
	 * 			The old view to reuse.
	 * @param parent
     * 			The parent that this view will eventually be attached to.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views arrive with whatever state the previous row left. That is why every
		// branch below sets visibility explicitly instead of relying on the layout defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_list_item, parent,
					false);
		}
        // The last position still takes up space, because INVISIBLE keeps it in layout unlike
        // GONE. For a 9-entry TITLE_PRO list this is position 8.
        if (position == mTitleList.size() - 1) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            // A recycled view may be the hidden last row, so it has to be made visible again here.
            convertView.setVisibility(View.VISIBLE);
			TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            // When logged in, the first row becomes the profile spinner and the normal title and
            // badge layout is hidden. When logged out, the first title is shown like any other
            // row.
            if (position == 0 && ServerAuditorStorage.getInstance().isLogined()) {
                ((LinearLayout) convertView.findViewById(R.id.list_item)).setVisibility(View.GONE);
                imgIcon.setImageResource(R.drawable.ic_action_person);
                showUserProfileWidget(convertView);
            } else {
                ((LinearLayout) convertView.findViewById(R.id.list_item)).setVisibility(View.VISIBLE);
                ((IcsSpinner) convertView.findViewById(R.id.user_profile_spinner)).setVisibility(View.GONE);
                // The title text also decides the icon and badge below, so icons and badges follow
                // the string, not the position.
                txtTitle.setText(mTitleList.get(position));
                try {
                    // A title with no entry in mIconsMap gives null. Unboxing it into the int
                    // parameter throws NullPointerException, which is caught here, leaving the
                    // row's previous image.
                    imgIcon.setImageResource(mIconsMap.get(mTitleList.get(position)));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Only these three screens show a live count: Connections (entry 2), SFTP (entry
                // 4) and Port Forwarding (entry 5).
                boolean hasCurrent = (mTitleList.get(position).equals(NavigationDrawerConstants.TITLE_PRO[2])||
                        mTitleList.get(position).equals(NavigationDrawerConstants.TITLE_PRO[5]) ||
                        mTitleList.get(position).equals(NavigationDrawerConstants.TITLE_PRO[4]) );
                if (hasCurrent) {
                    TextView txtSpecialNumber = (TextView) convertView.findViewById(R.id.special_items_number);
                    int itemsCount = 0;
                    if (mTitleList.get(position).equals(NavigationDrawerConstants.TITLE_PRO[5])) {
                        itemsCount = getCurrentPFsCount();
                    } else if (mTitleList.get(position).equals(NavigationDrawerConstants.TITLE_PRO[2])) {
                        itemsCount = getCurrentConnectionsCount();
                    } else if (mTitleList.get(position).equals(NavigationDrawerConstants.TITLE_PRO[4])) {
                        itemsCount = getCurrentSftpCount();
                    }
                    // A zero count hides the badge with INVISIBLE, so the row keeps its layout.
                    // For example, 3 open connections shows "3", and none shows nothing.
                    if (itemsCount != 0) {
                        txtSpecialNumber.setVisibility(View.VISIBLE);
                        txtSpecialNumber.setText(Integer.toString(itemsCount));
                    } else {
                        txtSpecialNumber.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((TextView) convertView.findViewById(R.id.special_items_number)).setVisibility(View.INVISIBLE);
                }
            }

		}

		return convertView;
	}

    /**
     * Shows the spinner for the user profile in the given list item
     * @param itemView Item of the list
     */
    private void showUserProfileWidget(View itemView) {
        // A new spinner adapter and listener are built each time this row is drawn. Both capture
        // context for the dialog and the activity launches.
        IcsSpinner spinnerUserProfile = (IcsSpinner) itemView.findViewById(R.id.user_profile_spinner);
        spinnerUserProfile.setAdapter(new UserProfileSpinnerAdapter(context)
                .setOnUserProfileSpinnerItemClickListner(new UserProfileSpinnerAdapter.IOnUserProfileSpinnerItemClickListener() {
                    @Override
                    public void onClickLogout() {
                        AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
                        AlertDialogBuilderUtils util = new AlertDialogBuilderUtils(builderDialog);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes and No share this listener. Only the positive button starts
                                // ChangePasswordActivity with the logout action, and both buttons
                                // then close the dialog.
                                if (id == AlertDialog.BUTTON_POSITIVE) {
                                    Intent intentLogout = new Intent(context, ChangePasswordActivity.class);
                                    intentLogout.setAction("logout_action_prefs");
                                    context.startActivity(intentLogout);
                                }
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        };
                        util.buildLogoutWarning()
                                .setPositiveButton(android.R.string.yes, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .create()
                                .show();


                    }

                    @Override
                    public void onClickChangePassword() {
                        // The change-password action uses the same activity as logout, with a
                        // different action string.
                        Intent intentChangePassword = new Intent(context, ChangePasswordActivity.class);
                        intentChangePassword.setAction("change_password_action");
                        context.startActivity(intentChangePassword);
                    }
                }));
        // Focus changes are only written to the log at error level. They don't change the
        // spinner's state.
        spinnerUserProfile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            /**
             * Logs focus changes of the user profile spinner
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e("OnFocusChanged", "hasFocus = " + Boolean.toString(hasFocus));
            }
        });
        spinnerUserProfile.setVisibility(View.VISIBLE);
    }

	/**
	 * Counts all currently active connections.
	 *
	 *@return int Total count of active connections.
	 */
	private int getCurrentConnectionsCount() {
		int sum = 0;
		for (SshCurrentUri i : mCurrentUris) {
			// Each URI can hold several connection ids, so the ids are added up. For example, URIs
			// with 2 and 1 ids give a badge of 3.
			sum += i.getIds().length;
		}
		return sum;
	}

    /**
     * Counts only the rules whose isActive is true. For example, 4 rules with 1 active give 1.
     */
    private int getCurrentPFsCount() {
        int count = 0;
        for (PFRuleViewItem rule : mCurrentPFRules) {
            if (rule.isActive()) {
                count++;
            }
        }
        return count;
    }

    private int getCurrentSftpCount() {
        // Uses the number of entries in the binder's SFTP session map, or 0 while no binder is
        // set.
        return (mCurrentSFTPSessions != null) ? mCurrentSFTPSessions.getSftpSessionMap().size() : 0;
    }

    /**
     * This does not call notifyDataSetChanged, so the SFTP badge changes only the next time rows
     * are redrawn.
     */
    public void setBinder(SshService.SshServiceBinder mBinder) {
        mCurrentSFTPSessions = mBinder;
    }
}
