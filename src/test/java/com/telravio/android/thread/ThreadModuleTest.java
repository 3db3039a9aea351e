/*
 * Checks that a Runnable marked RunOnBackgroundThread with a 500 ms delay and enqueued on a
 * ThreadModule does not run after 300 ms of real time. It does run once the main looper's clock is
 * moved forward 500 ms, and the 5 s wait allows for the task running on another thread.
 */
package com.telravio.android.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadModuleTest {

    @Test
    public void backgroundTaskWaitsForItsDelay() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        new ThreadModule.Builder().build().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread(delay = 500)
            public void run() {
                ran.countDown();
            }
        });

        assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
