/*
 * Single-method callback that hands a text string to its implementer.
 */
package com.valmenex.terminal.exec;

public interface OnOutputListener {
	public void onOutput(String text);
}
