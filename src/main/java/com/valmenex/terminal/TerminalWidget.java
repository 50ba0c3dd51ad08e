/*
 * A custom Android view that shows a terminal session's screen bitmap and turns key, IME, touch,
 * swipe and pinch input into symbols sent to that session. Key events go through onKey to
 * commonHandleKey: hookKeys handles special keys, and writeKey sends other characters along with
 * the one-shot or latched Ctrl and Alt flags. A long press switches the view into copy mode, and
 * TerminalSelectionManager then takes the touches until it reports paste, copy or cancel back
 * through mOnCopy. Rows and columns come from the visible window frame divided by the character
 * cell size, and fitTerminal pushes them to the session. In preview mode, dispatchDraw also draws
 * a scrollbar that fades out over repeated delayed redraws.
 */
package com.valmenex.terminal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.display.TerminalDisplay;
import com.valmenex.terminal.display.TerminalDrawerManager;
import com.valmenex.terminal.gestures.OnSwipeListener;
import com.valmenex.terminal.gestures.OnTerminalGestureListener;
import com.valmenex.terminal.gestures.TerminalGesture;
import com.valmenex.terminal.gestures.TerminalSwipeDetector;
import com.valmenex.terminal.selective.OnManagerEventsListener;
import com.valmenex.terminal.selective.TerminalSelectionManager;
import com.valmenex.terminal.settings.TerminalColorScheme;
import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.utils.SizeUtils;

import java.net.URI;

public class TerminalWidget extends View implements OnSwipeListener, View.OnKeyListener {
    public final static int MIN_FONT_SIZE = 2;
    public final static int MAX_FONT_SIZE = 72;
    /**
     * Panel height in density-independent units; getRows and dispatchDraw multiply it by
     * mDensityScreen. mDensityScreen stays 0 until setDensityScreen is called, so until then the
     * panel takes up no space.
     */
    private float sBottomPanelHeight = 49;
    private Context mContext;
    /**
     * While true, initCtrlAlt clears all four modifier flags. commonInit sets it and fitTerminal
     * clears it.
     */
    private boolean mInitialize;
    private float mDensityScreen;
    private boolean mUseAlt;
    private boolean mUseCtrl;
    private boolean mUseCtrlLongPress;
    private boolean mUseAltLongPress;
    private OnTerminalStatusChanged mOnTerminalStatusChanged;
    private long mCurrentId;
    private URI mCurrentUri;
    private GestureDetector mGestureDetector;

    private TerminalGesture mTerminalGesture;
    private boolean mIsCopyMode;
    private OnManagerEventsListener mOnCopy;
    private TerminalSelectionManager mTerminalSelectionManager;
    private TerminalSwipeDetector mSwipeDetector;
    private String mColorSchemeName = TerminalColorSchemes.getDefaultColorSchemeName();
    private TerminalColorScheme mColorScheme = TerminalColorSchemes.getColorScheme(mColorSchemeName);

    private int mScrollerColor = 0xFF888888;
    private int mScrollAlphaBG = DEFAULT_SCROLLER_BG_ALPHA;
    private int mScrollAlphaScroller = DEFAULT_SCROLLER_ALPHA;
    private int mAlphaSpeed = 3;
    private int mAlphaStep = 1;
    private static final int DEFAULT_SCROLLER_ALPHA = 153;
    private static final int DEFAULT_SCROLLER_BG_ALPHA = 51;
    private float mScrolMargin = 10f;
    /**
     * Screen row of the last cursor position seen, so that row can be repainted when the cursor
     * moves to another line.
     */
    private int mOldCursorY;
    private boolean isBottomPanelShow = true;
    private boolean isViewAttached;
    private boolean mPinchIsEnabled;
    private TerminalMode mTerminalMode;
    private TerminalSettings mTerminalSettings;
    private TerminalSession mTerminalSession;
    private OnTerminalGestureListener mOnTerminalGesture = new OnTerminalGestureListener() {
        @Override
        public void onClick() {
            // A single tap only notifies the status listener. It sends nothing to the session.
            makeSingleTapUp();
            
        }

        @Override
        public void onDoubleClick() {
            // A double tap sends a Tab character, but only when a session is attached.
            if (onlineMode()) {
                getTerminalSession().acceptSymbol('\t');
            }
        }

        @Override
        public void onLongPress(MotionEvent eventFirstDown) {
            Log.v("TAG", "isLongPress" + Boolean.toString(mSwipeDetector.isLongPress()));
            // The gesture detector's long press starts copy mode only if the swipe detector also
            // judged the touch to be a long press.
            if (mSwipeDetector.isLongPress()) {
                makeLongPress(eventFirstDown);
            }

        }
    };

