/*
 * Callbacks for manager-level selection events: search and copy requests that carry a query and a
 * type id, paste, cancel, toggles for the keyboard gesture and the ScBar, and scroll offsets.
 */
package com.valmenex.terminal.selective;

public interface OnManagerEventsListener {
    public void onServerFault(String query, int serverTypeId);
    public void onGoogle(String query, int searchTypeId);
    public void onCopy(String query, int copyTypeId);
    public void onPaste();
    public void onCancel();
    public void onActivateKeyboardGesture(boolean mIsActivateKeyboard);
    public void onActivateScBar(boolean mIsActivateScBar);
    public void onScroll(int offset, boolean isDragHandle);
}
