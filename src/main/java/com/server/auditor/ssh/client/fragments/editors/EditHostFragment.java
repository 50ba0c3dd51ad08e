/*
 * Edits one saved SSH host in a form inherited from ConnectionFilItem and keeps an optional
 * in-memory copy of the connection in step with that form. Each overridden setter writes to the
 * copy when one exists and then to the form field. fill() pushes a connection into the form
 * through the superclass setters, so it leaves the copy alone. Before it opens the key chooser,
 * the fragment snapshots the current form into the copy, and the next onStart refills the form
 * from it unless an edited URI is set. getNewConnection drops the copy before it builds its
 * result.
 */
package com.server.auditor.ssh.client.fragments.editors;

import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.exceptions.EditConnectionException;
import com.server.auditor.ssh.client.exceptions.IllegalFieldsValue;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

public class EditHostFragment extends ConnectionFilItem {
    /**
     * Snapshot of unsaved form values. While it is null, the setter overrides update only the
     * form.
     */
    private SshConnectionWithAuthentication mConnection = null;

    public EditHostFragment() {
        super(StateFragmentNavigation.EditHost);
    }

    public EditHostFragment(StateFragmentNavigation state) {
        super(state);
    }

    /**
     * -1 means no host is being edited, and getEditedItemId throws while the field holds that
     * value.
     */
    private long mEditedItemId = -1;

    @Override
    public void onStart() {
        super.onStart();
        mCheckableImageView.setVisibility(View.INVISIBLE);
        // The saveAndConnect flag is cleared on every start, before the form is refilled.
        saveAndConnect = false;
        // fill runs before the key-manager listener is attached, so any saved snapshot is restored
        // first.
        fill();
        createKeyManagerClickListener();
    }

    private void createKeyManagerClickListener() {
        mGoToKeyManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The snapshot is taken without field validation. If it throws, the error is
                    // only printed, mConnection keeps its previous value, and navigation to the
                    // key chooser still happens.
                    mConnection = EditHostFragment.super.getNewConnectionUnChecked();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mManager.chooseSshKey(mFragmentState);
            }
        });
    }

    public void setEditPasswordFocus() {
        mPassword.requestFocus();
    }

    @Override
    public void setHost(String host) {
        if (mConnection != null)
            mConnection.setHost(host);
        super.setHost(host);
    }

    @Override
    public void setPort(String port) {
        // When a snapshot exists, a non-numeric port makes Integer.parseInt throw
        // NumberFormatException, and the form field is then not updated.
        if (mConnection != null)
            mConnection.setPort(Integer.parseInt(port));
        super.setPort(port);
    }

    @Override
    public void setUser(String user) {
        if (mConnection != null)
            mConnection.setUser(user);
        super.setUser(user);
    }

    @Override
    public void setPassword(String password) {
        if (mConnection != null)
            mConnection.getAuthentication().setPassword(password);
        super.setPassword(password);
    }

    @Override
    public void setAlias(String alias) {
        if (mConnection != null)
            mConnection.setAlias(alias);
        super.setAlias(alias);
    }

    @Override
    public void setColorSchemeText(String text) {
        if (mConnection != null)
            mConnection.setColorScheme(text);
        super.setColorSchemeText(text);
    }

    @Override
    public void setFontSize(int fontSize) {
        if (mConnection != null)
            mConnection.setFontSize(fontSize);
        super.setFontSize(fontSize);
    }

    @Override
    public void setVisibilityOfDetachButton() {
        // The detach button is always shown here. The Password and default branches of
        // updateAutheticationState hide it directly instead of calling this method.
        mDetachKey.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCharset(String charset) {
        if (mConnection != null)
            mConnection.setCharset(charset);
        super.setCharset(charset);
    }

    @Override
    public void setSshKey(SshKeyDBModel key) {
        if (mConnection != null)
            mConnection.getAuthentication().setSshKey(key);
        super.setSshKey(key);
    }

    @Override
    public SshConnectionWithAuthentication getNewConnection() throws IllegalFieldsValue {
        // Clearing the snapshot first means later setter calls no longer write into a stale copy.
        mConnection = null;
        return super.getNewConnection();
    }

    private void fill() {
        // mEditedUri takes priority. If it is null and no snapshot exists, fill(null) does
        // nothing.
        if (mEditedUri != null)
            fill(mEditedUri);
        else fill(mConnection);
    }

    public void fill(SshConnectionWithAuthentication connection) {
        if (connection != null) {
            // The superclass setters are used so that mConnection is not rewritten with its own
            // values.
            super.setHost(connection.getHost());
            // The port is formatted with "%s", so 22 becomes "22".
            super.setPort(String.format("%s", connection.getPort()));
            super.setUser(connection.getUser());
            super.setAlias(connection.getAlias());
            super.setColorSchemeText(connection.getColorScheme());
            super.setFontSize(connection.getFontSize());
            super.setCharset(connection.getCharset());
            Authentication auth = connection.getAuthentication();
            // This step goes through the overridden setPassword and setSshKey, so it does update
            // mConnection when a snapshot is set.
            updateAutheticationState(auth);
        }
    }

    private void updateAutheticationState(Authentication auth) {

        // A null authentication throws NullPointerException here, which setTempConnection catches.
        switch (auth.getType()) {

            case Password:

                setPassword(auth.getPassword());
                setSshKey(null);
                setTextViewOfPublicKey(R.string.hint_for_pager);
                setKeyThere(false);
                mDetachKey.setVisibility(View.GONE);
                break;

            case Key:
                setPassword("");
                setSshKey(auth.getSshKey());
                // Order matters here: setSshKey runs before mSshKeyDBModel is read for its label.
                setTextViewOfPublicKey(mSshKeyDBModel.getLabel());
                setKeyThere(true);
                setVisibilityOfDetachButton();
                break;

            case PasswordAndKey:
                setPassword(auth.getPassword());
                setSshKey(auth.getSshKey());
                setTextViewOfPublicKey(mSshKeyDBModel.getLabel());
                setKeyThere(true);
                setVisibilityOfDetachButton();
                break;

            default:
                setPassword("");
                setSshKey(null);
                setTextViewOfPublicKey(R.string.hint_for_pager);
                setKeyThere(false);
                mDetachKey.setVisibility(View.GONE);
                break;
        }


    }

    public void setTempConnection(SshConnectionWithAuthentication connection) {
        mConnection = connection;
        try {
            // If fill throws NullPointerException, for example on a null authentication, the
            // exception is only printed. mConnection stays assigned even though the form may be
            // partly filled.
            fill(connection);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setEditedItemId(long id) {
        mEditedItemId = id;
    }

    public int getEditedItemId() throws EditConnectionException {
        // The long is narrowed to int, so ids outside the int range wrap. -1 stays -1 and triggers
        // the exception.
        int temp = Long.valueOf(mEditedItemId).intValue();
        if (temp == -1)
            throw new EditConnectionException("Edited not host");
        return temp;
    }

}
