/*
 * Turns raw touch events into terminal commands sent to an OnSwipeListener. While the detector is
 * enabled, onTouch recognises one-finger swipes and two-finger paging, home/end and pinch zoom.
 * The first move past the threshold fires a direction callback, and a CountDownTimer repeats it
 * each tick until the finger lifts. While the detector is disabled and the scroll bar is active,
 * listenerForScrollBar handles pinch itself and feeds other events to a GestureDetector, which
 * scrolls by text lines and animates flings through a Scroller polled on a Handler. State is
 * carried in fields from event to event, so events must arrive in order from one view.
 */
package com.valmenex.terminal.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class TerminalSwipeDetector implements View.OnTouchListener {

    private static final String sLogTag = "TerminalSwipeDetector";
    private GestureDetector mDetector;
    private final static int sTwoFingers = 2;
    private float mDensityScreen;
	/**
	 * Pixel distance a move must exceed to count as a swipe; two-finger swipes scale it by screen
	 * density, one-finger swipes use it unscaled.
	 */
	private static final int sMinDistance = 75;
	/**
	 * Compared with pixel offsets: a move of under 10 px on both axes from the down point keeps
	 * mIsLongPress true.
	 */
	private static final int sLongPressTimeDetect = 10;
	/**
	 * Down points of the two fingers; after each page or home/end command they are reset to the
	 * current points, so each further threshold of travel fires another command.
	 */
	private PointF mDownFirstFinger = new PointF();
	private PointF mDownSecondFinger = new PointF();
	private PointF mMoveFirstFinger = new PointF();
	private PointF mMoveSecondFinger = new PointF();
	private float mDownX, mDownY, mMoveX, mMoveY;
	private boolean mEnabled;
	private boolean mIsLongPress;
	/**
	 * Gates the timer's repeats; it is set once a one-finger swipe is recognised and cleared when
	 * the touch ends.
	 */
	private boolean mIsSwipeByTimer;
	private boolean mIsSwipe;
	/**
	 * Lets the direct direction callback fire only once per touch; after that, repeats come from
	 * the timer alone.
	 */
	private boolean mIsFirtsSwipe;
	private DirectionOfSwipe mDirectionSwipe;
	private OnSwipeListener mOnSwipeListener;
	private CountDownTimer mSwipeTimer;
	/**
	 * Upper bound on one timer's life; with the default 500 ms tick this allows up to 2000 repeats
	 * during a single held swipe.
	 */
	private static final long sMaxCountDownTime = 1000000;
	private static final long sTimerTick = 500; /* 0,5 sec */
	/**
	 * Repeat interval in ms; it is read only when the timer is built on ACTION_DOWN, so a new
	 * value takes effect on the next touch.
	 */
	private long mTimerTick;
	private boolean mIsTwoFingerSwipe;
	private boolean mIsScBarActive;
	private Context mContext;
	private Scroller mScroller;
	private Handler mScrollingHandler = new Handler();
	private float mCharHeight;
	/**
	 * Scroller Y already turned into scroll commands during a fling; only the growth beyond it is
	 * sent.
	 */
	private int currentY;
	private int startY;
	private int startX;
	//Number of milliseconds between ticks
	private int mDelayScroller = 10;
	private int mFlingOffset;

    /**
     * Null until a second finger lands with a density-scaled spacing over 30; only ZOOM lets move
     * events compute a pinch scale.
     */
    private Mode eMode;
    /**
     * Finger spacing at pointer down multiplied by density; every pinch scale is divided by it.
     */
    private float mPinchDistance = 1;

    /**
     * Tick intervals in ms chosen by setTimerTick index 0 to 4, from the slowest repeat to the
     * fastest.
     */
    private final static long[] sCursorSpeedTimeArray = new long[]{
        2000L,
        1000L,
        500L,
        200L,
        65L};

	/**
	 * The char height is stored as a float so that transformDistance can divide pixel distances
	 * into fractional lines.
	 */
	public TerminalSwipeDetector(OnSwipeListener listener, Context context, float densityScreen, int charHeight) {
		mOnSwipeListener = listener;
		mDensityScreen = densityScreen;
        mCharHeight = charHeight;
		mContext = context;
		init();
    }

	private void init() {
		mTimerTick = sTimerTick;
		mIsFirtsSwipe = true;
		mIsSwipeByTimer = false;
		mIsLongPress = true;
		setEnabled(true);
		currentY = 0;

		mScroller = new Scroller(mContext);
	}

	/**
	 * Euclidean distance between pointers 0 and 1, so it needs at least two pointers; for example,
	 * fingers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// When disabled, events go to the scroll-bar path only if it is active; otherwise
		// returning false leaves them to the view.
		if(!isEnabled()){
		    return mIsScBarActive ? listenerForScrollBar(event) : false;
		}

        // Masking drops the pointer index bits, so a second finger going down or up matches
        // ACTION_POINTER_DOWN/UP whatever its index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                /* record start coordinates for movement */
                mIsLongPress = true;
                mDownX = event.getX();
                mDownY = event.getY();

                // A fresh timer per touch ticks every mTimerTick ms and replays the stored swipe
                // direction, but only after a move has set mIsSwipeByTimer.
                mSwipeTimer = new CountDownTimer(sMaxCountDownTime, mTimerTick) {
                    public void onTick(long millisUntilFinished) {
                        if(mIsSwipeByTimer){
                            if (mDirectionSwipe == DirectionOfSwipe.BottomToTop) {
                                mOnSwipeListener.bottom2top();
                            }
                            if (mDirectionSwipe == DirectionOfSwipe.TopToBottom) {
                                mOnSwipeListener.top2bottom();
                            }
                            if (mDirectionSwipe == DirectionOfSwipe.LeftToRight) {
                                mOnSwipeListener.left2right();
                            }
                            if (mDirectionSwipe == DirectionOfSwipe.RightToLeft) {
                                mOnSwipeListener.right2left();
                            }
                        }
                    }

                    public void onFinish() {
                    }
                }.start();
                mIsSwipe = false;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                /* record start coordinates for movement */
                if (event.getPointerCount() == 2) {
                    // A second finger stops the one-finger repeat and switches the touch to
                    // two-finger mode, which also clears the long-press flag.
                    if (mSwipeTimer != null) {
                        mSwipeTimer.cancel();
                        mSwipeTimer = null;
                    }
                    mDownFirstFinger.x = event.getX(0);
                    mDownFirstFinger.y = event.getY(0);
                    mDownSecondFinger.x = event.getX(1);
                    mDownSecondFinger.y = event.getY(1);
                    mIsTwoFingerSwipe = true;
                    mIsLongPress = false;
                }
                /* determine how far apart the fingers are for pinch to Zoom */
                try {
                    // For example, fingers 50 px apart at density 2 give 100, which passes the
                    // check against 30 below.
                    mPinchDistance = spacing(event) * mDensityScreen;
                }catch(Exception e){
                    e.printStackTrace();
                }
                Log.d("SShActivity", "onTouch()...oldDist=" + mPinchDistance);
                if (mPinchDistance > 30) {
                    eMode = Mode.ZOOM;
                    Log.d("SShActivity", "onTouch()...mode=ZOOM");
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* touch is no longer available */
                mIsLongPress = false;

                // Cancelling here ends the repeats as soon as the finger lifts or the touch is
                // cancelled.
                if(mSwipeTimer != null){
                    mSwipeTimer.cancel();
                    mSwipeTimer = null;
                }

                mIsFirtsSwipe = true;
                mIsSwipeByTimer = false;

                /* returns true if swipe to any direction and false if not */
                if (mIsTwoFingerSwipe){
                    /* swipe ended */
                    mIsTwoFingerSwipe = false;
                    return true; /* event handled */
                }
                // Only a real ACTION_UP counts as a click; ACTION_CANCEL falls through without
                // one.
                if (!mIsSwipe && event.getAction() == MotionEvent.ACTION_UP) {
                    // A finger lifted without a swipe is a click.
                    v.performClick();
                }
                return mIsSwipe;

            // Any finger lifting ends zoom, even when two fingers remain down.
            case MotionEvent.ACTION_POINTER_UP:
                /* set mode to NONE */
                eMode = Mode.NONE;
                break;

            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() == 2) {
                    mMoveFirstFinger.x = event.getX(0);
                    mMoveFirstFinger.y = event.getY(0);
                    mMoveSecondFinger.x = event.getX(1);
                    mMoveSecondFinger.y = event.getY(1);

                    float distXFirst = mDownFirstFinger.x - mMoveFirstFinger.x;
                    float distXSecond = mDownSecondFinger.x - mMoveSecondFinger.x;

                    float distYFirst = mDownFirstFinger.y - mMoveFirstFinger.y;
                    float distYSecond = mDownSecondFinger.y - mMoveSecondFinger.y;

                    // Vertical movement is checked first, and both fingers must travel more than
                    // 75 × density in the same direction, for example over 150 px each at density
                    // 2. A positive distY means the fingers moved up, which sends pageDown.
                    if (Math.abs(distYFirst) > sMinDistance * mDensityScreen && Math.abs(distYSecond) > sMinDistance * mDensityScreen) {
                        if (distYFirst > 0 && distYSecond > 0) {
                            mOnSwipeListener.pageDown();
                            mDownFirstFinger.set(mMoveFirstFinger);
                            mDownSecondFinger.set(mMoveSecondFinger);
                            return true;
                        } else if (distYFirst < 0 && distYSecond < 0) {
                            mOnSwipeListener.pageUp();
                            mDownFirstFinger.set(mMoveFirstFinger);
                            mDownSecondFinger.set(mMoveSecondFinger);
                            return true;
                        }
                    } else if (Math.abs(distXFirst) > sMinDistance * mDensityScreen && Math.abs(distXSecond) > sMinDistance * mDensityScreen) {
                        if (distXFirst > 0 && distXSecond > 0) {
                            mOnSwipeListener.end();
                            mDownFirstFinger.set(mMoveFirstFinger);
                            mDownSecondFinger.set(mMoveSecondFinger);
                            return true;
                        } else if (distXFirst < 0 && distXSecond < 0) {
                            mOnSwipeListener.home();
                            mDownFirstFinger.set(mMoveFirstFinger);
                            mDownSecondFinger.set(mMoveSecondFinger);
                            return true;
                        }
                    }

                    // Pinch is evaluated only when no two-finger swipe fired on this move.
                    if (eMode == Mode.ZOOM && event.getPointerCount() == 2) {
                        float newDist = spacing(event);
                        // Acts only once the fingers are more than 150 × density px apart, for
                        // example 300 px at density 2.
                        if (newDist > 150 * mDensityScreen) {
                            // newDist is multiplied by density to match mPinchDistance; e.g.
                            // density 2, start 100 px gives 200, so 300 px gives scale 3.
                            float scale = (newDist * mDensityScreen / mPinchDistance);
                            // Scales between 0.5 and 1.5 are ignored, but the move is still
                            // consumed.
                            if (scale > 1.5 || scale < 0.5) {
                                Log.d("SShActivity", "onTouch()... scale = " + scale);
                                mOnSwipeListener.pinch(scale);
                            }
                            return true;
                        }
                    }
                }
                // Once two fingers have landed, the one-finger logic below is skipped until the
                // touch ends.
                if (mIsTwoFingerSwipe){
                    /* swiping is happening */
                    return true;
                }

                /* Check if it's longpress */
                mMoveX = event.getX();
                // Long-press state tracks movement only until a swipe is recognised; after that it
                // keeps its last value.
                mMoveY = event.getY();
                if (!mIsSwipe) {
                    if (Math.abs(mMoveX - mDownX) < sLongPressTimeDetect
                            && Math.abs(mMoveY - mDownY) < sLongPressTimeDetect)
                        mIsLongPress = true;
                    else
                        mIsLongPress = false;
                }
                /* X coordinate will decrease if swipe to left */
                float distX = mDownX - mMoveX;
                /* Y coordinate will decrease if swipe to top */
                float distY = mDownY - mMoveY;
                // Horizontal takes priority, so a diagonal move of over 75 px sideways counts as a
                // horizontal swipe; the one-finger threshold is not scaled by density. For
                // example, a touch down at x 200 that moves to x 100 gives distX 100, a right2left
                // swipe.
                if (Math.abs(distX) > sMinDistance) {
                    mIsSwipeByTimer = true;
                    if (distX < 0){ // left2right
                        // mDirectionSwipe is updated on every move, so the timer repeats whichever
                        // direction last crossed the threshold.
                        if (mIsFirtsSwipe) {
                            mOnSwipeListener.left2right();
                        }
                        mIsFirtsSwipe = false;
                        mDirectionSwipe = DirectionOfSwipe.LeftToRight;
                        mIsSwipe = true;
                        return true;
                    }
                    if (distX > 0) { // right2left
                        if (mIsFirtsSwipe) {
                            mOnSwipeListener.right2left();
                        }
                        mIsFirtsSwipe = false;
                        mDirectionSwipe = DirectionOfSwipe.RightToLeft;
                        mIsSwipe = true;
                        return true;
                    }
                }
                if (Math.abs(distY) > sMinDistance) {
                    mIsSwipeByTimer = true;
                    if (distY < 0){ // top2bottom
                        if (mIsFirtsSwipe) {
                            mOnSwipeListener.top2bottom();
                        }
                        mIsFirtsSwipe = false;
                        mDirectionSwipe = DirectionOfSwipe.TopToBottom;
                        mIsSwipe = true;
                        return true;
                    }
                    if (distY > 0) {  // bottom2top
                        if (mIsFirtsSwipe) {
                            mOnSwipeListener.bottom2top();
                        }
                        mIsFirtsSwipe = false;
                        mDirectionSwipe = DirectionOfSwipe.BottomToTop;
                        mIsSwipe = true;
                        return true;
                    }
                }
                break;
            }
        }
        return true;
    }

	/**
	 * Set both by onTouch and by GestureListener, so its value reflects whichever path handled the
	 * latest events.
	 */
	public boolean isLongPress() {
		return mIsLongPress;
	}
	
	public long getTimerTick() {
		return mTimerTick;
	}

	/**
	 * The index selects an interval, for example 3 gives 200 ms; any index outside 0 to 4 restores
	 * the 500 ms default.
	 */
	public void setTimerTick(int timerTick) {
		if(timerTick < 0 || timerTick > 4){
		   mTimerTick = sTimerTick;
		   return;
		}
		mTimerTick = sCursorSpeedTimeArray[timerTick];
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setScrollbarActive(boolean enabled) {
		mIsScBarActive = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
    /**
     * Steps a fling: each run reads the Scroller position and converts the Y gained since currentY
     * into lines. When that rounds to zero, currentY is left unchanged, so small steps add up
     * until they make a whole line. The runnable reposts itself every mDelayScroller ms until
     * computeScrollOffset reports that the animation is over.
     */
    private Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int offset = transformDistance(mScroller.getCurrY() - currentY);
                if (offset == 0) {
                    mScrollingHandler.postDelayed(this, mDelayScroller);
                } else {
                    // Negated to match onScroll, whose distanceY is positive when the finger moves
                    // up, while Scroller Y grows during a downward fling.
                    mOnSwipeListener.scroll(-offset, true);
                    currentY = mScroller.getCurrY();
                    mScrollingHandler.postDelayed(this, mDelayScroller);
                }
            }
        }
    };

    /**
     * Called on each down seen by the gesture detector, so touching the screen halts a running
     * fling.
     */
    private void stopScrolling() {
        mScrollingHandler.removeCallbacks(mFlingRunnable);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            mIsLongPress = false;
            stopScrolling();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Removing any pending step first keeps a single runnable chain running; currentY is
            // zeroed so the first delta is measured from 0.
            mScrollingHandler.removeCallbacks(mFlingRunnable);
            mScrollingHandler.postDelayed(mFlingRunnable, 10);
            currentY = 0;

            // With bounds at the int extremes, only the Scroller's deceleration ends the fling.
            mScroller.fling(startX, startY, (int) velocityX, (int) velocityY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            Log.v(sLogTag, String.format("OnFling. FlingOffset = %f", velocityY));

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            mFlingOffset = transformDistance(distanceY);
            mDelayScroller = 10;
            Log.v(sLogTag, String.format("OnScroll .FlingOffset = %d", mFlingOffset));
            mOnSwipeListener.scroll(mFlingOffset, true);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mIsLongPress = true;
            super.onLongPress(e);
        }
    }

    /**
     * Converts pixels to lines as distance / charHeight / 2. Magnitudes between 0.2 and 1 become
     * ±1, and all others round to the nearest line. For example, with charHeight 20: 10 px gives
     * 0.25 and becomes 1, 6 px gives 0.15 and becomes 0, and -70 px gives -1.75 and becomes -2.
     */
    private int transformDistance(float distance) {

		float adjustedDistance = distance/mCharHeight/2;

        if(0.2f < Math.abs(adjustedDistance) && Math.abs(adjustedDistance) < 1){
            return (int)(Math.signum(adjustedDistance)*1);
        }

		return Math.round(adjustedDistance);
	}

	/**
	 * Handles pinch zoom itself, then passes every event that does not return early to the gesture
	 * detector. It returns false in those cases so that the view still receives the event.
	 */
	private boolean listenerForScrollBar(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
		   Log.v(sLogTag, "Action Pointer Down");
            if (event.getPointerCount() == 2) {
                Log.v(sLogTag, "Action Pointer Down 2 finger");
                /* determine how far apart the fingers are for pinch to Zoom */
                try {
                    mPinchDistance = spacing(event) * mDensityScreen;
                }catch(Exception e){
                    e.printStackTrace();
                }
                Log.d("SShActivity", "onTouch()...oldDist=" + mPinchDistance);
                if (mPinchDistance > 30) {
                   eMode = Mode.ZOOM;
                   Log.d("SShActivity", "onTouch()...mode=ZOOM");
                }
                // A two-finger down returns here, so it never reaches the gesture detector.
                return false;
            }else{
                Log.v(sLogTag, "Action Pointer Down 1 finger");
            }
            break;
        case MotionEvent.ACTION_MOVE:
           // In zoom mode every move is consumed and kept from the detector, even with one finger
           // down or when the fingers are within the 150 × density limit.
           if (eMode == Mode.ZOOM) {
               if (event.getPointerCount() == 2) {
                  float newDist = spacing( event );
                  if (newDist > 150 * mDensityScreen) {
                      float scale = (newDist * mDensityScreen / mPinchDistance);
                      if (scale > 1.5 || scale < 0.5) {
                          Log.d("SShActivity", "onTouch()... scale = " + scale);
                          mOnSwipeListener.pinch(scale);
                      }
                  }
               return true;
               }
               return true;
           }
        break;
        case MotionEvent.ACTION_POINTER_UP:
           Log.v(sLogTag, "Action Pointer Up");
           eMode = Mode.NONE;
        break;
		}
		if (mDetector == null) {
			mDetector = new GestureDetector(mContext, new GestureListener());
		}
		mDetector.onTouchEvent(event);
		return false;
	}

}
