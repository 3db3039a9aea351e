package com.telravio.android.thread;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Wrapper for runnable. Logs all uncaught exceptions and rethrows them.
 */
public class RunnableWrapper implements Runnable {
	private static final String TAG = "RunnableWrapper";
	private Runnable mRunnable;

	public RunnableWrapper(Runnable runnable) {
		mRunnable = runnable;
	}

	@Override
	public void run() {
		try {
			mRunnable.run();
		} catch (Exception e) {
			LogUtil.error(TAG, e);
			// Rethrown after logging so the submitting Future still completes with the failure.
			throw e;
		}
	}
}
