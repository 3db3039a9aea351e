package com.telravio.directcontrol.activity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.telravio.directcontrol.R;

/**
 * This class is used to change the progress bar drawable according to the current value
 * compared with a warning point.
 *
 * 1. Register listener  - via setOnWarningChangedListener, to be told whether the value is at the warning level,
 *                         user should take corresponding actions accordingly(such as enable/disable buttons, etc).
 */
public class WarningProgressBar extends ProgressBar {
    public interface WarningChangedListener {
        /**
         * Called whenever the progress is set, telling whether the current value is at or
         * below the warning point.
         * @param warning
         */
        public void onWarningChanged(boolean warning);
    }
    private WarningChangedListener mListener;
    private Drawable mWarningDrawable;
    private Drawable mNormalDrawable;
    private float mWarningPoint = 0.0f;

    /**
     * This constructor reads no attributes, so both drawables stay null and the warning point
     * stays 0.
     */
    public WarningProgressBar(Context context) {
        super(context);
    }

    public WarningProgressBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.progressBarStyle);
    }

    public WarningProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    /**
     * The four-argument ProgressBar constructor exists from Lollipop on; the two- and
     * three-argument constructors route through it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WarningProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.WarningProgressBar);
        mNormalDrawable = a.getDrawable(R.styleable.WarningProgressBar_normalDrawable);
        mWarningDrawable = a.getDrawable(R.styleable.WarningProgressBar_warningDrawable);
        mWarningPoint = a.getFloat(R.styleable.WarningProgressBar_warningPoint, 0.0f);
        a.recycle();
    }

    /**
     * Set the warning point, this should be a float value ratio
     * @param point
     */
    public void setWarningPoint(float point) {
        // Takes effect only on the next setProgress call.
        this.mWarningPoint = point;
    }

    /**
     * Set the drawable used when the progress ratio is at or below the warning point
     * @param warningDrawable
     */
    public void setWarningProgressDrawable(Drawable warningDrawable) {
        this.mWarningDrawable = warningDrawable;
    }

    /**
     * Register a callback to be invoked whenever the progress is set
     */
    public void setOnWarningChangedListener(WarningChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Change the progress and switch the drawable depending on whether the ratio is
     * at or below the warning point, notifying the listener.
     * @param progress
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Float division keeps the fraction: 20 of 100 gives 0.2, where integer division would
        // give 0.
        float ratio = progress * 1.0f / getMax();
        // Inclusive: with point 0.2, progress 20 of 100 already counts as warning. The listener
        // fires on every call, not only when the state flips.
        if(ratio <= mWarningPoint) {
            setProgressDrawable(mWarningDrawable);
            if(mListener != null) {
                mListener.onWarningChanged(true);
            }
        } else {
            setProgressDrawable(mNormalDrawable);
            if(mListener != null) {
                mListener.onWarningChanged(false);
            }
        }
    }
}
