/*
 * Actions chosen from the selection popup; TerminalSelectPopup forwards each menu item click to
 * one of these.
 */
package com.valmenex.terminal.selective;

public interface OnSelectFinishListener {
    public void copy();
    public void selectAll();
    public void paste();
    public void google();
    public void serverFault();
}
