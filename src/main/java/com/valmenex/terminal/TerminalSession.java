/*
 * Connects a terminal display to a session channel in both directions: output text from the
 * channel is queued by a stream callback, then drained on a separate parser thread that parses it
 * into the display and flushes it, while keystrokes and key codes are encoded and sent to the
 * channel only while it is open. connect() starts the parser thread and then a connect thread. The
 * connect thread sizes the channel, marks it connected and, when an exec connection exists, runs
 * it on a third thread. mBufferQueue is the only state shared between the callback and the parser;
 * its own monitor guards it and carries the wait/notify signals that throttle the producer.
 * disconnect() closes the channel and stops and joins the parser thread.
 */
package com.valmenex.terminal;

import android.util.Log;

import com.valmenex.terminal.buffer.TerminalStrParser;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.display.TerminalDisplay;
import com.valmenex.terminal.display.TerminalDisplayFactory;
import com.valmenex.terminal.display.TerminalDrawerManager;
import com.valmenex.terminal.exec.ExecConnection;
import com.valmenex.terminal.exec.GetOSConnection;
import com.valmenex.terminal.ssh.SshClient;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

public class TerminalSession implements ISession {
    private final static String TAG = "TerminalSession";

    private TerminalStateChanged mOnTerminalStateChangedListener;
    private SshSessionStateChanged mOnTerminalSessionStateChanged;

    private TerminalDisplay mTerminalDisplay;
    private TerminalStrParser mTerminalStrParser;

    private ISessionChannel mSessionChannel;
    private Reader mRunnableReader;

    private Thread mThreadReader;
    private Thread mConnectThread;
    private Thread mExecThread;

    /**
     * Holds text chunks between the channel's stdout callback (producer) and Reader (consumer).
     * Every access is synchronized on the queue itself, and the same monitor carries both the
     * "data available" and the "queue drained" notifications.
     */
    private final Queue<String> mBufferQueue = new LinkedList<String>();

    private int mWidth;
    private int mHeight;

    private ExecConnection mExecConnection;

    /**
     * Consumer loop: waits while the queue is empty, moves every queued chunk into its private
     * queue under the lock, and wakes a producer blocked at the size limit. It then parses and
     * flushes outside the lock, so a slow parse never holds up the producer.
     */
    class Reader implements Runnable {

