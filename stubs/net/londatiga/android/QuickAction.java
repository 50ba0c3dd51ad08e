/*
 * Stands in for QuickAction of the QuickAction popup library (net.londatiga.android), which is not
 * served: a PopupWindow listing ActionItems, with an arrow pointing at what it belongs to. It uses
 * the resources that com.valmenex.terminal.R names: the root layouts popup_horizontal (HORIZONTAL),
 * popup_vertical (VERTICAL) and popup_horizontal_wraped (2), each holding the ids tracks (the
 * ViewGroup of the items), scroller and the ImageViews arrow_up and arrow_down (placed by their left
 * margin); the item layouts action_item_horizontal / action_item_vertical with the ImageView iv_icon
 * and the TextView tv_title; horiz_separator between horizontal items; and the styles
 * Animations.PopUpMenu.* (popup above its target) and Animations.PopDownMenu.* (popup below it).
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valmenex.terminal.R;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    // Values taken by setAnimStyle; any other value picks the side the arrow sits on.
    private static final int ANIM_GROW_FROM_LEFT = 1;
    private static final int ANIM_GROW_FROM_RIGHT = 2;
    private static final int ANIM_GROW_FROM_CENTER = 3;
    private static final int ANIM_REFLECT = 4;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mOrientation;
    private final PopupWindow mWindow;
    private final View mRootView;
    private final ViewGroup mTrack;
    private final View mScroller;
    private final ImageView mArrowUp;
    private final ImageView mArrowDown;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();

    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    private PopupWindow.OnDismissListener mWindowDismissListener;
    private int mAnimStyle;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mOrientation = orientation;
        mInflater = LayoutInflater.from(context);

        int layout = orientation == HORIZONTAL ? R.layout.popup_horizontal
                : orientation == VERTICAL ? R.layout.popup_vertical : R.layout.popup_horizontal_wraped;
        mRootView = mInflater.inflate(layout, null);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mScroller = mRootView.findViewById(R.id.scroller);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

        mWindow = new PopupWindow(context);
        // The popup draws its own background; a (clear) window background is what lets a touch
        // outside close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mRootView);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mWindowDismissListener != null) {
                    mWindowDismissListener.onDismiss();
                }
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        final int pos = mItems.size();
        mItems.add(action);

        View item = mInflater.inflate(mOrientation == VERTICAL ? R.layout.action_item_vertical
                : R.layout.action_item_horizontal, mTrack, false);
        ImageView icon = (ImageView) item.findViewById(R.id.iv_icon);
        TextView title = (TextView) item.findViewById(R.id.tv_title);
        if (action.mIcon != null) {
            icon.setImageDrawable(action.mIcon);
        } else {
            icon.setVisibility(View.GONE);
        }
        if (action.mTitle != null) {
            title.setText(action.mTitle);
        } else {
            title.setVisibility(View.GONE);
        }
        item.setFocusable(true);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, action.mActionId);
                }
                dismiss();
            }
        });

        if (mOrientation != VERTICAL && pos > 0) {
            mTrack.addView(mInflater.inflate(R.layout.horiz_separator, mTrack, false));
        }
        mTrack.addView(item);
    }

    public ActionItem getActionItem(int pos) {
        return mItems.get(pos);
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindowDismissListener = listener;
    }

    /** Width of the popup as it would be shown, measured from its content. */
    public int getWidth() {
        measure();
        return mRootView.getMeasuredWidth();
    }

    /** Height of the popup as it would be shown, measured from its content. */
    public int getHeight() {
        measure();
        return mRootView.getMeasuredHeight();
    }

    /**
     * Shows the popup below the anchor, or above it when it does not fit below and there is more
     * room above, centred on the anchor as far as the screen allows.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorTop = location[1];
        int anchorBottom = anchorTop + anchor.getHeight();
        int anchorCenterX = location[0] + anchor.getWidth() / 2;

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        measure();
        int width = mRootView.getMeasuredWidth();
        int height = mRootView.getMeasuredHeight();
        int x = Math.max(0, Math.min(anchorCenterX - width / 2, dm.widthPixels - width));

        int roomBelow = dm.heightPixels - anchorBottom;
        boolean above = height > roomBelow && anchorTop > roomBelow;
        int y;
        if (above) {
            y = anchorTop - height;
            if (y < 0) {
                shrinkScroller(-y);
                y = 0;
            }
        } else {
            y = anchorBottom;
            if (height > roomBelow) {
                shrinkScroller(height - roomBelow);
            }
        }
        showAt(anchor, x, y, anchorCenterX - x, !above);
    }

    /**
     * Shows the popup with its horizontal centre at x and its bottom edge at y (window
     * coordinates). arrowUp: the popup sits below its target, the arrow on its top edge pointing up.
     */
    public void show(View parent, int x, int y, boolean arrowUp) {
        measure();
        int width = mRootView.getMeasuredWidth();
        showAt(parent, x - width / 2, y - mRootView.getMeasuredHeight(), width / 2, arrowUp);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    private void measure() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
    }

    private void shrinkScroller(int by) {
        ViewGroup.LayoutParams params = mScroller.getLayoutParams();
        params.height = Math.max(0, mScroller.getMeasuredHeight() - by);
        mScroller.setLayoutParams(params);
    }

    private void showAt(View parent, int x, int y, int arrowX, boolean arrowUp) {
        ImageView arrow = arrowUp ? mArrowUp : mArrowDown;
        // The other arrow keeps its room, so the size measured before showing stays true.
        (arrowUp ? mArrowDown : mArrowUp).setVisibility(View.INVISIBLE);
        arrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        params.leftMargin = Math.max(0, arrowX - arrow.getMeasuredWidth() / 2);
        arrow.setLayoutParams(params);

        mWindow.setAnimationStyle(animationStyle(arrowX, mRootView.getMeasuredWidth(), arrowUp));
        mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    private int animationStyle(int arrowX, int width, boolean popDown) {
        int style = mAnimStyle;
        if (style < ANIM_GROW_FROM_LEFT || style > ANIM_REFLECT) {
            style = arrowX <= width / 4 ? ANIM_GROW_FROM_LEFT
                    : arrowX >= width * 3 / 4 ? ANIM_GROW_FROM_RIGHT : ANIM_GROW_FROM_CENTER;
        }
        switch (style) {
            case ANIM_GROW_FROM_LEFT:
                return popDown ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left;
            case ANIM_GROW_FROM_RIGHT:
                return popDown ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right;
            case ANIM_GROW_FROM_CENTER:
                return popDown ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center;
            default:
                return popDown ? R.style.Animations_PopDownMenu_Reflect : R.style.Animations_PopUpMenu_Reflect;
        }
    }
}
