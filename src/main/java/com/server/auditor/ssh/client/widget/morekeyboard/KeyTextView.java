package com.server.auditor.ssh.client.widget.morekeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * One key of the extra key row. Ctrl and Alt keys keep a state that each tap moves on:
 * Initial, then Pressed (on for the next key), then Hold (on until tapped again), then Initial.
 */
public class KeyTextView extends TextView {

    public enum State {
        Initial,
        Pressed,
        Hold
    }

    /**
     * A key starts off.
     */
    private State mState = State.Initial;

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the key off, as after the modified key has been sent.
     */
    public void resetState() {
        setState(State.Initial);
    }

    public void setState(State state) {
        // The state and its look are set together; only setDefaultPressed shows a look that
        // differs from the kept state.
        mState = state;
        showState(state);
    }

    /**
     * From Hold, a tap goes back to Initial, so three taps return the key to where it began.
     */
    public void toggleBtn() {
        switch (mState) {
            case Initial:
                setState(State.Pressed);
                break;
            case Pressed:
                setState(State.Hold);
                break;
            default:
                setState(State.Initial);
                break;
        }
    }

    public State getToggleState() {
        return mState;
    }

    /**
     * The look of a key whose popup is open; the state itself is kept.
     */
    public void setDefaultPressed() {
        showState(State.Pressed);
    }

    /**
     * Back to the look of the kept state once the popup closes.
     */
    public void setDefaultInitial() {
        showState(mState);
    }

    /**
     * Initial, and any state not named here, gets the plain background.
     */
    private void showState(State state) {
        if (state == State.Pressed) {
            setBackgroundResource(R.drawable.more_key_pressed);
        } else if (state == State.Hold) {
            setBackgroundResource(R.drawable.more_key_hold);
        } else {
            setBackgroundResource(R.drawable.more_key_background);
        }
    }
}
