/*
 * Holds a Context only weakly and checks isCanceled when run, calling the wrapped runnable only if
 * that returns false. The check happens at run time, not at submit time.
 */
package com.telravio.android.thread;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Runs the inner runnable only while the weakly referenced Context is still available.
 */
public class WeakRunnable<T extends Context> implements Runnable {
	private static final String TAG = "WeakRunnable";
	private final WeakReference<T> contextWeakReference;
	private final Runnable mRunnable;

	public WeakRunnable(T context, Runnable runnable) {
		contextWeakReference = new WeakReference<T>(context);
		mRunnable = runnable;
	}

	@Override
	public void run() {
		if (isCanceled(contextWeakReference)) {
			LogUtil.debug(TAG, "checkContextReferenceNull");
		} else {
			LogUtil.debug(TAG, "checkRunInnerRunnable");
			mRunnable.run();
		}
	}

	/**
	 * Hook for subclasses; here, canceled means only that the Context was collected.
	 */
	protected boolean isCanceled(WeakReference<T> contextReference) {
		T currentContext = contextReference.get();
		return currentContext == null;
	}
}
