/*
 * Status button that shows a main text and a sub text, coloured by a status code. Fixed states
 * (check out, check in, not allowed) are set through setStatus and cancel any running countdown.
 * setDueDate starts a countdown: startCountDown computes the time left, picks a band (over 30 min,
 * 6–30, 1–5, under a minute, overdue), then schedules its own next run through mHandler. When no
 * run is scheduled, CountDownListener is told the countdown ended. Ticks also stop when the view
 * is hidden or detached.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;

public class StatusButton extends LinearLayout {

    /**
     * STATUS_DEFAULT has no case of its own in setStatus and is shown like STATUS_CHECK_IN.
     */
    public static final int STATUS_DEFAULT = 0;

    public static final int STATUS_CHECK_OUT = 1;
    public static final int STATUS_CHECK_IN = 2;
    public static final int STATUS_60 = 3;
    public static final int STATUS_30 = 4;
    public static final int STATUS_5 = 5;
    public static final int STATUS_LESS_1 = 6;

    public static final int STATUS_CHECK_OUT_NO_ALLOWED = 7;
    public static final int STATUS_OVERDUE = 8;
    private static final String TAG = "StatusButton";

    private TextView mMainText;
    private TextView mSubText;
    private Context mContext;
    private long mDueDate;
    /**
     * Message code for a countdown tick, not a delay.
     */
    private static final int UPDATE_TIMEER = 1000;

    private static final int SEC = 1000;
    /**
     * One minute in milliseconds.
     */
    private static final int MIN = 1000 * 60;

    private int mStatus;

    private CountDownListener mCountDownListener;

    public interface CountDownListener {
        void onCountDownEnd();
    }

    /**
     * Created without a Looper, so it delivers on the thread that built the view. Each tick reruns
     * startCountDown, which posts the next tick.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == UPDATE_TIMEER) {
                    startCountDown();
                }
            }
        }
    };

    public StatusButton(Context context) {
        super(context);
        init(context, null);
    }

    public StatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StatusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.status_button, this, true);
        mContext = context;
        mMainText = (TextView) findViewById(R.id.status_main_text);
        mSubText = (TextView) findViewById(R.id.status_sub_text);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.statusText);
            String mainText = a.getString(R.styleable.statusText_mainText);
            String subText = a.getString(R.styleable.statusText_subText);
            if (mainText != null) {
                setMainText(mainText);
            }
            if (subText != null) {
                setSubText(subText);
            }
            a.recycle();
        }
    }

    /**
     * dueDate is an epoch time in milliseconds compared with System.currentTimeMillis. Setting it
     * evaluates at once and restarts the tick chain.
     */
    public void setDueDate(long dueDate) {
        mDueDate = dueDate;
        startCountDown();
    }

    public void setMainText(String str) {
        mMainText.setText(str);
    }

    public void setSubText(String str) {
        mSubText.setText(str);
    }

    /**
     * Passes a time of 0, so timed states reached through this overload format a count of 0.
     */
    public void setStatus(int status) {
        setStatus(status, 0L);
    }

    /**
     * Sets text, colour, background and alpha together. The sub text is visible only for the timed
     * and overdue states. getColor(int) is deprecated from API 23.
     */
    @SuppressWarnings("deprecation")
    private void setStatus(int status, long time) {
        String text = null;
        int color = 0;
        int backgroud = 0;
        float alpha = 1.0f;
        int vis = View.VISIBLE;
        mStatus = status;
        Resources res = mContext.getResources();
        switch (status) {
            case STATUS_CHECK_OUT: {
                mHandler.removeCallbacksAndMessages(null);
                text = res.getString(R.string.status_check_out);
                color = res.getColor(R.color.status_check_out);
                backgroud = R.drawable.status_backgroud;
                vis = View.GONE;
                break;
            }
            case STATUS_60: {
                // (int) time picks the plural form and time itself fills in the number.
                text = res.getQuantityString(R.plurals._minutes_short, (int) time, time);
                color = res.getColor(R.color.status_check_in);
                backgroud = R.drawable.status_backgroud_check_in;
                break;
            }
            case STATUS_30: {
                text = res.getQuantityString(R.plurals._minutes_short, (int) time, time);
                color = res.getColor(R.color.status_thirty);
                backgroud = R.drawable.status_backgroud_thirty;
                break;
            }
            case STATUS_5: {
                text = res.getQuantityString(R.plurals._minutes_short, (int) time, time);
                color = res.getColor(R.color.status_five);
                backgroud = R.drawable.status_backgroud_five;
                break;
            }
            case STATUS_OVERDUE: {
                text = mContext.getString(R.string.status_overdue);
                color = res.getColor(R.color.status_five);
                backgroud = R.drawable.status_backgroud_five;
                break;
            }
            case STATUS_LESS_1: {
                text = res.getQuantityString(R.plurals._seconds_short, (int) time, time);
                color = res.getColor(R.color.status_five);
                backgroud = R.drawable.status_backgroud_five;
                break;
            }
            case STATUS_CHECK_OUT_NO_ALLOWED: {
                // Half alpha greys the button; every other status resets alpha to 1.
                alpha = 0.5f;
                mHandler.removeCallbacksAndMessages(null);
                text = res.getString(R.string.status_check_out);
                color = res.getColor(R.color.status_check_out);
                backgroud = R.drawable.status_backgroud;
                vis = View.GONE;
                break;
            }
            case STATUS_CHECK_IN:
            default: {
                mHandler.removeCallbacksAndMessages(null);
                text = res.getString(R.string.status_check_in);
                color = res.getColor(R.color.status_check_in);
                backgroud = R.drawable.status_backgroud_check_in;
                vis = View.GONE;
                break;
            }
        }

        mMainText.setText(text);
        mMainText.setTextColor(color);
        mSubText.setVisibility(vis);

        setBackgroundResource(backgroud);
        setAlpha(alpha);
        invalidate();
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Splits the time left into whole minutes and a remainder, and times the next tick for the
     * next minute boundary, or every second in the last minute. E.g. 125000 ms left gives 2 min
     * with 5000 ms over: the next tick comes in 5000 ms and the 1–5 minute band shows 2.
     */
    private void startCountDown() {
        long leftMillSec = mDueDate - System.currentTimeMillis();
        long leftMin = leftMillSec / MIN;
        long leftMinUnderMillSec = leftMillSec % MIN;
        long leftSec = 0;
        long timePosted = 0;
        if (leftMin > 0L && leftMinUnderMillSec > 0L) {
            timePosted = leftMinUnderMillSec;
        } else if (leftMin > 1L) {
            timePosted = MIN;
        } else if (leftMin >= 0L) {
            leftSec = leftMillSec / SEC;
            if (leftSec > 0) {
                timePosted = SEC;
            }
        }

        if (leftMin > 30L) {
            setStatus(STATUS_60, leftMin);
        } else if (leftMin > 5L && leftMin <= 30L) {
            setStatus(STATUS_30, leftMin);
        } else if (leftMin >= 1L && leftMin <= 5L) {
            setStatus(STATUS_5, leftMin);
        } else if ((leftMin >= 0L && leftSec > 0L)) {
            setStatus(STATUS_LESS_1, leftSec);
        } else {
            setStatus(STATUS_OVERDUE);
        }

        LogUtil.debug(TAG, "timePosted: " + timePosted + " minLeft " + leftMin + " secLeft: " + leftSec);
        // Clearing before posting leaves a single pending tick even when setDueDate is called
        // while a countdown runs.
        mHandler.removeCallbacksAndMessages(null);

        // With no tick scheduled the time is up, and the listener is told once; no further
        // evaluation follows until setDueDate is called again.
        if (timePosted > 0L) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_TIMEER), timePosted);
        } else if (mCountDownListener != null) {// Finished timer
            mCountDownListener.onCountDownEnd();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding stops the ticks; showing again does not restart them, but setDueDate does.
        if (visibility != View.VISIBLE) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending ticks so the handler no longer updates a detached view.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setCountDownListener(CountDownListener l) {
        mCountDownListener = l;
    }
}
