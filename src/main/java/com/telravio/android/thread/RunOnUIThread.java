package com.telravio.android.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Run the task on the UI thread.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RunOnUIThread {
	// Milliseconds for Handler.postDelayed; zero or negative posts immediately.
	int delay() default 0;
}
