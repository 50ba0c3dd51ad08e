/*
 * Receives session text: normal output, and error messages with length.
 */
package com.valmenex.terminal;

public interface OnStandardStreamsEvent {
	void onStdOut(String data);

	void onStdErr(String data, int length);
	
}
