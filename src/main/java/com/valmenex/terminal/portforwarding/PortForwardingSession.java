/*
 * Holds one SSH connection used only for port forwarding, plus the running forwards on it, keyed
 * by rule id. connect starts a thread that opens the channel and then starts each rule given to
 * the constructor, collecting failure messages into one onFailedStarts call; startPFRule(List)
 * does the same for later rules on the caller's thread. disconnect stops every forward before
 * closing the channel, and stopPFRule stops a single forward. Results go to the IPFStateListener,
 * so setPFStateListener must be called before connect or any start or stop; connection failures go
 * to the SessionStateChanged listener when one is set.
 */
package com.valmenex.terminal.portforwarding;

import android.util.SparseArray;

import com.valmenex.terminal.ISession;
import com.valmenex.terminal.SessionStateChanged;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.ssh.SshClient;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PortForwardingSession implements ISession {

    /**
     * SparseArray keys are ints, so rule ids arrive as long and are cast to int in startPFRule and
     * stopPFRule.
     */
    private SparseArray<RuleController> mPFRulesControllers = new SparseArray<RuleController>();
    private PortForwardingSessionChannel mSessionChannel;
    private SessionStateChanged mOnSshSessionStateChanged;
    private Runnable mConnectThreadRunnable;
    private Thread mConnectThread;
    private IPFStateListener mPFStateListener = null;

    public PortForwardingSession(PortForwardingSessionChannel sessionChannel, final List<IPFRule> rules) {
        init(sessionChannel, rules);
    }

    private void init(PortForwardingSessionChannel sessionChannel, final List<IPFRule> rules) {
        mSessionChannel = sessionChannel;
        // Built once in init, so every connect runs the same steps on a new thread. The rules list
        // is captured here and cleared after the first run, so a later connect only opens the
        // channel and starts no rules.
        mConnectThreadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mSessionChannel.setConnected(true);
                } catch (Exception e) {
                    CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
                    onConnectionFailed(e);
                    return;
                }
                // A failing rule does not stop the others; its message is kept, and all messages
                // are reported together after the loop.
                ArrayList<String> messageList = new ArrayList<String>();
                for (IPFRule i: rules) {
                    try {
                        startPFRule(i.getId(), i);
                    } catch (Exception e) {
                        messageList.add(e.getMessage());
                    }
                }
                rules.clear();
                if (!messageList.isEmpty())
                    mPFStateListener.onFailedStarts(messageList);
            }
        };
    }

    private void onConnectionFailed(Exception e) {
        if (mOnSshSessionStateChanged != null) {
            mOnSshSessionStateChanged.onConnectionFailed(e);
        }
    }

    @Override
    public void connect() {
        // A fresh Thread is created on each call because a Thread object cannot be started twice.
        mConnectThread =  new Thread(mConnectThreadRunnable);
        mConnectThread.start();
    }

    @Override
    public void disconnect() {
        // When the channel is not connected, the whole method is skipped and the controllers stay
        // in the map.
        if (mSessionChannel.isOpened()) {
            ArrayList<String> messageList = new ArrayList<String>();
            // walk backwards so removing an entry does not shift the ones still to visit
            for (int i = mPFRulesControllers.size() - 1; i >= 0; i--) {
                try {
                    mPFRulesControllers.valueAt(i).stopPF();
                    // Only a controller that stopped without error is removed; one that failed
                    // stays in the map, and its message goes to onFailedStops.
                    mPFRulesControllers.remove(mPFRulesControllers.keyAt(i));
                } catch (JSchException e) {
                    messageList.add(e.getMessage());
                }
            }
            if (!messageList.isEmpty())
                mPFStateListener.onFailedStops(messageList);
            try {
                // The channel is closed after the loop, whether or not some forwards failed to
                // stop.
                mSessionChannel.setConnected(false);
            } catch (Exception e) {
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
                e.printStackTrace();
                onConnectionFailed(e);
            }
        }
    }

    public void setOnSessionStateChangedListener(SessionStateChanged onSshSessionStateListener) {
        // The listener is handed to the channel and also kept for onConnectionFailed; without a
        // channel the call is ignored.
        if (mSessionChannel != null) {
            mSessionChannel.setOnSessionStateChanged(onSshSessionStateListener);
            mOnSshSessionStateChanged = onSshSessionStateListener;
        }
    }

    public void setKnownHostsFile(File input) {
        mSessionChannel.setKnownHostsFile(input);
    }

    @Override
    public Session getSession() {
        return mSessionChannel.getSession();
    }

    @Override
    public SshClient getClient() {
        return mSessionChannel;
    }

    private boolean startPFRule(long pfId, IPFRule rule) throws Exception {

        RuleController controller = RuleController.createController(this, rule);
        controller.startPF();
        // The controller is stored only after startPF succeeds, so a failed rule leaves no entry;
        // put replaces an existing entry with the same id.
        mPFRulesControllers.put((int) pfId, controller);
        // updatePFRule runs only when the rule reports a changed local port, for example a local
        // rule that asked for port 0; onChanged follows every successful start.
        if (rule.isLocalPortChanged()) {
            mPFStateListener.updatePFRule(rule);
        }
        mPFStateListener.onChanged();
        return true;
    }

    public void startPFRule(final List<IPFRule> rules) {
        ArrayList<String> messageList = new ArrayList<String>();
        for (IPFRule i: rules) {
            try {
                startPFRule(i.getId(), i);
            } catch (Exception e) {
                messageList.add(e.getMessage());
            }
        }
        rules.clear();
        if (!messageList.isEmpty())
            mPFStateListener.onFailedStarts(messageList);
    }

    public boolean stopPFRule(long pfId) {
        RuleController controller = mPFRulesControllers.get((int)pfId);
        try {
            // If stopping throws, the controller stays in the map and false is returned; removal
            // and onChanged happen only after a successful stop.
            controller.stopPF();
        } catch (JSchException e) {
            mPFStateListener.onFailedStop(e.getMessage());
            return false;
        }
        mPFRulesControllers.remove((int)pfId);
        mPFStateListener.onChanged();
        return true;
    }

    public Set<Integer> getPFIdsSet() {
        // Builds a new set of the ids currently held, which are the rules that were started and
        // not yet stopped.
        Set<Integer> s = new HashSet<Integer>();
        for (int i = 0; i < mPFRulesControllers.size(); i++) {
            s.add(mPFRulesControllers.keyAt(i));
        }
        return s;
    }

    public void setPFStateListener(IPFStateListener listener) {
        mPFStateListener = listener;
    }

    /**
     * The plural callbacks carry the messages gathered from a batch of starts or stops;
     * onFailedStop carries the message from one stopPFRule call.
     */
    public static interface IPFStateListener {
        public void onFailedStart(String message);

        public void onFailedStarts(ArrayList<String> message);

        public void onFailedStop(String message);

        public void onFailedStops(ArrayList<String> message);

        public void updatePFRule(IPFRule rule);

        public void onChanged();
    }
}
