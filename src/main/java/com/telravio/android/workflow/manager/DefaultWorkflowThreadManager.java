/*
 * Wraps each task in a Runnable whose run() carries either the @RunOnBackgroundThread or the
 * @RunOnUIThread annotation, and enqueues it on the ThreadModule singleton. The two methods differ
 * only in that annotation.
 */
package com.telravio.android.workflow.manager;

import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;

public class DefaultWorkflowThreadManager implements WorkflowThreadManager {
	
	private static final String TAG = "DefaultWorkflowThreadManager";
	
	@Override
	public void executeOnBackgroundThread(final Runnable runnable) {
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			
			@Override
			@RunOnBackgroundThread
			public void run() {
				runnable.run();
			}
		});
	}

	@Override
	public void executeOnMainThread(final Runnable runnable) {
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			
			@Override
			@RunOnUIThread
			public void run() {
				runnable.run();
			}
		});
	}

}
