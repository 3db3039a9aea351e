package com.telravio.android.workflow.manager;

/**
 * A workflow thread manager runs tasks either on a background thread or on
 * the main thread.
 */
public interface WorkflowThreadManager {
	
	/**
	 * The default implementation hands the task to ThreadModule's queue.
	 */
	public void executeOnBackgroundThread(Runnable runnable);

	public void executeOnMainThread(Runnable runnable);
}