    private TerminalStateChanged mOnTerminalStateChanged = new TerminalStateChanged() {
        @Override
        public void onBell() {
            makeBell();
        }

        @Override
        public void onInternalResizeRequest(int rows, int cols) {
            makeInternalResize(rows, cols);
        }

        @Override
        public void onCursorPosChanged(int newX, int newY) {
            // Only a change of row triggers work. For that row change, two horizontal strips are
            // invalidated, the new cursor row and the old one, so the cursor is erased from the
            // old line and drawn on the new one.
            if (mOldCursorY != newY) {
                int charHeight = getTerminalSettings().getCharHeight();
                int charBottom = getTerminalSettings().getCharBottom();
                int charTop = SizeUtils.lineNumberToPixels(newY, charHeight, charBottom)
                        + mTerminalSettings.getCharBottom();
                int charBottomNew = charTop + charHeight;
                postInvalidate(0, charTop , getViewRect().width(), charBottomNew);
                charTop = SizeUtils.lineNumberToPixels(mOldCursorY, charHeight, charBottom)
                        + mTerminalSettings.getCharBottom();
                charBottomNew = charTop + charHeight;
                postInvalidate(0, charTop , getViewRect().width(), charBottomNew);
                mOldCursorY = newY;
            }
        }

        @Override
        public void onFlushed() {
            // The session has flushed output, so the whole view is invalidated. postInvalidate is
            // used because this callback may come from a non-UI thread.
            postInvalidate();
        }
    };

    public enum TerminalMode {
        PREVIEW_MODE, EDIT_MODE, COPY_PASTE_MODE, INPUT_LINE_MODE
    }

    public TerminalWidget(Context context) {
        super(context);
        commonInit(context);
    }

    public TerminalWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public TerminalWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    private void commonInit(Context context) {
        // The order is required. mInitialize must be true before init so that initCtrlAlt clears
        // the modifiers, and setCopyMode must run after init because it uses the selection manager
        // that init creates.
        mInitialize = true;
        mIsFirstData = true;
        init(context, null);
        setCopyMode(false);
        setOnKeyListener(this);
    }

    /**
     * The body runs only while mContext is null, so only the constructor call does the setup.
     * Later calls from fitTerminal find mContext already set and do nothing.
     */
    private void init(Context context, TerminalSettings terminalSettings) {
        if (mContext == null) {
            this.mContext = context;
            initCtrlAlt();
            setPadding(0, 0, 0, 0);
            setFocusableInTouchMode(true);
            requestFocus();

            // When no settings are passed, setTerminalSettings installs defaults. This must happen
            // before the swipe detector is created, because the detector needs the character
            // height.
            mTerminalSettings = terminalSettings;

            if (mTerminalSettings == null) {
                setTerminalSettings(new TerminalSettings());
            }

            if (mSwipeDetector == null) {
                mSwipeDetector = new TerminalSwipeDetector(this, context,
                        getResources().getDisplayMetrics().density, mTerminalSettings.getCharHeight());
            }

            initGestures();
            setOnTouchListener(mSwipeDetector);
            setFocusable(true);
            mOnCopy = new OnManagerEventsListener() {
                @Override
                public void onPaste() {
                    mOnTerminalStatusChanged.onPaste();
                    setCopyMode(false);
                    postInvalidate();
                }

                @Override
                public void onCancel() {
                    mOnTerminalStatusChanged.onCopyFinished("", 0);
                    setCopyMode(false);
                    postInvalidate();
                }

                @Override
                public void onScroll(int lines, boolean up) {
                    // isTerminalScroll is false here. With true, scroll would call
                    // scrollByTerminalScroller on the selection manager again.
                    TerminalWidget.this.scroll(lines, up, false);
                }

                @Override
                public void onActivateKeyboardGesture(boolean active) {

                }

                @Override
                public void onGoogle(String text, int inputLine) {
                    mOnTerminalStatusChanged.onGoogleFindReqest(text, inputLine);
                }

                @Override
                public void onCopy(String text, int inputLine) {
                    mOnTerminalStatusChanged.onCopyFinished(text, inputLine);
                    setCopyMode(false);
                    postInvalidate();
                }

                @Override
                public void onActivateScBar(boolean active) {

                }

                @Override
                public void onServerFault(String text, int inputLine) {
                    mOnTerminalStatusChanged.onServerFaultRequest(text, inputLine);
                }
            };
            mTerminalSelectionManager = new TerminalSelectionManager(context, mColorScheme);
            mTerminalSelectionManager.setOnCopyListener(mOnCopy);
        }
    }

    private void initCtrlAlt() {
        if (mInitialize) {
            mUseCtrl = false;
            mUseCtrlLongPress = false;
            mUseAlt = false;
            mUseAltLongPress = false;
        }
    }

    private void initGestures() {
        mTerminalGesture = new TerminalGesture();
        mTerminalGesture.setOnGesture(mOnTerminalGesture);
        mGestureDetector = new GestureDetector(mContext, mTerminalGesture);
    }

