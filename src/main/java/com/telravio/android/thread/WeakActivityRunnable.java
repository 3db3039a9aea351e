/*
 * Narrows the weak-reference check for an Activity. The wrapped runnable is skipped when the
 * Activity has been collected or is finishing, so work queued by a closing screen does not start.
 */
package com.telravio.android.thread;

import android.app.Activity;

import com.telravio.agent.samsung.utils.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Runnable with weak reference activity.
 *
 */
public class WeakActivityRunnable extends WeakRunnable<Activity> {
	private static final String TAG = "WeakActivityRunnable";

	public WeakActivityRunnable(Activity activity, Runnable runnable) {
		super(activity, runnable);
	}

	@Override
	protected boolean isCanceled(WeakReference<Activity> activityReference) {
		Activity currentActivity = activityReference.get();
		boolean isCanceled = false;
		if (currentActivity == null) {
			isCanceled = true;
			LogUtil.debug(TAG, "checkActivityReferenceNull");
		} else if (currentActivity.isFinishing()) {
			isCanceled = true;
			LogUtil.debug(TAG, "checkActivityIsFinishing");
		}
		return isCanceled;
	}
}
