package com.telravio.android.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Run the task on a background thread. For auto cancel, pass the activity or context to the
 * method enqueueTask in the ThreadModule.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RunOnBackgroundThread {
	// Read by ThreadModule.enqueueTask together with autoCancel, so RUNTIME retention is required.
	int delay() default 0;

	/**
	 * If you use a member of an activity in the task, please add auto cancel to avoid activity leak.
	 */
	boolean autoCancel() default false;
}
