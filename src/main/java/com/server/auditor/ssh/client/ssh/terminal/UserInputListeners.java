/*
 * Turns device input into terminal actions: hardware Ctrl/Alt keys, two configurable key codes,
 * and sensor readings used to detect a shake. Each path resolves to a configured
 * TerminalAdditionalActionsKeys value and ends in one of three outlets. The first toggles Ctrl/Alt
 * on the TerminalWidget and on the more-keyboard, the second sends a symbol to the connection's
 * session, and the third runs a control action such as finishing the activity, closing the
 * connection or changing font size. setShakeSettings and setKeyListenerSettings must run before
 * sensor or key events arrive, since the actions they store are read without null checks.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.KeyEvent;

import com.valmenex.terminal.TerminalAdditionalActionsKeys;
import com.valmenex.terminal.TerminalKeys;
import com.valmenex.terminal.TerminalWidget;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;
import com.server.auditor.ssh.client.ssh.SshServiceTerminalConnection;
import com.server.auditor.ssh.client.widget.morekeyboard.KeyTextView;
import com.server.auditor.ssh.client.widget.morekeyboard.MoreKeyboardManager;

public final class UserInputListeners implements SensorEventListener{
    /**
     * Each flag is set on the first ACTION_DOWN of a Ctrl/Alt-bound key and cleared on ACTION_UP,
     * so repeated ACTION_DOWN events while the key is held do not re-apply the hold state.
     */
    private boolean mVolumeKeyUpIsDown = false;
    private boolean mVolumeKeyDownIsDown = false;

    private SshServiceTerminalConnection mServiceTerminalConnection;
    private Context mContext;
    private TerminalWidget mTerminalWidget;
    private MoreKeyboardManager mMoreKeyboardManager;
    private CurrentSshConnectionsManager mCurrentSshConnectionsManager;

    /**
     * The widget given here can later be swapped through setTerminalWidget; the other references
     * stay fixed for the object's life.
     */
    public UserInputListeners(Context context, SshServiceTerminalConnection service, TerminalWidget terminalWidget,
                              CurrentSshConnectionsManager sshConnectionsManager, MoreKeyboardManager
                                      moreKeyboardManager){
        mServiceTerminalConnection = service;
        mContext = context;
        mTerminalWidget = terminalWidget;
        mCurrentSshConnectionsManager = sshConnectionsManager;
        mMoreKeyboardManager = moreKeyboardManager;
    }

    /**
     * All three stay null until the setters below run.
     */
    private TerminalAdditionalActionsKeys mShakeAction;
    private TerminalAdditionalActionsKeys mVolumeUpAction;
    private TerminalAdditionalActionsKeys mVolumeDownAction;

    //shake
    private int mShakeSensetive;
    /**
     * Last accepted reading on each axis, starting at 0.
     */
    private float mSensorX,mSensorY,mSensorZ;
    /**
     * Time of the last accepted sample, not of the last detected shake. Starting at 0 makes the
     * first sample's diffTime the whole epoch time, so its speed is near zero and it only seeds
     * the stored axes.
     */
    private long mTimeLastShake;

    /**
     * Null is rejected because onSensorChanged reads mShakeAction on every event; the sensitivity
     * is a raw threshold compared with the computed speed, so a higher value needs a harder shake.
     */
    public void setShakeSettings(TerminalAdditionalActionsKeys shakeAction, int shakeSensetive){
        if(shakeAction == null){
            throw new IllegalArgumentException("Shake action shouldn't be null");
        }
        mShakeAction = shakeAction;
        this.mShakeSensetive = shakeSensetive;
    }

    //Volume key
    public void setKeyListenerSettings(TerminalAdditionalActionsKeys volumeUpAction, TerminalAdditionalActionsKeys
            volumeDownAction){
        // Both actions are required together because dispatchKeyEvent and onKeyLongPress read
        // either one without a null check.
        if(volumeDownAction == null || volumeUpAction == null){
            throw new IllegalArgumentException("Terminal actions shouldn't be null");
        }
        mVolumeDownAction = volumeDownAction;
        mVolumeUpAction = volumeUpAction;
    }

    /**
     * This widget receives Ctrl/Alt state, font-size actions and synthetic Enter events from then
     * on.
     */
    public void setTerminalWidget(TerminalWidget terminalWidget){
        if(terminalWidget == null){
            throw new IllegalArgumentException("Terminal widget shouldn't be null");
        }
        mTerminalWidget = terminalWidget;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While shake is disabled, samples are ignored entirely, so the stored axes and time stay
        // stale until it is enabled again.
        if(mShakeAction.isEnabled()) {
            float[] values = event.values;

            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - mTimeLastShake) > 100) {
                long diffTime = (curTime - mTimeLastShake);
                mTimeLastShake = curTime;
                float x = values[SensorManager.DATA_X];
                float y = values[SensorManager.DATA_Y];
                float z = values[SensorManager.DATA_Z];
                // Speed is the absolute change in the sum of the three axes, divided by the
                // elapsed ms and scaled by 10000. If the sum moves from 9.8 to 12.8 over 150 ms,
                // speed = 3 / 150 * 10000 = 200, which fires when mShakeSensetive is below 200.
                // Equal and opposite moves on two axes cancel in the sum.
                float speed = Math.abs(x + y + z - mSensorX - mSensorY - mSensorZ) / diffTime * 10000;
                if (speed > mShakeSensetive) {
                    Log.d("sensor", "shake detected w/ speed: " + speed);
                    // A detected shake is dropped when there is no session.
                    if (mServiceTerminalConnection.getSession() != null)
                        sendAdditionalKeys(mShakeAction);
                }
                // Axes are stored after every accepted sample, shake or not, so the next speed
                // measures only the change since this sample.
                mSensorX = x;
                mSensorY = y;
                mSensorZ = z;
            }
        }
    }

    /**
     * Returns true when the event is consumed. Hardware Ctrl/Alt are handled first for any key
     * code, then KEycodeKeyDown and KeycodeKeyUp are mapped to their configured actions, and every
     * other code returns false.
     */
    public boolean dispatchKeyEvent(KeyEvent event){
        if(isHardWareEvents(event)){
            return true;
        }
        int keyCode = event.getKeyCode();
        final int KEycodeKeyDown = 25;
        final int KeycodeKeyUp = 24;

        TerminalKeys key = null;

        // A disabled action returns false and leaves the event unconsumed. A Ctrl/Alt binding acts
        // as a hold: down sets the modifier and up clears it. Other keys and actions fire only on
        // ACTION_DOWN, yet both the down and up events of an enabled key are consumed.
        if(keyCode == KEycodeKeyDown){
            if(!mVolumeDownAction.isEnabled()){
                return false;
            }
            if(mVolumeDownAction.getType() == TerminalAdditionalActionsKeys.TypeActionsKey.Terminal_Key){
                key = mVolumeDownAction.getTerminalKey();
                if(key == TerminalKeys.Key_Ctrl || key == TerminalKeys.Key_Alt){
                    if(event.getAction() == KeyEvent.ACTION_DOWN && !mVolumeKeyDownIsDown){
                        mVolumeKeyDownIsDown = true;
                        changeStateToggleBtn(key,event.getAction());
                    }
                    else if(event.getAction() == KeyEvent.ACTION_UP){
                        mVolumeKeyDownIsDown = false;
                        changeStateToggleBtn(key, event.getAction());
                    }
                }
                else if(event.getAction() == KeyEvent.ACTION_DOWN){
                    // Return goes to the widget as a synthetic Enter key rather than to the
                    // session, so it does not depend on a session existing.
                    if(key == TerminalKeys.Key_Return){
                        generateReturnEvent();
                    }
                    else if(mServiceTerminalConnection.getSession() != null){
                        mServiceTerminalConnection.getSession().acceptSymbol(key);
                    }
                }
            }
            else if(event.getAction() == KeyEvent.ACTION_DOWN){
                sendAdditionalKeys(mVolumeDownAction);
            }
            return true;
        }
        else if(keyCode == KeycodeKeyUp){
            if(!mVolumeUpAction.isEnabled()){
                return false;
            }
            if(mVolumeUpAction.getType() == TerminalAdditionalActionsKeys.TypeActionsKey.Terminal_Key){
                key = mVolumeUpAction.getTerminalKey();
                if(key == TerminalKeys.Key_Ctrl || key == TerminalKeys.Key_Alt){
                    if(event.getAction() == KeyEvent.ACTION_DOWN && !mVolumeKeyUpIsDown){
                        mVolumeKeyUpIsDown = true;
                        changeStateToggleBtn(key, event.getAction());
                    }
                    else if(event.getAction() == KeyEvent.ACTION_UP){
                        mVolumeKeyUpIsDown = false;
                        changeStateToggleBtn(key, event.getAction());
                    }
                }
                else if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(key == TerminalKeys.Key_Return){
                        generateReturnEvent();
                    }
                    else if(mServiceTerminalConnection.getSession() != null){
                        mServiceTerminalConnection.getSession().acceptSymbol(key);
                    }
                }
            }
            else if(event.getAction() == KeyEvent.ACTION_DOWN){
                sendAdditionalKeys(mVolumeUpAction);
            }
            return true;
        }
        return false;
    }

    /**
     * Returning true claims the long press: always for the back key, and for either code only
     * while its action is enabled.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent){
        final int KEycodeKeyDown = 25;
        final int KeycodeKeyUp = 24;

        if(keyCode == KEycodeKeyDown){
            return mVolumeDownAction.isEnabled();
        }
        else if(keyCode == KeycodeKeyUp){
            return mVolumeUpAction.isEnabled();
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return false;
    }

    /**
     * Hardware Ctrl/Alt events are consumed on both down and up and forwarded as the matching
     * modifier, so physical and on-screen modifiers share one state.
     */
    private boolean isHardWareEvents(KeyEvent event){
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        if(keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT){
            changeStateToggleBtn(TerminalKeys.Key_Ctrl,keyAction);
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT){
            changeStateToggleBtn(TerminalKeys.Key_Alt, keyAction);
            return true;
        }
        return false;
    }

    /**
     * Only ACTION_DOWN and ACTION_UP change state: down turns the modifier on in the widget and
     * shows the on-screen key as Hold, up turns it off and resets the key to Initial.
     */
    private void changeStateToggleBtn(TerminalKeys key, int actionOfEvent){
        if(actionOfEvent == KeyEvent.ACTION_DOWN){
            if(key == TerminalKeys.Key_Alt){
                mTerminalWidget.setUseAlt(true, true);
            }
            else if(key == TerminalKeys.Key_Ctrl){
                mTerminalWidget.setUseCtrl(true, true);
            }
            mMoreKeyboardManager.changeStateToggleBtn(key, KeyTextView.State.Hold);
        }
        else if(actionOfEvent == KeyEvent.ACTION_UP){
            if(key == TerminalKeys.Key_Alt){
                mTerminalWidget.setUseAlt(false, false);
            }
            else if(key == TerminalKeys.Key_Ctrl){
                mTerminalWidget.setUseCtrl(false, false);
            }
            mMoreKeyboardManager.changeStateToggleBtn(key, KeyTextView.State.Initial);
        }

    }

    /**
     * Control_Key actions act on the screen or the connection instead of sending input. Hide casts
     * mContext to Activity, so for that action the context passed in must be an Activity.
     */
    private void sendAdditionalKeys(TerminalAdditionalActionsKeys key){
        if(key.getType() == TerminalAdditionalActionsKeys.TypeActionsKey.Control_Key){
            if(key.getControlKey() == TerminalAdditionalActionsKeys.ControlKey.Hide){
                ((Activity)mContext).finish();
            }
            else if(key.getControlKey() == TerminalAdditionalActionsKeys.ControlKey.Close){
                // The session to close is identified by the connection's URI together with its
                // current session id.
                mCurrentSshConnectionsManager.closeConnection(mServiceTerminalConnection.getUri(),
                        mServiceTerminalConnection.getCurrentIdOfSession());
            }
            else if(key.getControlKey() == TerminalAdditionalActionsKeys.ControlKey.IncreaseFontSize){
                mTerminalWidget.incrementFontSize();
            }
            else if(key.getControlKey() == TerminalAdditionalActionsKeys.ControlKey.DecreaseFontSize){
                mTerminalWidget.decrementFontSize();
            }
        }
        else{
            // Non-control actions go to the session; a Return terminal key first produces a
            // synthetic Enter on the widget, and the action is still passed to acceptSymbol after
            // that.
            if(key.getType() == TerminalAdditionalActionsKeys.TypeActionsKey.Terminal_Key &&
                    key.getTerminalKey() == TerminalKeys.Key_Return){
                generateReturnEvent();
            }
            mServiceTerminalConnection.getSession().acceptSymbol(key);
        }
    }

    private void generateReturnEvent(){
        // The event carries only an action and a key code, with no modifiers or timestamps, and is
        // fed to the widget's own onKey as if the widget were the source view.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        mTerminalWidget.onKey(mTerminalWidget, KeyEvent.KEYCODE_ENTER, keyEvent);
    }
}
