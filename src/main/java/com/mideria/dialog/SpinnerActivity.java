/*
 * Abstract base for screens that spin an image in steps. onCreate builds eight rotation frames of
 * 45 degrees each around the view's centre. onResume schedules a ticker every 200 ms that, on the
 * UI thread, starts the next frame. onPause cancels the ticker and onDestroy shuts down the
 * executor. A subclass must call setRotatingView before onResume runs, otherwise no ticker is
 * scheduled and only an error is logged.
 */
package com.mideria.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mideria.mcm.WorkflowBaseActivity;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SpinnerActivity extends WorkflowBaseActivity
{
    private ImageView rotatingView = null;
    /**
     * Index of the next frame to play. It is read and advanced only inside the UI-thread runnable.
     */
    private int frameIndex = 0;

    /**
     * Each tick, rotate the ImageView owned by this activity one step further around a circle
     */
    private class RotationTicker implements Runnable
    {
        @Override
        public void run()
        {
            SpinnerActivity.this.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            rotatingView.startAnimation(rotationFrames.get(frameIndex));
                            // The index wraps after 7, for example 6, 7, 0, so eight ticks make
                            // one full turn, which takes 1.6 seconds at 200 ms per tick.
                            frameIndex = frameIndex == 7 ? 0 : frameIndex + 1;
                        }
                    }
            );
        }
    }

    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> animationFuture;
    private ArrayList<Animation> rotationFrames;


    protected void setRotatingView(ImageView rotatee)
    {
        rotatingView = rotatee;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A pool of two threads is created even though only one periodic task is scheduled at a
        // time.
        executor = new ScheduledThreadPoolExecutor(2);
        // Create 8 animations, each rotating an eighth of the way around
        rotationFrames = new ArrayList<>();
        for (int sector = 0; sector < 8; sector++)
        {
            RotateAnimation rotate = new RotateAnimation(sector * 45, (sector + 1) * 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Fill-after holds the view at the frame's end angle between ticks, so the next frame
            // starts where the last one stopped.
            rotate.setFillAfter(true);
            rotationFrames.add(rotate);
        }
    }




    @Override
    protected void onDestroy()
    {
        executor.shutdown();

        super.onDestroy();
    }




    @Override
    protected void onPause()
    {
        if (animationFuture != null)
        {
            // cancel(true) stops further ticks. A frame already posted to the UI thread may still
            // run once.
            animationFuture.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (rotatingView != null)
        {
            // The first tick comes 200 ms after resume. The frame index carries over from before
            // the pause, so the spin continues from where it stopped.
            animationFuture = executor.scheduleAtFixedRate(new RotationTicker(), 200, 200, TimeUnit.MILLISECONDS);
        }
        else
        {
            Log.e("com.mideria.mcm", "SpinnerAnimationActivity - ImageView to rotate not set");
        }
    }

}
