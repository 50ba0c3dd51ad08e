/*
 * Callbacks that start and stop a countdown timer, passing no data.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IBackgroundWorking {
    public void onStartCountDownTimer();

    public void onStopCountDownTimer();
}
