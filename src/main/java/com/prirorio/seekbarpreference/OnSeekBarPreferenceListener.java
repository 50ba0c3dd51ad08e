/*
 * Callback interface that receives a seek bar preference's integer progress value.
 */
package com.prirorio.seekbarpreference;

public interface OnSeekBarPreferenceListener {
	public void onSeekBarListener(int progress);
}
