/*
 * Shows one help page with a close image that forwards taps to a listener. newInstance stores the
 * listener in a static field, so every instance calls the most recently supplied listener.
 */
package com.server.auditor.ssh.client.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.server.auditor.ssh.client.R;

public class HelpFragment extends Fragment {

	private static final String bundleKeyPageNumber = "bundle_key_page_number";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The int stored under the page key is inflated as a layout resource id, and that layout
		// must contain imageViewCloseBtn.
		final View v = inflater.inflate(
				getArguments().getInt(bundleKeyPageNumber), null);
		ImageView btnCloseImageView = (ImageView) v
				.findViewById(R.id.imageViewCloseBtn);
		btnCloseImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mListener.onCloseBtnClicked();
			}
		});
		return v;
	}

	/**
	 * Static and shared by all instances; set only by newInstance.
	 */
	private static IOnCloseBtnClickListener mListener;

	public static HelpFragment newInstance(int page,
			IOnCloseBtnClickListener onCloseBtnClickListener) {
		mListener = onCloseBtnClickListener;
		HelpFragment f = new HelpFragment();
		Bundle b = new Bundle();
		b.putInt(bundleKeyPageNumber, page);
		f.setArguments(b);
		return f;
	}

}
