/*
 * Adds SSH prompts for password, passphrase, host-key yes/no, and exec-channel connection state.
 */
package com.valmenex.terminal;

public interface SshSessionStateChanged extends SessionStateChanged {
    public void onPromptPassword();

    public void onPromptPassphrase();

    public void onPromptYesNo(String hosts);

    public void onExecChannelConnected(boolean connected);
}
