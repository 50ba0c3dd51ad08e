/*
 * Callback that receives the list of file paths found by an SD card key search.
 */
package com.server.auditor.ssh.client.keymanager;

import java.util.List;

public interface IOnSdSearchFinished {
    public void onSearchFinished(List<String> pathsList);
}
