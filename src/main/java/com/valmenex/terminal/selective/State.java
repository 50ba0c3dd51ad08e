/*
 * Enumerates two states for the selection package, copy and paste.
 */
package com.valmenex.terminal.selective;

enum State {
    copy, paste
}
