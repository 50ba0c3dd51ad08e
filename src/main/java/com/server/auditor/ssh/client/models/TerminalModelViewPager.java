/*
 * Bundles the widget, session, URI and alias for one terminal page. All four are set once in the
 * constructor, and only getters follow, so the references cannot be swapped after creation.
 */
package com.server.auditor.ssh.client.models;

import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.TerminalWidget;

import java.net.URI;

public class TerminalModelViewPager {

    private TerminalWidget mTerminalWidget;
    private TerminalSession mSession;
    private URI mSessionUri;
    private String mAlias;

    /**
     * No argument is checked, so null is stored as given.
     */
    public TerminalModelViewPager(TerminalWidget widget, TerminalSession session, URI uri, String alias) {
        mTerminalWidget = widget;
        mSession = session;
        mSessionUri = uri;
        mAlias = alias;
    }

    public TerminalWidget getTerminalWidget() {
        return mTerminalWidget;
    }

    public TerminalSession getTerminalSession() {
        return mSession;
    }

    public URI getSessionUri() {
        return mSessionUri;
    }

    public String getAlias() {
        return mAlias;
    }
}
