/*
 * Swipe-to-refresh container that decides whether its content can still scroll up by checking
 * every visible child of its first ViewGroup child instead of a single view. The refresh gesture
 * is taken only when canChildScrollUp returns false, so it starts as soon as any one visible child
 * is at its top.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    ViewGroup mRootViewGroup;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first ViewGroup child is cached once found; while none exists the search repeats on each
     * call.
     */
    private void ensureRootViewGroup() {
        if (mRootViewGroup == null) {
            int n = getChildCount();
            for (int i = 0; i < n; i++) {
                View v = getChildAt(i);
                if (v instanceof ViewGroup) {
                    mRootViewGroup = (ViewGroup) v;
                    break;
                }
            }
        }
    }

    @Override
    public boolean canChildScrollUp() {
        ensureRootViewGroup();

        // One shown child at its top is enough to return false. If no child is shown, true is
        // returned and the pull is not taken. Without a root ViewGroup the base behaviour applies.
        if (mRootViewGroup != null) {
            int n = mRootViewGroup.getChildCount();
            for (int i = 0; i < n; i++) {
                View v = mRootViewGroup.getChildAt(i);
                if (v != null && v.isShown()) {
                    if (!canViewScrollUp(v)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return super.canChildScrollUp();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private static boolean canViewScrollUp(View view) {
        // From API 14 a direction of -1 asks whether the view can scroll toward its top. Older
        // lists count as scrolled when the first visible row is past index 0 or the first child
        // sits above the top padding; other views count when scrollY is positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(view, -1);
        } else {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                                .getTop() < absListView.getPaddingTop());
            } else {
                return view.getScrollY() > 0;
            }
        }
    }
}