    private void generateEvent(int keyCode, KeyEvent event) {
        try {
            char[] keys;
            // An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a whole string of characters.
            // Any other event is decoded into one character. A failure during decoding or sending
            // is printed and dropped, so the key is lost without notice.
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                keys = event.getCharacters().toCharArray();
            } else {
                keys = new char[]{TerminalKeyConverter.decodeKey(keyCode, event)};
            }
            writeKey(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeKey(char[] keys) {
        // Every character in the batch gets the same Ctrl and Alt state.
        for (char c : keys) {
            getTerminalSession().acceptSymbol(c, mUseCtrl, mUseAlt);
        }
        // A modifier set by a short press applies to one batch of keys only. It is cleared here
        // and listeners are told. A long press latches it until setUseCtrl or setUseAlt turns it
        // off.
        if (!mUseAltLongPress && mUseAlt) {
            mUseAlt = false;
            makeOnSpecialKeyModeChanged(TerminalKeys.Key_Alt, mUseAlt);
        }
        if (!mUseCtrlLongPress && mUseCtrl) {
            mUseCtrl = false;
            makeOnSpecialKeyModeChanged(TerminalKeys.Key_Ctrl, mUseCtrl);
        }
    }

    private void makeOnSpecialKeyModeChanged(TerminalKeys terminalKeys, boolean isModeOn) {
        if (mOnTerminalStatusChanged != null) {
            mOnTerminalStatusChanged.onSpecialKeyModeChanged(terminalKeys, isModeOn);
        }
    }

    private int getViewTopOffset() {
        // The screen height minus this view's measured height. For example, a 1920 px display and
        // a 1700 px view give 220.
        DisplayMetrics p = Resources.getSystem().getDisplayMetrics();
        return p.heightPixels - getMeasuredHeight() ;
    }

    private Rect getViewRect() {
        int offset = getViewTopOffset();
        int location[] = new int[2];
        // getWidth and getCharWidth are both ints, so the width is floored to whole character
        // cells. For example, 1080 px with 25 px cells gives 43 cells, so 1075 px. The top is
        // shifted up by the screen offset and down by the font size.
        int normalizedWidth = Math.round(getWidth() / getTerminalSettings().getCharWidth())
                * getTerminalSettings().getCharWidth();
        getLocationOnScreen(location);
        return new Rect(location[0], location[1] - offset + mTerminalSettings.getFontSize(), normalizedWidth, getHeight());
    }

    public void onPause() {
        // Popups belong to the selection, so they are closed while copy mode is active.
        if (isCopyMode()) {
            mTerminalSelectionManager.dismissPopupWinds();
        }
    }

    private void makeBell() {
        if (mOnTerminalStatusChanged != null) {
            mOnTerminalStatusChanged.onBell();
        }
    }

    private void internalResizeFailed(int rows, int collumns) {
        if (mOnTerminalStatusChanged != null) {
            mOnTerminalStatusChanged.onInternalResizeFailed(rows, collumns, getRows(), getColumns());
        }
    }

    private void makeMeasureOfTerminal(boolean isSoftwareKeyboard) {
        if (mOnTerminalStatusChanged != null) {
            mOnTerminalStatusChanged.onSoftwareKeyboardAction(isSoftwareKeyboard);
        }
    }

    private void makeSingleTapUp() {
        if (mOnTerminalStatusChanged != null) {
            mOnTerminalStatusChanged.onTapUp();
        }
    }

    private void makeLongPress(MotionEvent event) {
        copy(event);
    }

    private void makeInternalResize(int rows, int cols) {
        int currentWidth = getColumns();
        // A request for more columns than the window can hold is refused and reported with both
        // the requested and the current size. Otherwise the session is resized to the visible
        // window frame.
        if (cols > currentWidth) {
            internalResizeFailed(rows, cols);
        } else {
            Rect rect = getViewFrame();
            getTerminalSession().resize(rows, cols, rect.width(), rect.height());
        }
    }

    private boolean isItKeyboard(int heightMeasureSpec) {
        if (isInEditMode()) {
            return false;
        }

        // The IME is assumed to be showing when the visible window is shorter than the screen
        // minus the status bar. For example, screen 1920, status bar top 63 and window 1100 give
        // 1100 < 1857, so true. A null or zero-height window reads as no keyboard.
        int screenSize = SizeUtils.getDisplaySize(getContext()).height();
        Rect windowRect = SizeUtils.getWindowRect(getContext());
        if(windowRect!=null && windowRect.height()!=0) {
            int statusBarSize = windowRect.top;
            Log.d("isItKeyboard", Boolean.toString(windowRect.height() < screenSize - statusBarSize));
            Log.d("isItKeyboard", String.format("WindowSize = %d; ScreenSize = %d; StatusBarSize = %d",windowRect.height(),screenSize,statusBarSize));
            return windowRect.height() < screenSize - statusBarSize;
        }
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The field is asked to have no Enter action and no extracted full-screen editor, and it
        // is typed as a password text field.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_NONE;
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // fullEditor is false, so the connection keeps no editable text and the IME's edits arrive
        // as key events through the normal key path.
        return new BaseInputConnection(this, false) {
            @Override public boolean deleteSurroundingText(int leftLength, int rightLength) {
                // A delete of zero length still sends one DEL, so backspace works even when the
                // IME believes there is no text. Otherwise one DEL is sent per character to the
                // left, and rightLength is ignored.
                if (rightLength == 0 && leftLength == 0) {
                    return this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
                for (int i = 0; i < leftLength; i++) {
                    this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
                return true;
            }
        };
    }

    public void setCurrentId(long id) {
        mCurrentId = id;
    }

    public void setUri(URI uri) {
        mCurrentUri = uri;
    }

    public long getCurrentId() {
        return mCurrentId;
    }

    /**
     * True until the first online measure, which forces the screen bitmap to be built once even if
     * the size did not change.
     */
    private boolean mIsFirstData;

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode() && mTerminalSession != null) {
            // The first call, with a null rectangle, checks whether a buffer exists. Only then is
            // the buffer fetched for the current view rectangle and drawn at the origin.
            if (mTerminalSession.getTerminalDisplay().getScreenBitmapBuffer(null, false) != null) {
                canvas.drawBitmap(mTerminalSession.getTerminalDisplay().getScreenBitmapBuffer(getViewRect(), true), 0, 0, null);
            }
            // The selection overlay is drawn after the terminal bitmap so that it appears on top.
            if (isCopyMode() && mTerminalSelectionManager.isInitialized()) {
                mTerminalSelectionManager.draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keyboard detection runs before super.onMeasure, and the listener is told the result on
        // every measure.
        boolean isKeyboard = isItKeyboard(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        makeMeasureOfTerminal(isKeyboard);
        // Any size change ends copy mode, because the selection's screen positions would no longer
        // match.
        if (isCopyMode()) {
            mTerminalSelectionManager.dismissPopupWinds();
            setCopyMode(false);
        }
        if (onlineMode()) {
            TerminalDisplay terminalDisplay = getTerminalSession().getTerminalDisplay();
            if (!terminalDisplay.isNotScrolled()) {
                terminalDisplay.focusInput();
            }
            // fitTerminal is called first, so the session is resized on every online measure. The
            // bitmap is rebuilt when the size changed or when this is the first data. An
            // out-of-memory error while building is caught and reported to the listener instead of
            // crashing.
            if (fitTerminal() || mIsFirstData) {
                try {
                    Bitmap bmp = terminalDisplay.constructBitmap(getMeasuredWidth(), getMeasuredHeight(), true);
                    if (bmp != null) {
                        postInvalidate();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (mOnTerminalStatusChanged != null) {
                        mOnTerminalStatusChanged.onOutOfMemoryError();
                    }
                }
                mIsFirstData = false;
            }
        }
    }

    /**
     * remove link on bitmap buffer
     *
     * @param terminalType type of terminal that need to remove
     */
    public void discardBitmap(TerminalDrawerManager.ViewTypeSize terminalType) {
        if (mTerminalSession != null && mTerminalSession.getTerminalDisplay() != null) {
            mTerminalSession.getTerminalDisplay().discardBitmap(terminalType);
        }
    }

    private boolean hookKeys(int keyCode, KeyEvent event) {
        boolean isHookKey = true;
        // The switch uses event.getKeyCode(), not the keyCode parameter. It returns false only for
        // keys it does not handle, which commonHandleKey then decodes as characters.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                int metaState = event.getMetaState();
                // Alt is set only when the meta state has a bit besides META_ALT_ON, such as a
                // left or right Alt flag.
                if ((metaState & ~KeyEvent.META_ALT_ON) > 0) {
                    mUseAlt = true;
                }
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                mUseCtrl = true;
                break;
            case KeyEvent.KEYCODE_DEL:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_BackSpace);
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Enter always sends CR (13). When the display is in line feed mode, LF (10)
                // follows.
                boolean cr_lf = getTerminalSession().getTerminalDisplay().isLineFeedMode();
                getTerminalSession().acceptSymbol((byte) 13);
                if (cr_lf) {
                    getTerminalSession().acceptSymbol((byte) 10);
                }
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_Esc);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_DownArrow);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_LeftArrow);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_RightArrow);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_UpArrow);
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_Page_Up);
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_Page_Down);
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_Home);
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_End);
                break;
            case KeyEvent.KEYCODE_F1:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_F1);
                break;
            case KeyEvent.KEYCODE_F2:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_F2);
                break;
            case KeyEvent.KEYCODE_F3:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_F3);
                break;
            case KeyEvent.KEYCODE_F4:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_F4);
                break;
            case KeyEvent.KEYCODE_F5:
                // F5 to F10 send VT100 or xterm sequences, chosen by whether the channel's
                // emulation type is exactly "vt100". F11 and F12 always send the xterm form.
                if (mTerminalSession.getSessionChannel().getEmulationType().equals("vt100")) {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F5_VT100);
                } else {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F5_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F6:
                if (mTerminalSession.getSessionChannel().getEmulationType().equals("vt100")) {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F6_VT100);
                } else {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F6_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F7:
                if (mTerminalSession.getSessionChannel().getEmulationType().equals("vt100")) {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F7_VT100);
                } else {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F7_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F8:
                if (mTerminalSession.getSessionChannel().getEmulationType().equals("vt100")) {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F8_VT100);
                } else {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F8_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F9:
                if (mTerminalSession.getSessionChannel().getEmulationType().equals("vt100")) {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F9_VT100);
                } else {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F9_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F10:
                if (mTerminalSession.getSessionChannel().getEmulationType().equals("vt100")) {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F10_VT100);
                } else {
                    mTerminalSession.acceptSymbol(TerminalKeys.Key_F10_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F11:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_F11_XTERM);
                break;
            case KeyEvent.KEYCODE_F12:
                mTerminalSession.acceptSymbol(TerminalKeys.Key_F12_XTERM);
                break;
            default:
                isHookKey = false;
                break;
        }
        return isHookKey;
    }

    private boolean handleKey(int keyCode, KeyEvent event) {
        generateEvent(keyCode, event);
        return true;
    }

    private boolean commonHandleKey(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only ACTION_DOWN and ACTION_MULTIPLE are handled, so key-up events are ignored. Nothing
        // is handled without a session.
        if (event.getAction() == KeyEvent.ACTION_DOWN ||
                event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (onlineMode()) {
                TerminalDisplay terminalDisplay = getTerminalSession().getTerminalDisplay();
                // If the user has scrolled back into history, any key first returns the view to
                // the input area and redraws.
                if (!terminalDisplay.isNotScrolled()) {
                    terminalDisplay.focusInput();
                    postInvalidate();
                }
                if (hookKeys(keyCode, event)) {
                    handled = true;
                } else if (!event.isSystem()) {
                    handled = handleKey(keyCode, event);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        if (isCopyMode()) {
            // Any key event, including Back, is reported to the selection manager while in copy
            // mode.
            mTerminalSelectionManager.onKeyEvent();
        }
        // Back is never consumed, so the host can still use it to navigate. super.onKeyDown is
        // evaluated before commonHandleKey, so both always run.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            boolean super_handled = super.onKeyDown(keyCode, event);
            handled = commonHandleKey(keyCode, event) || super_handled;
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isCopyMode()) {
            // Outside copy mode, touches go to the gesture detector for tap, double tap and long
            // press. Inside copy mode, the selection manager gets them, with the current settings
            // and session passed in on every event.
            mGestureDetector.onTouchEvent(event);
        } else {
            if (!onlineMode()) {
                return super.onTouchEvent(event);
            }
            if (getTerminalSession() != null) {
                mTerminalSelectionManager.setTerminalSettings(getTerminalSettings());
                mTerminalSelectionManager.setSession(getTerminalSession());
                mTerminalSelectionManager.onTouch(this, event);
            }
            postInvalidate();
        }
        return super.onTouchEvent(event);
    }

    private boolean onlineMode() {
        return getTerminalSession() != null;
    }

    private TerminalSettings getTerminalSettings() {
        return mTerminalSettings;
    }

    /**
     * The settings are passed to the display if a session exists, and the terminal is refitted
     * right away.
     */
    public void setTerminalSettings(TerminalSettings terminalSettings) {
        mTerminalSettings = terminalSettings;
        if (mTerminalSession != null) {
            mTerminalSession.getTerminalDisplay().setTerminalSettings(mTerminalSettings);
        }
        fitTerminal();
    }

    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    /**
     * A null session is just stored, and the widget goes offline. For a real session, this widget
     * becomes its state listener and the session receives the attach state, settings and color
     * scheme.
     */
    public void setTerminalSession(TerminalSession session) {
        Log.v("set Terminal Session", Boolean.toString(isViewAttached));
        this.mTerminalSession = session;
        if (onlineMode()) {
            getTerminalSession().setOnTerminalStateChangedListener(mOnTerminalStateChanged);
            getTerminalSession().getTerminalDisplay().setOnlineMode(isViewAttached);
            mTerminalSession.getTerminalDisplay().setTerminalSettings(mTerminalSettings);
            mTerminalSession.getTerminalDisplay().setColorScheme(mColorScheme);
        }
    }

    /**
     * A zero row or column count skips the resize and returns false. The result is whatever the
     * session's resize reports, which onMeasure uses to decide whether to rebuild the bitmap.
     * Clearing mInitialize stops later init calls from resetting modifier keys.
     */
    public boolean fitTerminal() {
        boolean sizeChanged = false;
        mInitialize = false;
        int rows = getRows();
        int cols = getColumns();
        if (rows != 0 && cols != 0) {
            init(mContext, getTerminalSettings());
            if (onlineMode()) {
                Rect viewRect = new Rect();
                getWindowVisibleDisplayFrame(viewRect);
                sizeChanged = getTerminalSession().resize(rows, cols, viewRect.width(), viewRect.height());
            }
        }
        return sizeChanged;
    }

    /**
     * The background is repainted once in full redraw mode, then the terminal is refitted to the
     * new row count, since getRows subtracts the panel only while it is shown.
     */
    public void changeVisisbilityBottomPanel(boolean showed) {
        isBottomPanelShow = showed;
        if (mTerminalSession != null && mTerminalSession.getTerminalDisplay() != null) {
            mTerminalSession.getTerminalDisplay().focusInput();
            mTerminalSession.getTerminalDisplay().setFullRedrawMode(true);
            mTerminalSession.getTerminalDisplay().drawBackground(null, null, getViewRect());
            mTerminalSession.getTerminalDisplay().setFullRedrawMode(false);
            fitTerminal();
            postInvalidate();
        }
    }

    public int getColumns() {
        int charWidth = getTerminalSettings().getCharWidth();
        int availableWidth;
        // A zero cell width is reported through the caught-issue callback and returns 1 column
        // instead of dividing by zero. Otherwise the count uses the frame's right edge, e.g. 1080
        // / 25 = 43.
        if (charWidth == 0) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtIssue("Char width", Integer.toString(charWidth));
            Log.e("Char width", Integer.toString(charWidth));
            availableWidth = 1;
        } else {
            Rect max = new Rect();
            getWindowVisibleDisplayFrame(max);
            availableWidth = max.right / charWidth;
        }

        return availableWidth;
    }

    public int getRows() {
        int charHeight = getTerminalSettings().getCharHeight();
        int availableHeight;
        if (charHeight == 0) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtIssue("Char height", Integer.toString(charHeight));
            Log.e("Char height", Integer.toString(charHeight));
            availableHeight = 1;
        } else {
            Rect max = new Rect();
            getWindowVisibleDisplayFrame(max);

            // The panel height is scaled by density and subtracted before dividing, then truncated
            // and clamped at 0. For example, bottom 1920, panel 49 at density 3 (147 px) and 40 px
            // cells give 1773 / 40, so 44 rows.
            availableHeight = (int) ( (  max.bottom - ((isBottomPanelShow) ? sBottomPanelHeight * mDensityScreen : 0) ) / charHeight);
            if (availableHeight < 0) {
                availableHeight = 0;
            }
        }

        return availableHeight;
    }

    public Rect getViewFrame() {
        Rect visibleRect = new Rect();
        getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect;
    }

    public boolean isUseCtrl() {
        return mUseCtrl;
    }

    public boolean isLongCtrlPress() {
        return mUseCtrlLongPress;
    }

    public boolean isUseAlt() {
        return mUseAlt;
    }

    public boolean isAltLongPress() {
        return mUseAltLongPress;
    }

    public void setUseCtrl(boolean mUseCtrl) {
        setUseCtrl(mUseCtrl, false);
    }

    /**
     * A long press latches the modifier so writeKey does not clear it. Listeners are notified only
     * when the modifier turns on, not when it turns off here.
     */
    public void setUseCtrl(boolean mUseCtrl, boolean longPress) {
        this.mUseCtrl = mUseCtrl;
        this.mUseCtrlLongPress = longPress;
        if (this.mUseCtrl) {
            makeOnSpecialKeyModeChanged(TerminalKeys.Key_Ctrl, mUseCtrl);
        }
    }

    public void setUseAlt(boolean mUseAlt) {
        setUseAlt(mUseAlt, false);
    }

    public void setUseAlt(boolean mUseAlt, boolean longPress) {
        this.mUseAlt = mUseAlt;
        this.mUseAltLongPress = longPress;
        if (this.mUseAlt) {
            makeOnSpecialKeyModeChanged(TerminalKeys.Key_Alt, this.mUseAlt);
        }
    }

    public void scroll(int lines, boolean isUp, boolean isTerminalScroll) {
        TerminalSession terminalSession = getTerminalSession();
        if (terminalSession != null) {
            // Only scrolls started by the terminal's own scroller move the selection along with
            // the text.
            if (isCopyMode() && isTerminalScroll) {
                mTerminalSelectionManager.scrollByTerminalScroller(lines, isUp);
            }

            if (isUp) {
                terminalSession.getTerminalDisplay().scrollToUp(lines);
            } else {
                terminalSession.getTerminalDisplay().scrollToDown(lines);
            }

            // Resetting both alphas makes the preview scrollbar visible again so it can restart
            // its fade.
            mScrollAlphaBG = DEFAULT_SCROLLER_BG_ALPHA;
            mScrollAlphaScroller = DEFAULT_SCROLLER_ALPHA;
            postInvalidate();
        }
    }

    public void setOnTerminalStatusChangedListener(OnTerminalStatusChanged onTerminalStatusChanged) {
        this.mOnTerminalStatusChanged = onTerminalStatusChanged;
    }

    public void removeOnTerminalStatusChangedListener() {
        this.mOnTerminalStatusChanged = null;
    }

    public void paste(String text) {
        TerminalSession session = getTerminalSession();
        if (session != null) {
            session.acceptString(text);
        }
    }

    public void copy(MotionEvent event) {
        if (getTerminalSession() != null) {
            // Copy mode is entered before the touch is passed on, so the press that started it
            // also becomes the selection's first touch. Without a session, nothing happens.
            setCopyMode(true);
            if (mOnTerminalStatusChanged!=null){
                mOnTerminalStatusChanged.onCopyStarted();
            }
            mTerminalSelectionManager.setTerminalSettings(getTerminalSettings());
            mTerminalSelectionManager.setSession(getTerminalSession());
            mTerminalSelectionManager.onTouch(this, event);
            postInvalidate();
        }
    }

    public void acceptSymbol(TerminalKeys key) {
        TerminalSession session = getTerminalSession();
        if (session != null) {
            TerminalDisplay terminalDisplay = session.getTerminalDisplay();
            // Snaps back from scrollback to the input area before sending, the same as for
            // hardware keys.
            if (!terminalDisplay.isNotScrolled()) {
                terminalDisplay.focusInput();
                postInvalidate();
            }
            session.acceptSymbol(key);
        }

    }

    private void setCopyMode(boolean isCopy) {
        Log.v("select", "setCopy Mode" + Boolean.toString(isCopy));
        this.mIsCopyMode = isCopy;
        if (!isCopy) {
            mTerminalSelectionManager.dismissPopupWinds();
        }
    }

    private boolean isCopyMode() {
        return mIsCopyMode;
    }

    @Override
    public void pinch(float scale) {
        int step;
        // Each pinch callback changes the font by exactly one step: any scale of 1.0 or more grows
        // it and any smaller scale shrinks it. Nothing happens while pinch is disabled.
        if (scale >= 1.0f) {
            step = 1;
        } else {
            step = -1;
        }
        if (mPinchIsEnabled) {
            changeSize(step);
        }
    }

    /**
     * Change size of terminal
     *
     * @param step 1 for make bigger -1 for make smaller
     */
    private void changeSize(int step) {
        if (!onlineMode()) {
            return;
        }
        TerminalSettings current = getTerminalSettings();
        int newSize = current.getFontSize() + step;
        int oldSize = current.getFontSize();

        int oldCharHeight = current.getCharHeight();
        // Sizes outside 2 to 72, or no change, are logged and ignored. The settings object is
        // changed in place and reapplied, the canvas content is rescaled from the old character
        // height to the new one, and the background is repainted in full.
        if (newSize != oldSize && newSize <= MAX_FONT_SIZE && newSize >= MIN_FONT_SIZE) {
            current.setFontSize(newSize);
            setTerminalSettings(current);
            fitTerminal();
            mTerminalSession.getTerminalDisplay().replaceCanvas(oldCharHeight, getTerminalSettings().getCharHeight());
            mTerminalSession.getTerminalDisplay().setFullRedrawMode(true);
            mTerminalSession.getTerminalDisplay().drawBackground(null, new Integer[]{}, getViewRect());
            mTerminalSession.getTerminalDisplay().setFullRedrawMode(false);
            postInvalidate();
            // The channel gets the size in density-independent units, truncated. For example, 43
            // px at density 3 becomes 14.
            mTerminalSession.getSessionChannel().setFontSize((int) (newSize / mDensityScreen));
        } else {
            Log.w("SShActivity", "onFontSizeChange()... Incorrect value of size");
        }
    }

    public void incrementFontSize() {
        changeSize(1);
    }

    public void decrementFontSize() {
        changeSize(-1);
    }

    @Override
    public void bottom2top() {
        acceptSymbol(TerminalKeys.Key_UpArrow);
    }

    @Override
    public void left2right() {
        acceptSymbol(TerminalKeys.Key_RightArrow);
    }

    @Override
    public void right2left() {
        acceptSymbol(TerminalKeys.Key_LeftArrow);
    }

    @Override
    public void top2bottom() {
        acceptSymbol(TerminalKeys.Key_DownArrow);
    }

    @Override
    public void pageDown() {
        this.acceptSymbol(TerminalKeys.Key_Page_Down);
    }

    @Override
    public void pageUp() {
        this.acceptSymbol(TerminalKeys.Key_Page_Up);
    }

    @Override
    public void end() {
        this.acceptSymbol(TerminalKeys.Key_End);
    }

    @Override
    public void home() {
        this.acceptSymbol(TerminalKeys.Key_Home);
    }

    public void setSwipeDetectorTimerTick(int timerTick) {
        mSwipeDetector.setTimerTick(timerTick);
    }

    @Override
    public void scroll(int lines, boolean isTerminalScroll) {
        // The sign of lines picks the direction, and the count is passed on unchanged. So 5
        // scrolls up by 5, while -3 reaches scrollToDown as -3, and 0 counts as down.
        boolean isUp = (lines > 0);
        scroll(lines, isUp, isTerminalScroll);
    }

    public void setBottomPanelHeight(float height) {
        this.sBottomPanelHeight = height;
    }

    public void setAttachedView(boolean val) {
        Log.v("setAttached View", Boolean.toString(val));
        // The display is told first, then the field is stored so that a session set later receives
        // the same attach state.
        if (onlineMode()) {
            getTerminalSession().getTerminalDisplay().setOnlineMode(val);
        }
        this.isViewAttached = val;
    }

    public void setDensityScreen(float densityScreen) {
        this.mDensityScreen = densityScreen;
    }

    public void setColorScheme(String colorDicName) {
        // A null name is ignored. The display gets the new scheme if a session exists.
        if (colorDicName != null) {
            mColorSchemeName = colorDicName;
            mColorScheme = TerminalColorSchemes.getColorScheme(mColorSchemeName);
            if (mTerminalSession != null) {
                mTerminalSession.getTerminalDisplay().setColorScheme(mColorScheme);
            }
        }
    }

    /**
     * make scroller and its background fully transparent
     */
    public void hideScrollbar() {
        mScrollAlphaBG = 0;
        mScrollAlphaScroller = 0;
    }

    public void setMode(TerminalMode terminalMode) {
        this.mTerminalMode = terminalMode;
        // The swipe detector is enabled only in edit mode, and the scrollbar is active only in
        // preview mode. Entering preview resets the alphas so the scrollbar appears and then
        // fades.
        switch (mTerminalMode) {
            case PREVIEW_MODE:
                mSwipeDetector.setEnabled(false);
                mSwipeDetector.setScrollbarActive(true);
                mScrollAlphaBG = DEFAULT_SCROLLER_BG_ALPHA;
                mScrollAlphaScroller = DEFAULT_SCROLLER_ALPHA;
                break;
            case EDIT_MODE:
                mSwipeDetector.setEnabled(true);
                mSwipeDetector.setScrollbarActive(false);
                break;
            case COPY_PASTE_MODE:
                mSwipeDetector.setEnabled(false);
                mSwipeDetector.setScrollbarActive(false);
                break;
            case INPUT_LINE_MODE:
                mSwipeDetector.setEnabled(false);
                mSwipeDetector.setScrollbarActive(false);
                break;
        }
    }

    public TerminalMode getMode() {
        // The mode defaults to edit mode when first read. The field itself stays null until then,
        // so dispatchDraw draws no scrollbar before preview mode is set.
        if (this.mTerminalMode == null) {
            this.mTerminalMode = TerminalMode.EDIT_MODE;
        }
        return this.mTerminalMode;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mTerminalSession != null && mTerminalMode == TerminalMode.PREVIEW_MODE) {
            TerminalDisplay terminalDisplay = mTerminalSession.getTerminalDisplay();
            // History length is the visible rows plus the start row of the screen. The thumb's
            // position and size are the offset and the rows as fractions of that. For example, 40
            // rows with start row 160 gives 200 lines, so with h = 1000 and offset 80 the thumb
            // starts at 400 and is 200 tall.
            float fullLines = terminalDisplay.getRowsCount() + terminalDisplay.getStartScreenY();
            float offset = terminalDisplay.getShowScreenOffset();
            Rect visibleRect = new Rect();
            getWindowVisibleDisplayFrame(visibleRect);
            int w = 5;
            float h = visibleRect.bottom - w - (isBottomPanelShow ? sBottomPanelHeight * mDensityScreen : 0);
            float scrollerStart = h * offset / fullLines;
            float scrollerSize = h * terminalDisplay.getRowsCount() / fullLines;
            // Alpha drops on every draw. A redraw is scheduled every 50 ms until both alphas reach
            // 0. With the defaults, 51 drops of 3 and 51 drops of 1 reach 0 on the same frame,
            // about 2.5 seconds.
            if (increaseAlpha()) {
                drawScrollBG(canvas, w, h);
                drawScroller(canvas, w, scrollerStart, scrollerSize);
            } else {
                drawScrollBG(canvas, w, h);
                drawScroller(canvas, w, scrollerStart, scrollerSize);
                postInvalidateDelayed(50);
            }
        }
    }

    private Paint mPaintScroller = new Paint();

    private void drawScroller(Canvas canvas, int w, float top, float height) {
        int color = Color.argb(mScrollAlphaScroller, Color.red(mScrollerColor),
                Color.green(mScrollerColor),
                Color.blue(mScrollerColor));
        mPaintScroller.setColor(color);
        // Coordinates are relative to the translation that drawScrollBG applies, so that method
        // must run first. The thumb's bottom is cut short by the margin.
        canvas.drawRect(0, top, w, top + height - mScrolMargin, mPaintScroller);
    }

    private Paint mPaintScrollBackground = new Paint();

    private void drawScrollBG(Canvas canvas, int w, float h) {
        int color = Color.argb(mScrollAlphaBG,
                Color.red(mScrollerColor),
                Color.green(mScrollerColor),
                Color.blue(mScrollerColor));
        mPaintScrollBackground.setColor(color);
        // Moves the canvas to a 5 px strip inset 10 px from the right and top. The translation is
        // not undone, and drawScroller relies on it.
        canvas.translate(getWidth() - w - mScrolMargin, mScrolMargin);
        canvas.drawRect(0, 0, w, h - mScrolMargin, mPaintScrollBackground);
    }

    private boolean increaseAlpha() {
        boolean isOk = false;
        // Despite its name, this method lowers both alphas: 1 per call for the background and
        // mAlphaStep × mAlphaSpeed for the thumb. It returns true once both are 0.
        if (mScrollAlphaBG > 0) {
            mScrollAlphaBG -= mAlphaStep;
        } else {
            mScrollAlphaBG = 0;
        }

        if (mScrollAlphaScroller > 0) {
            mScrollAlphaScroller -= (mAlphaStep * mAlphaSpeed);
        } else {
            mScrollAlphaScroller = 0;
        }
        if (mScrollAlphaScroller == 0 && mScrollAlphaBG == 0) {
            isOk = true;
        }
        return isOk;
    }

    public int getBottomPanelHeight() {
        // Only input-line and edit modes report a panel height, and every other mode returns 0.
        switch (getMode()) {
            case INPUT_LINE_MODE:
                return mInputLineModeHeight;
            case EDIT_MODE:
                return mEditModePanelHeight;
        }
        return 0;
    }

    public void setPinchIsEnabled(boolean pinchIsEnabled) {
        this.mPinchIsEnabled = pinchIsEnabled;
    }

    private int mEditModePanelHeight;
    private int mInputLineModeHeight;
}
