// Stand-in for the AndroidSwipeLayout library (not served): a row whose top view slides left to show the actions below.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The first child is the bottom (action) view, the last child the surface. Dragging the surface to
 * the left reveals the bottom view; on release it snaps open past half its width, else closed.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Only opening and closing are reported here; the library's SwipeListener also has start,
     * update and hand-release callbacks.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private ShowMode mShowMode = ShowMode.PullOut;
    private SwipeListener mListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;
    private boolean mOpen;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        applyTranslation(getSurface() == null ? 0 : getSurface().getTranslationX());
    }

    public ShowMode getShowMode() {
        return mShowMode;
    }

    public void setSwipeListener(SwipeListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void open() {
        open(true);
    }

    public void close() {
        close(true);
    }

    public void open(boolean smooth) {
        moveTo(-getBottomWidth(), smooth);
        setOpen(true);
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
        setOpen(false);
    }

    private void setOpen(boolean open) {
        if (mOpen != open) {
            mOpen = open;
            if (mListener != null) {
                if (open) {
                    mListener.onOpen(this);
                } else {
                    mListener.onClose(this);
                }
            }
        }
    }

    private View getSurface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getBottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    private void moveTo(float translation, boolean smooth) {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        if (smooth) {
            surface.animate().translationX(translation).setUpdateListener(
                    animation -> applyTranslation(surface.getTranslationX())).start();
        } else {
            surface.setTranslationX(translation);
            applyTranslation(translation);
        }
    }

    /**
     * In PullOut mode the bottom view moves in with the surface; in LayDown mode it stays put.
     */
    private void applyTranslation(float translation) {
        View bottom = getBottomView();
        if (bottom != null) {
            bottom.setTranslationX(mShowMode == ShowMode.PullOut ? bottom.getWidth() + translation : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartTranslation = getSurface() == null ? 0 : getSurface().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurface();
        if (surface == null || getBottomView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mStartTranslation = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a leftward drag of the surface is handled, clamped between minus the bottom
                // view's width and 0, unlike the library, which can drag from any edge.
                float translation = Math.max(-getBottomWidth(), Math.min(0, mStartTranslation + ev.getX() - mDownX));
                surface.setTranslationX(translation);
                applyTranslation(translation);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (-surface.getTranslationX() > getBottomWidth() / 2f) {
                    open(true);
                } else {
                    close(true);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
