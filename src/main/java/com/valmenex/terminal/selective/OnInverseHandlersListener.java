/*
 * Interface through which the selection drawing code reports, on each draw, whether the start or
 * end handle was drawn swapped.
 */
package com.valmenex.terminal.selective;

public interface OnInverseHandlersListener {
    public void onInverseStartHandlers(boolean hideBottom);
    public void onInverseEndHandlers(boolean hideBottom);
}
