package com.telravio.android.thread;

/**
 * Callback for an asynchronous task.
 */
public interface Action<T, V> {
	/**
	 * callback on main thread
	 */
	public void onSuccess(T view, V result);
}