        private Queue<String> mTempCharQueue = new LinkedList<String>();
        /**
         * Cleared by disconnect(); volatile so this thread sees the change without holding a lock.
         */
        public volatile boolean isRun = true;
        @Override
        public void run() {
            Thread.currentThread().setName("ParserThread");
            while(isRun) {
                synchronized (mBufferQueue) {
                    // Checking isRun under the lock means a stop set before this point skips the
                    // wait, and a stop set later is delivered by disconnect()'s notify on the same
                    // monitor.
                    if (mBufferQueue.isEmpty() && isRun) {
                        try {
                            // Guarded by an if rather than a loop, so an interrupt or early wakeup
                            // only yields an empty batch and the outer loop runs again.
                            mBufferQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mTempCharQueue.addAll(mBufferQueue);
                    mBufferQueue.clear();
                    // Releases onStdOut if it is blocked after reaching the size limit.
                    mBufferQueue.notify();
                }
                // Also stops on isRun, so disconnect() does not wait for a large backlog to be
                // parsed.
                while (!mTempCharQueue.isEmpty() && isRun) {
                    String str = mTempCharQueue.poll();
                    mTerminalStrParser.parse(str);
                    // Each chunk gets its own flush, so the display is redrawn once per received
                    // string rather than once per batch.
                    mTerminalDisplay.makeFlushDisplay();
                }
            }
        }
    }

    /**
     * Runs on the connect thread. The exec connection starts only after setConnected succeeds. Any
     * exception goes to the global exception callback and then to the session state listener
     * through onConnectionFailed.
     */
    private Runnable mConnectThreadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                prepareSessionChannel(mSessionChannel, getWidth(), getHeight());
                mSessionChannel.setConnected(true);
                mSessionChannel.resize(mTerminalDisplay.getRowsCount(), mTerminalDisplay.getColumnsCount(), getWidth(), getHeight());

                if (mExecConnection != null) {
                    mExecThread = new Thread(mExecConnectRunnable);
                    mExecThread.start();
                }
            }
            catch (Exception exception) {
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(exception);
                exception.printStackTrace();

                onConnectionFailed(exception);
            }
        }
    };

    private Runnable mExecConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // status is false when no exec connection exists; the listener, if set, is told either
            // way.
            boolean status = mExecConnection != null && mExecConnection.connect(getSession());

            if (mOnTerminalSessionStateChanged != null) {
                mOnTerminalSessionStateChanged.onExecChannelConnected(status);
            }
        }
    };

    /**
     * Producer side, called by the channel for each piece of output; stderr output is ignored.
     */
    private OnStandardStreamsEvent onStandardStreamsEvent = new OnStandardStreamsEvent() {

        @Override
        public void onStdOut(final String ch) {
            synchronized (mBufferQueue) {
                mBufferQueue.add(ch);
                Log.i(TAG, "NetworkStreamReader : size queue = " + Integer.toString(mBufferQueue.size()));
                // Wakes the reader if it is waiting on an empty queue.
                mBufferQueue.notify();
                try {
                    // block the stream reader until the parser thread drains the queue
                    if (mBufferQueue.size() >= 50) {
                        // With the limit of 50, the 50th queued chunk blocks this thread until the
                        // reader takes the batch and calls notify.
                        mBufferQueue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStdErr(String data, int extendedType) {
        }
    };

    /**
     * Replies the display generates go straight back over the channel as raw bytes; resize
     * requests are only forwarded to the state listener, if one is set.
     */
    private TerminalDisplayQuery onTerminalDisplayStateQueryListener = new TerminalDisplayQuery() {
        @Override
        public void onTerminalQuery(byte[] answer) {
            mSessionChannel.sendBytes(answer);
        }

        @Override
        public void onResizeRequest(int rows, int columns) {
            if(mOnTerminalStateChangedListener != null) {
                mOnTerminalStateChangedListener.onInternalResizeRequest(rows, columns);
            }
        }
    };

    /**
     * getOS selects a GetOSConnection, which the connect thread runs after the channel is
     * connected.
     */
    public TerminalSession(int rows, int columns, int width, int height, ISessionChannel sessionChannel, boolean useSftpConnection, boolean getOS) {
        if (getOS) {
            mExecConnection = new GetOSConnection();
        }
        init(rows, columns, width, height, sessionChannel);
    }

    /**
     * The display is created from the channel's emulation type and must exist before the parser
     * that writes into it.
     */
    private void init(int rows, int columns, int width, int height, ISessionChannel sessionChannel) {
        mTerminalDisplay = TerminalDisplayFactory.createTerminalDisplay(sessionChannel.getEmulationType(), rows, columns);
        mTerminalDisplay.setOnTerminalDisplayQueryListener(onTerminalDisplayStateQueryListener);
        this.mSessionChannel = sessionChannel;
        this.mSessionChannel.setOnStandardStreamsListener(onStandardStreamsEvent);
        setWidth(width);
        setHeight(height);
        mTerminalStrParser = new TerminalStrParser(mTerminalDisplay);
    }


    private void prepareSessionChannel(ISessionChannel sessionChannel, int width, int height) {
        sessionChannel.resize(mTerminalDisplay.getRowsCount(), mTerminalDisplay.getColumnsCount(),
                width, height);
    }

    private void onConnectionFailed(Exception exception) {
        if(mOnTerminalSessionStateChanged != null) {
            mOnTerminalSessionStateChanged.onConnectionFailed(exception);
        }
    }

    @Override
    public void connect() {
        mRunnableReader = new Reader();
        mThreadReader = new Thread(mRunnableReader);
        mThreadReader.start();
        mConnectThread = new Thread(mConnectThreadRunnable);
        mConnectThread.start();
    }

    @Override
    public void disconnect() {
        if (mExecConnection != null) {
            mExecConnection.disconnect();
        }
        // Channel teardown below runs only while the channel reports open; the reader thread is
        // stopped either way.
        if(mSessionChannel.isOpened()) {
            try {
                mSessionChannel.setConnected(false);
            } catch (Exception exception) {
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(exception);
                exception.printStackTrace();

                onConnectionFailed(exception);

            }
            mTerminalDisplay.discardBitmap(TerminalDrawerManager.ViewTypeSize.SMALL_PREVIEW);
        }
        if (mRunnableReader != null) {
            mRunnableReader.isRun = false;
            // The notify is issued under the lock so a reader waiting on an empty queue wakes,
            // sees isRun false and exits; join then blocks the caller until it has.
            synchronized (mBufferQueue) {
                mBufferQueue.notify();
            }
            try {
                mThreadReader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Input is dropped silently when the channel is not open; text is encoded with the channel's
     * charset.
     */
    public void acceptString(String string) {
        if(mSessionChannel.isOpened()) {
            try {
                mSessionChannel.sendBytes(string.getBytes(mSessionChannel.getCharset()));
            } catch (UnsupportedEncodingException unsupportedEncoding) {
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(unsupportedEncoding);
                unsupportedEncoding.printStackTrace();

            }
        }
    }

    public void acceptSymbol(byte b) {
        if(mSessionChannel.isOpened()) {
            byte[] result = new byte[1];
            result[0] = b;
            mSessionChannel.sendBytes(result);
        }
    }

    public void acceptSymbol(char character) {
        if(mSessionChannel.isOpened()) {
            String s = new String(new char[]{character});
            try {
                mSessionChannel.sendBytes(s.getBytes(mSessionChannel.getCharset()));
            } catch (UnsupportedEncodingException unsupportedEncoding) {
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(unsupportedEncoding);
                unsupportedEncoding.printStackTrace();
            }
        }
    }

    /**
     * When the channel is closed, this falls back to acceptSymbol(char), which also drops input,
     * so ctrl and alt have no effect. Alt sends an escape prefix first: alt with 'x' sends 0x1B,
     * then 'x'.
     */
    public void acceptSymbol(char character, boolean ctrl, boolean alt) {
        if(!mSessionChannel.isOpened()) {
            acceptSymbol(character);
            return;
        }
        char resultCharacter = character;
        if(ctrl) {
            resultCharacter = TerminalKeyConverter.convertToControl(character);
        }
        if(alt) {
            acceptSymbol('\u001b');
        }
        acceptSymbol(resultCharacter);
    }

    public void acceptSymbol(TerminalKeys terminalKey) {
        // A null code means the key has no sequence and nothing is sent; the bytes use the
        // platform default charset, not the channel charset.
        char[] terminalKeyCode = TerminalKeyConverter.decodeKey(terminalKey);
        if(mSessionChannel.isOpened() && terminalKeyCode != null) {
            String s = new String(terminalKeyCode);
            mSessionChannel.sendBytes(s.getBytes());
        }
    }

    /**
     * Terminal keys go to the key decoder, and other keys map to a single character or a ctrl
     * combination. Any other type is ignored.
     */
    public void acceptSymbol(TerminalAdditionalActionsKeys actionKeys) {
        if(actionKeys.getType() == TerminalAdditionalActionsKeys.TypeActionsKey.Terminal_Key) {
            acceptSymbol(actionKeys.getTerminalKey());
        }
        else if(actionKeys.getType() == TerminalAdditionalActionsKeys.TypeActionsKey.Other_Key) {
            TerminalAdditionalActionsKeys.OtherKey action = actionKeys.getOtherKey();
            if(action == TerminalAdditionalActionsKeys.OtherKey.Tab) {
                acceptSymbol('\t');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Colon) {
                acceptSymbol(':');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Dot) {
                acceptSymbol('.');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Slash) {
                acceptSymbol('/');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Space) {
                acceptSymbol(' ');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Dollar) {
                acceptSymbol('$');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Minus) {
                acceptSymbol('-');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.Question) {
                acceptSymbol('?');
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.CtrlC) {
                // Ctrl combinations pass through acceptSymbol(char, boolean, boolean), so
                // TerminalKeyConverter.convertToControl produces the byte that is sent.
                acceptSymbol('c', true, false);
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.CtrlL) {
                acceptSymbol('l', true, false);
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.CtrlX) {
                acceptSymbol('x', true, false);
            }
            else if(action == TerminalAdditionalActionsKeys.OtherKey.CtrlZ) {
                acceptSymbol('z', true, false);
            }
        }
    }

    public TerminalDisplay getTerminalDisplay() {
        return mTerminalDisplay;
    }

    @Override
    public SshClient getClient() {
        return mSessionChannel;
    }

    public ISessionChannel getSessionChannel() {
        return mSessionChannel;
    }



    /**
     * Adjusts the rows and columns of the terminal.
     * Returns false if the rows and columns are the same as before.
     */
    public boolean resize(int rows, int columns, int width, int height) {
        // Returns false when there is no channel. The width and height given here are forwarded to
        // the channel but not stored, so the connect thread still sizes the channel with the
        // constructor's values.
        boolean isResize = false;
        if(mSessionChannel != null) {
            int oldRows = mTerminalDisplay.getRowsCount();
            int oldColumns = mTerminalDisplay.getColumnsCount();
            if(oldRows != rows || oldColumns != columns) {
                mTerminalDisplay.resize(rows, columns);
                mSessionChannel.resize(rows, columns, width, height);
                isResize = true;
            }

        }
        return isResize;
    }

    public void setOnTerminalStateChangedListener(TerminalStateChanged onTerminalStateChangedListener) {
        // The display receives the same listener, so its bell, flush and cursor events reach the
        // caller.
        mOnTerminalStateChangedListener = onTerminalStateChangedListener;
        mTerminalDisplay.setOnTerminalChangedListener(mOnTerminalStateChangedListener);
    }

    public void setOnSessionStateChangedListener(SshSessionStateChanged onTerminalSessionStateChangedListener) {
        // Ignored when there is no channel. Otherwise the listener is registered on the channel
        // and also kept here for exec and connection-failure reports.
        if(mSessionChannel != null) {
            mSessionChannel.setOnSessionStateChangedListener(onTerminalSessionStateChangedListener);
            this.mOnTerminalSessionStateChanged = onTerminalSessionStateChangedListener;
        }
    }

    private int getWidth() {
        return mWidth;
    }

    private void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    private int getHeight() {
        return mHeight;
    }

    private void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public void setKnownHostsFile(File input) {
        mSessionChannel.setKnownHostsFile(input);
    }

    @Override
    public Session getSession() {
        return this.mSessionChannel.getSession();
    }

    public ExecConnection getExecConnection() {
        return mExecConnection;
    }
}
