/*
 * Supplies the views for a user-profile spinner. The closed spinner always shows the username of
 * the stored API key, and each drop-down row shows a title from the R.array.user_profile_spinner
 * resource. The first row also shows the subscription period, read from default shared
 * preferences, as dates and a progress bar. Tapping a row sends an analytics event. If a listener
 * is set, rows 1 and 2 then trigger change-password or logout, and a BACK key press is sent to
 * close the list.
 */
package com.server.auditor.ssh.client.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserProfileSpinnerAdapter implements SpinnerAdapter {

    public interface IOnUserProfileSpinnerItemClickListener {
        void onClickLogout();

        void onClickChangePassword();
    }

	/**
	 * Both limits are counted in thousandths of a day, the unit convertToDays returns, and are
	 * taken once from the calendar at class load. A 31-day month gives 31000.
	 */
	private static final int DAYS_IN_MOUNTH = (Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)) * 1000;
	private static final int DAYS_IN_YEAR = (Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR)) * 1000;

	private Context mContext;

	private LayoutInflater mInflater;

	private String[] mItemsSpinner;

    private IOnUserProfileSpinnerItemClickListener mOnUserProfileSpinnerItemClickListner;

	public UserProfileSpinnerAdapter(Context context){
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemsSpinner = context.getResources().getStringArray(
				R.array.user_profile_spinner);
	}

    /**
     * Rejects null and returns this so calls can be chained. Until a listener is set, clicks only
     * send the analytics event and the list stays open.
     */
    public UserProfileSpinnerAdapter setOnUserProfileSpinnerItemClickListner(IOnUserProfileSpinnerItemClickListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener could not be a null");
        }
        mOnUserProfileSpinnerItemClickListner = listener;
        return this;
    }
	
	@Override
	public int getCount() {
		return mItemsSpinner.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is; only a missing one is inflated.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.spiner_user_profile, null);
		}
		final TextView userProfile = (TextView) convertView.findViewById(R.id.spiner_main);

        // The username is read again on every call, so a changed API key shows on the next redraw.
        userProfile.setText(ServerAuditorStorage.getInstance().getApiKey().getUsername());
        return convertView;
	}

    @Override
    public int getViewTypeCount() {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Observers are not stored; the item array is loaded once in the constructor and never changes
     * here.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.spinner_user_profile_dropdown, parent, false);
		}
		final TextView txtTitle = (TextView) convertView
				.findViewById(R.id.spiner_dropdown_title);

		final ProgressBar subscriptProgress = (ProgressBar) convertView.findViewById(R.id.progressBarSubscript);
		final TextView txtToday = (TextView) convertView.findViewById(R.id.textViewToday);
		final TextView txtLeftAt = (TextView) convertView.findViewById(R.id.textViewSubLeftAt);
		
		txtTitle.setText(mItemsSpinner[position]);
		
		// The listener is replaced on every bind, so a recycled row always acts for its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("UserProfileSpinner Adapter", "onClick", mItemsSpinner[position], 0L);
                if (mOnUserProfileSpinnerItemClickListner != null) {
                    // Position 0 is the subscription row, and clicking it only sends the analytics
                    // event.
                    switch (position) {
                        case 1: {
                            mOnUserProfileSpinnerItemClickListner.onClickChangePassword();
                            break;
                        }
                        case 2: {
                            mOnUserProfileSpinnerItemClickListner.onClickLogout();
                            break;
                        }
                    }

                    // Fake BACK button click -> dismiss ActionBar list
                    View v1 = v.getRootView();
                    // A DOWN followed by an UP forms one complete BACK press on the root view.
                    v1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    v1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
		});
		// The subscription row reads the expiry time and an optional server time; both are
		// expected in the yyyy-MM-dd'T'HH:mm:ss GMT form.
		if (position == 0) {
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			String to = mSharedPreferences.getString("SA_SUB_VALID", "");
			String from = mSharedPreferences.getString("SA_SERV_TIME", "");
			if(!TextUtils.isEmpty(to)){
				txtToday.setVisibility(View.VISIBLE);
				txtToday.getTextColors().getDefaultColor();
				txtLeftAt.setVisibility(View.VISIBLE);
				subscriptProgress.setVisibility(View.VISIBLE);
				// With no server time stored, today's date and the remaining time come from the
				// device clock instead.
				if (TextUtils.isEmpty(from)) {
					txtToday.setText(String.format(mContext.getString(R.string.today_is), getDate(System.currentTimeMillis())));
				} else {
					try {
						txtToday.setText(String.format(mContext.getString(R.string.today_is), format(from)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				try {
					txtLeftAt.setText(String.format(mContext.getString(R.string.left_at), format(to)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// If either date fails to parse, result stays 0 and the row shows zero time left
				// but not expired.
				long result = 0;
				try {
					if(TextUtils.isEmpty(from)){
						result = (formatToLong(to)-System.currentTimeMillis());
					} else {
						result = (formatToLong(to)-formatToLong(from));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Dividing milliseconds by 86400 gives thousandths of a day. For example, 10 days
				// (864000000 ms) becomes 10000.
				result = convertToDays(result);
				// Anything up to one day beyond a month is scaled against the month. With 31000,
				// results below 32000 use the month, and larger ones use the year.
				if(result < DAYS_IN_MOUNTH+1000){
					subscriptProgress.setMax(DAYS_IN_MOUNTH);
				} else {
					subscriptProgress.setMax(DAYS_IN_YEAR);
				}
				// A negative result means the expiry is earlier than the reference time, so the
				// row is styled red and the bar becomes indeterminate.
				if (result<0) {
					subscriptProgress.setIndeterminate(true);
					txtLeftAt.setTextColor(Color.RED);
					txtTitle.setText("Subscription has expired");
					txtTitle.setTextColor(Color.RED);
				}else {
					// Colours are reset here because a recycled row may still carry the red expiry
					// styling.
					subscriptProgress.setIndeterminate(false);
					txtLeftAt.setTextColor(txtToday.getTextColors().getDefaultColor());	
					txtTitle.setTextColor(txtToday.getTextColors().getDefaultColor());	
				}
				// The bar fills as time runs out. For example, 10000 left of a 31000 maximum gives
				// a progress of 21000.
				subscriptProgress.setProgress((int) (subscriptProgress.getMax()-result));
			} else {
				// No expiry stored: the date texts are hidden but keep their space, and an
				// indeterminate bar is shown.
				txtToday.setVisibility(View.INVISIBLE);
				txtLeftAt.setVisibility(View.INVISIBLE);
				subscriptProgress.setVisibility(View.VISIBLE);
				subscriptProgress.setIndeterminate(true);
			}
		} else {
			// Other rows hide the subscription views and reset the title colour, since a recycled
			// row-0 view may still be red.
			txtToday.setVisibility(View.GONE);
			txtLeftAt.setVisibility(View.GONE);
			subscriptProgress.setVisibility(View.GONE);
			txtTitle.setTextColor(txtToday.getTextColors().getDefaultColor());
		}
			
		return convertView;
	}

	/**
	 * Expects milliseconds and returns thousandths of a day, not whole days.
	 */
	private long convertToDays(long miliseconds){
		return (miliseconds/60/60/24);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String format(String modDate) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dateTime = sdf.parse(modDate);
		DateFormat unparseformat = new SimpleDateFormat( "dd.MM.yyyy" );
		Calendar today = Calendar.getInstance();
		today.setTime(dateTime);
		DateFormat todaysTime = new SimpleDateFormat( "kk:mm" );
		todaysTime.setTimeZone(TimeZone.getDefault());
		return unparseformat.format( dateTime );
	}

	@SuppressLint("SimpleDateFormat")
	public static long formatToLong(String modDate) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dateTime = sdf.parse(modDate);
        return dateTime.getTime();
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getDate(long milliSeconds) {
	    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(milliSeconds);
	    return formatter.format(calendar.getTime());
	}
}
