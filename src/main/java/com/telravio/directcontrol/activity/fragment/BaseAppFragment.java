/*
 * Base for fragments that show apps in a RecyclerView with a grid layout and prefetch app icons.
 * When scrolling stops, the scroll listener computes a range of item positions past the visible
 * area. It then queues a background task that passes the range to the subclass's prefetchAppIcon.
 */
package com.telravio.directcontrol.activity.fragment;

import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;

/**
 * Fragment with base app functionality
 */
public abstract class BaseAppFragment extends Fragment {
    private static final String TAG = BaseAppFragment.class.getSimpleName();

    protected class AppOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The cast requires a GridLayoutManager; attaching this listener to a list with
            // another manager type throws a ClassCastException here.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Pre-fetch the app icons of the next three pages after the visible one
                int start = layoutManager.findLastVisibleItemPosition();
                // For example, with the first visible item at 10 and the last at 19, start is 19
                // and end is 19 + 9 * 3 = 46.
                int end = start + (start - layoutManager.findFirstVisibleItemPosition()) * 3;
                LogUtil.debug(TAG, "Pre-fetch app icons, start=" + start + ", end=" + end);
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread(delay = 500)
                    public void run() {
                        prefetchAppIcon(start, end);
                    }
                });
            }
        }
    }

    /**
     * Receives the last visible position and the computed end; end is not clamped to the adapter's
     * item count.
     */
    @WorkerThread
    protected abstract void prefetchAppIcon(int start, int end);
}
