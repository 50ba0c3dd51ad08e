package com.server.auditor.ssh.client;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.server.auditor.ssh.client.services.PinCodeService;

/**
 * Lock screen that PinCodeService starts (action pin_screen_action_enter) when the app returns
 * after the PIN delay has passed. It does not extend SshBaseFragmentActivity, whose onStart would
 * tell PinCodeService again that the app came back.
 */
public class PinScreenActivity extends SherlockFragmentActivity {

	/**
	 * Preference key under which the PIN is stored; enterPinCode compares the typed text with it
	 * as plain strings.
	 */
	private static final String PIN_CODE_PREF = "pin_screen_intent_code";

	private SharedPreferences mSharedPrefs;
	private EditText mEditTextPin;
	private TextView mTextViewInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_screen);
		getSupportActionBar().hide();

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEditTextPin = (EditText) findViewById(R.id.editTextPinCode);
		mTextViewInfo = (TextView) findViewById(R.id.textViewPinInfo);
	}

	/**
	 * Click handler for the enter button. A match unlocks the app and closes this screen; a miss
	 * clears the field and shows the wrong PIN message.
	 */
	public void enterPinCode(View view) {
		String pin = mEditTextPin.getText().toString();
		if (pin.equals(mSharedPrefs.getString(PIN_CODE_PREF, ""))) {
			// commit() writes synchronously, so the flag is stored before finish() returns to the
			// app.
			mSharedPrefs.edit().putBoolean(PinCodeService.PIN_CODE_TIME_LEFT, false).commit();
			finish();
		} else {
			mEditTextPin.setText("");
			mTextViewInfo.setText(R.string.pin_screen_wrong_pin);
		}
	}

	@Override
	public void onBackPressed() {
		// The app stays locked behind this screen: back leaves it instead of revealing it.
		moveTaskToBack(true);
	}
}
