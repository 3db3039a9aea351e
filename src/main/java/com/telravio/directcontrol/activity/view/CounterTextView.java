/*
 * Extends TextView with a one-shot timeout: after a given delay the registered listener's
 * onTimeOut is called, via a Handler that posts the view itself as the Runnable. An absolute
 * expiry time set with setExpireTime lets the timer be rebuilt with the remaining time when the
 * view is attached again. Detaching cancels any pending timeout.
 */
package com.telravio.directcontrol.activity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;

public class CounterTextView extends TextView implements Runnable{
    public interface TimeOutListener {
        void onTimeOut();
    }
    static final String TAG ="CounterTextView";
    TimeOutListener mListener;
    Handler mHandler = new Handler();
    long mExpireTime;
    public CounterTextView(Context context) {
        super(context);
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CounterTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Zero means no expiry was set. Example: an expiry at now + 5000 ms reschedules with 5000,
        // while an expiry already past schedules nothing.
        if(mExpireTime > 0){
            long timeout = mExpireTime - System.currentTimeMillis();
            if(timeout > 0){
                startTimeDown(timeout);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeTimer();
        LogUtil.debug(TAG,"onDetachedFromWindow");
    }

    public void setTimeOutListener(TimeOutListener listener) {
        mListener = listener;
    }

    public void setExpireTime(long time) {
        mExpireTime = time;
    }

    /**
     * Takes a relative delay in ms and cancels any earlier timer first. It schedules only when a
     * listener exists and the delay is positive.
     */
    public void startTimeDown(long timeOut) {
        LogUtil.debug(TAG,"startTimeDown "+timeOut);
        removeTimer();
        if (mListener != null && timeOut > 0) {
            mHandler.postDelayed(this, timeOut);
        }
    }

    @Override
    public void run() {
        if (mListener != null) {
            mListener.onTimeOut();
        }
    }

    /**
     * The null token clears every callback and message on this view's Handler.
     */
    public void removeTimer() {
        mHandler.removeCallbacksAndMessages(null);
    }

}
