/*
 * Extends a connection with a map of display settings for each session, keyed by an int session
 * id. getIds lists those ids, and changeURIsParameters copies one session's colour scheme and
 * charset onto the connection.
 */
package com.server.auditor.ssh.client.models;

import android.util.SparseArray;

import java.net.URI;

import org.apache.commons.lang3.Validate;

public class SshCurrentUri extends SshConnection {

    /**
     * Both constructors replace this empty map.
     */
    private SparseArray<SshCurrentUriParameters> mSessionsParameter = new SparseArray<SshCurrentUriParameters>();

    public SshCurrentUri(SshCurrentUri uri) {
        super(uri.getUri(), uri.getAlias(), uri.getColorScheme(), uri.getFontSize(), uri.getCharset());
        // The map is shared, not copied, so entries added through either object show up in both.
        mSessionsParameter = uri.mSessionsParameter;
    }

    public SshCurrentUri(URI uri, SparseArray<SshCurrentUriParameters> sessions, String alias,
                         String colorScheme, int fontSize, String charset) {
        super(uri, alias, colorScheme, fontSize, charset);
        // Commons Lang throws NullPointerException here if the map is null.
        Validate.notNull(sessions, "Current sessions parameters is null");
        mSessionsParameter = sessions;
    }

    public int[] getIds() {
        int[] ids = new int[mSessionsParameter.size()];
        for (int i = 0; i < ids.length; i++) {
            // keyAt goes through keys in ascending order, so keys 7 and 3 give [3, 7].
            ids[i] = mSessionsParameter.keyAt(i);
        }
        return ids;
    }

    public void changeURIsParameters(int id) {
        // An id that is not in the map gives null here, and the next line then throws; the font
        // size is not applied.
        SshCurrentUriParameters parameters = mSessionsParameter.get(id);
        setColorScheme(parameters.getColorScheme());
        setCharset(parameters.getCharset());
    }

    public SshCurrentUriParameters getCurrentParameters(int id) {
        return mSessionsParameter.get(id);
    }
}
