package com.valmenex.terminal.gestures;

/**
 * Mode for pinch motion
 *
 */
enum Mode {
    /**
     * unset
     */
    NONE,
    /**
     * Zoom
     */
    ZOOM
}
