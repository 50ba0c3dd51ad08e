/*
 * Extends the SSH tuning values with terminal display and input preferences, all read by one init
 * call: font, font size, colors, scrollback, shake and volume-key actions, emulation, color scheme
 * and input modes. Font sizes are stored unscaled and multiplied by the scaled screen density, so
 * setDensityScreen must be called before init. With the default density of 0, every scaled size is
 * 0 and the migration is skipped, which is what the three-argument constructor gets. A host record
 * for the connection can override the font size set in the settings.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;

import com.valmenex.terminal.TerminalAdditionalActionsKeys;
import com.valmenex.terminal.TerminalWidget;
import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.SshConnection;

import java.util.ArrayList;
import java.util.List;

public class SshTerminalSessionParameters extends SshSessionParameters {

	/**
	 * Preference flag recording that the one-time font size migration has run.
	 */
	private static final String sIsMigratedFontSizeSettings = "isMigratedFontSize";

	private static final int sShakeThreshold = 800;
	private static final int sMinValueCloseShake = 10;
	private static final int sMinValueShakeSensitivity = 160;

	private TerminalAdditionalActionsKeys mVolumeUpAction;
	private TerminalAdditionalActionsKeys mVolumeDownAction;
	private TerminalAdditionalActionsKeys mShakeAction;

	private int mShakeSensitivity;
	private int mBackBufferSize;
	private boolean mPreventSleeping;
	private int mCursorSpeed;
	private TerminalSettings mSettings;
	private boolean mCanGetOsType;
	private String mEmulationType;
	private boolean mEnableLineInput;
	private boolean mUseAdditionalKeyboard;

	private String mDefaultColorScheme;

	private float mScaledDensity;
	private int mDefaultFontSize;

	public SshTerminalSessionParameters() {
	}

	public SshTerminalSessionParameters(SharedPreferences sp, AssetManager assets, SshConnection connection) {
		super(sp);
		init(sp, assets, connection);
	}

	public void init(final SharedPreferences sp, AssetManager assets, SshConnection connection) {
		super.init(sp);

        mSettings = new TerminalSettings();
        String fontTerminal = sp.getString("fontTerminal", null);
        // An absent preference or "Monospace" keeps the default typeface; any other value is
        // loaded as an asset path.
        if (fontTerminal != null && !fontTerminal.equals("Monospace")) {
            mSettings.setFont(Typeface.createFromAsset(assets, fontTerminal));
        }

		// Cursor speed defaults to 2 when the preference is absent.
		mCursorSpeed = sp.getInt("swipe_timer_serverauditor", 2);

		mVolumeUpAction = new TerminalAdditionalActionsKeys(sp.getString("volumeUp", "Disabled"));
		mVolumeDownAction = new TerminalAdditionalActionsKeys(sp.getString("volumeDown", "Disabled"));
		mShakeAction = new TerminalAdditionalActionsKeys(sp.getString("shake_action", "Disabled"));

		String fontTerminalSize = sp.getString("fontSize", "12");
		String sizeBackBufferString = sp.getString("sizeBackBuffer", "1000");
		int currentFontColor = sp.getInt("colorFont", Color.BLACK);
		int currentBackColor = sp.getInt("colorBack", Color.WHITE);
		int currentCursorColor = sp.getInt("colorCursor", Color.argb(50, 0, 255, 0));
		int currentColorSelection = sp.getInt("colorSelection", Color.argb(100, 0, 0, 0));
		final int shakeSensitivity = sp.getInt("shake_sensitivity", 50);

		// Values below 10 get the fixed 160. Otherwise s maps to (100 - s) * 1600 / 100, so the
		// default 50 gives 800 and 100 gives 0, meaning a higher preference gives a lower stored
		// value.
		if (shakeSensitivity < sMinValueCloseShake){
			mShakeSensitivity = sMinValueShakeSensitivity;
		} else {
			mShakeSensitivity = (100 - shakeSensitivity) * sShakeThreshold * 2 / 100;
		}

		try {
			mBackBufferSize = Integer.parseInt(sizeBackBufferString);
		} catch (NumberFormatException e) {
			// An unparsable scrollback size falls back to 1000 lines, just as font size falls back
			// to 12.
			mBackBufferSize = Integer.parseInt("1000");
		}
		int fontSize;

		try {
			fontSize = Integer.parseInt(fontTerminalSize);
		} catch (NumberFormatException e) {
			fontSize = Integer.parseInt("12");
		}

		/* Migrate settings Font size getting difference between density of screen on previos version and current */
		if (!sp.getBoolean(sIsMigratedFontSizeSettings, false) && mScaledDensity > 0) {
			/* The migration is needed only at one time */
			if(fontSize != 12) {
				/* 12 is the default value and is not migrated */
				fontSize = (int) (fontSize / mScaledDensity);
				// The migrated unscaled size is written back so later runs read it directly; the
				// migration waits until a nonzero density is known.
				sp.edit().putString("fontSize", Integer.toString(fontSize)).commit();
			}
			// The flag is set even when the size was 12, so the migration runs at most once per
			// preference store.
			sp.edit().putBoolean(sIsMigratedFontSizeSettings, true).commit();
		}

		/* If fontSize is in accepted range ([2..72]) than set fontSize otherwise set default value */
		if (fontSize <= 72 && fontSize >= 2) {
			// For example, a preference of 14 at density 2.0 gives 28 for both fields, while 80 is
			// out of range and gives 24.
			mSettings.setFontSize((int) (fontSize * mScaledDensity));
			mDefaultFontSize = (int) (fontSize * mScaledDensity);
		} else {
			mSettings.setFontSize((int) (12 * mScaledDensity));
			mDefaultFontSize = (int) (12 * mScaledDensity);
		}

		// Any lookup failure, such as a missing uri record, is logged and keeps the
		// preference-based size.
		try {
			HostsDBAdapter hostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
			UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();

			SshUri sshUri = urisDBAdapter.getItemByUri(connection.getUri());
			HostDBModel hostDBModel = hostsDBAdapter.getItemByUriId(sshUri.getId());

			/* If the font size for host is specified set value */
			if (hostDBModel != null && hostDBModel.getFontSize() != -1) {
				// The override changes only the settings, not mDefaultFontSize, which
				// initViewPagerView uses as its fallback.
				mSettings.setFontSize((int) (hostDBModel.getFontSize() * mScaledDensity));
			}

		} catch (Exception e){
			e.printStackTrace();
		}

		mPreventSleeping = sp.getBoolean("preventSleeping", false);

		mSettings.setTerminalBackColor(currentBackColor);
		mSettings.setTerminalForeColor(currentFontColor);
		mSettings.setTerminalCursorColor(currentCursorColor);
		mSettings.setTerminalSelectionColor(currentColorSelection);

		mCanGetOsType = sp.getBoolean("host_os_permission", true);

		mEmulationType = sp.getString("emulationkey", "xterm");

		// Falls back to the global default scheme name from the terminal library.
		mDefaultColorScheme = sp.getString("color_scheme_settings", TerminalColorSchemes.getDefaultColorSchemeNameGlobal());

		mEnableLineInput = sp.getBoolean("input_line_mode", false);
		mUseAdditionalKeyboard = sp.getBoolean("additional_popup_showing_settings", true);
	}

	public TerminalAdditionalActionsKeys getVolumeUpAction() {
		return mVolumeUpAction;
	}

	public TerminalAdditionalActionsKeys getVolumeDownAction() {
		return mVolumeDownAction;
	}

	public TerminalAdditionalActionsKeys getShakeAction() {
		return mShakeAction;
	}

	public int getShakeSensitivity() {
		return mShakeSensitivity;
	}

	public int getBackBufferSize() {
		return mBackBufferSize;
	}

	public boolean isPreventSleeping() {
		return mPreventSleeping;
	}

	public int getCursorSpeed() {
		return mCursorSpeed;
	}

	public TerminalSettings getSettings() {
		return mSettings;
	}

	public boolean isCanGetOsType() {
		return mCanGetOsType;
	}

	public String getEmulationType() {
		return mEmulationType;
	}

	public String getDefaultColorScheme() {
		return mDefaultColorScheme;
	}

	public boolean isEnabledLineInput() {
		return mEnableLineInput;
	}

	public boolean isUseAdditionalKeyboard() {
		return mUseAdditionalKeyboard;
	}

	/**
	 * EDIT_MODE comes first and PREVIEW_MODE last, with INPUT_LINE_MODE between them only when
	 * line input is on, so that setting off gives two entries.
	 */
	public List<TerminalWidget.TerminalMode> getModeOrder() {
		List<TerminalWidget.TerminalMode> modes = new ArrayList<>();
		modes.add(TerminalWidget.TerminalMode.EDIT_MODE);
		if (mEnableLineInput) modes.add(TerminalWidget.TerminalMode.INPUT_LINE_MODE);
		modes.add(TerminalWidget.TerminalMode.PREVIEW_MODE);
		return modes;
	}

	/**
	 * Must be called before init, which reads this value for scaling and to decide whether to
	 * migrate.
	 */
	public void setDensityScreen(float densityScaled){
		mScaledDensity = densityScaled;
	}

	public float getScaledDensity(){
		return mScaledDensity;
	}

	public int getDefaultFontSize(){
		return mDefaultFontSize;
	}

}
