/*
 * Runs Runnables either on a shared background pool or on the main thread, choosing by the
 * RunOnBackgroundThread or RunOnUIThread annotation on the runnable's run method, with an optional
 * delay. One process-wide instance, built lazily by getInstance or set from a Builder, owns the
 * executor and a main-looper Handler shared by every route. A task tied to a Context is wrapped so
 * it is skipped once that Context is collected, or for an Activity also once it is finishing.
 * Callable results are handed back on the main thread to a weakly held View.
 */
package com.telravio.android.thread;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.telravio.agent.samsung.utils.LogUtil;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadModule {
	private static final String TAG = "ThreadModule";
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	/**
	 * Core and maximum sizes are both 5 and the queue is unbounded, so the pool never grows past 5
	 * threads. Extra tasks wait in the queue.
	 */
	private static final int NUMBER_OF_CORES = 5;
	private ExecutorService mExecutorService;
	private Handler handler;
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built module to
	 * other threads.
	 */
	private static volatile ThreadModule singleton;

	private ThreadModule() {
		this(null);
	}

	private ThreadModule(ExecutorService executorService) {
		if (executorService == null) {
			mExecutorService = provideExecutor(provideThreadFactroy(),
					provideBlockingQueue());
		} else
			mExecutorService = executorService;
		// Bound to the main looper, so everything posted through it runs on the UI thread.
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
	}

	public static ThreadModule getInstance() {
		if (singleton == null) {
			synchronized (ThreadModule.class) {
				if (singleton == null) {
					singleton = new ThreadModule();
				}
			}
		}
		return singleton;
	}

	/**
	 * After this, the next getInstance call builds a new module with its own pool.
	 */
	public static void clearInstance() {
		if (singleton != null) {
			synchronized (ThreadModule.class) {
				singleton = null;
			}
		}
	}

	public static void setSingletonInstance(ThreadModule threadModule) {
		synchronized (ThreadModule.class) {
			singleton = threadModule;
		}
	}
	private BlockingQueue<Runnable> provideBlockingQueue() {
		return new LinkedBlockingQueue<Runnable>();
	}

	private ThreadFactory provideThreadFactroy() {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable) {
					@Override
					public void run() {
						// Each pool thread lowers itself to background priority before running its
						// tasks.
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						super.run();
					}
				};
			}
		};
	}

	private ExecutorService provideExecutor(ThreadFactory threadFactory,
			BlockingQueue<Runnable> blockingQueue) {
		ThreadPoolExecutor executorService = new ThreadPoolExecutor(
				NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME,
				KEEP_ALIVE_TIME_UNIT, blockingQueue, threadFactory);
		// Idle threads, core ones included, end after 1 second, so an unused pool holds no
		// threads.
		executorService.allowCoreThreadTimeOut(true);
		return executorService;
	}
	/**
	 * for one shot task or inner-class.
	 */
	public <T extends Context> Future<?> enqueueTask(Runnable runnable) {
		// With no context, autoCancel has no effect: background tasks go to the pool unwrapped and
		// UI tasks are posted unwrapped.
		return enqueueTask(null, runnable);
	}
	/**
	 * Enqueues a runnable whose run method is annotated with RunOnBackgroundThread or RunOnUIThread.
	 * Returns null for tasks run on the UI thread and for background tasks with a delay.
	 */
	public <T extends Context> Future<?> enqueueTask(T context,
			Runnable runnable) {
		boolean isBackground = false;
		boolean isVaildCheck = false;
		boolean autoCancel = false;
		int delay = 0;
		Method methodToCheck;
		Annotation[] annotations = null;
		try {
			// getMethod finds the public run of the runnable's own class, so the annotation must
			// sit on that class's run. If both annotations appear, the one later in the array
			// wins.
			methodToCheck = runnable.getClass().getMethod("run");
			annotations = methodToCheck.getAnnotations();
			if (null == annotations) {
				LogUtil.debug(TAG, "checkAnnotationNull");
			}else {
				LogUtil.debug(TAG, "checkAnnotationLength->" + annotations.length);
			}
			for (Annotation annotation : annotations) {
				if (annotation instanceof RunOnBackgroundThread) {
					isBackground = true;
					isVaildCheck = true;
					LogUtil.debug(TAG, "checkBackgroundAnnotation");
					delay = ((RunOnBackgroundThread) annotation).delay();
					autoCancel = ((RunOnBackgroundThread) annotation)
							.autoCancel();
				} else if (annotation instanceof RunOnUIThread) {
					LogUtil.debug(TAG, "checkUiAnnotation");
					isBackground = false;
					isVaildCheck = true;
					delay = ((RunOnUIThread) annotation).delay();
				}
			}
		} catch (NoSuchMethodException e) {
			LogUtil.debug(TAG, "checkNoSuchMethod");
		}
		if (isVaildCheck) {
			Future<?> future = null;
			if (isBackground) {
				// Example: a delay of 500 with autoCancel and an Activity posts to the main
				// handler, which after 500 ms submits a WeakActivityRunnable to the pool. This
				// call then returns null.
				if (delay > 0) {
					// Submitted once the delay has passed, so no Future exists yet and null is
					// returned.
					final T taskContext = autoCancel ? context : null;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnBackgroundThread(taskContext, runnable);
						}
					}, delay);
				} else if (autoCancel) {
					future = runOnBackgroundThread(context, runnable);
				} else {
					future = runOnBackgroundThread(null, runnable);
				}
			} else {
				// UI tasks keep any given context regardless of autoCancel. Even an Activity gets
				// the plain WeakRunnable here, which checks only whether the context was
				// collected, not whether it is finishing.
				runOnMainThread(context, runnable, delay);
			}
			return future;
		}else {
			throw new RuntimeException("youNeedToAddAnnotation");
		}
	}

	private <T extends Context> void runOnMainThread(T context, Runnable runnable,int delay) {
		if (delay > 0) {
			handler.postDelayed(context == null ? runnable : new WeakRunnable<T>(context, runnable), delay);
		} else {
			handler.post(context == null ? runnable : new WeakRunnable<T>(context, runnable));
		}
	}

	/**
	 * run the runnable with weak reference, avoid the leak of Context.
	 */
	private <V extends Context> Future<?> runOnBackgroundThread(V context,
			Runnable runnable) {
		// RunnableWrapper sits innermost, so exceptions are logged only when the task actually
		// runs, not when a weak wrapper skips it.
		Future<?> future = null;
		if (context == null) {
			LogUtil.debug(TAG, "checkRunOneShotTask");
			future = mExecutorService
					.submit(new RunnableWrapper(runnable));
		} else if (context instanceof Activity) {
			LogUtil.debug(TAG, "checkRunOnActivity");
			future = mExecutorService.submit(new WeakActivityRunnable(
					(Activity) context, new RunnableWrapper(runnable)));
		} else {
			LogUtil.debug(TAG, "checkRunOnContext");
			future = mExecutorService.submit(new WeakRunnable<V>(context,
					new RunnableWrapper(runnable)));
		}
		return future;
	}

	/**
	 * run the callable with a callback. Notice: avoid to use a inner-class as callback.
	 */
	public <T, V extends View> void enqueueTaskWithCallback(V view,
			Callable<T> callable, final Action<V, T> action) {
		final WeakReference<V> weakReferenceView = new WeakReference<V>(view);
		FutureTask<T> futureTask = new FutureTask<T>(callable) {
			@Override
			protected void done() {
				// done runs once the task completes, and the result is taken on the main thread,
				// where get returns at once. An exception from the callable arrives as
				// ExecutionException and is logged instead of reaching the action.
				super.done();
				handler.post(new Runnable() {
					@Override
					public void run() {
						V currentView = weakReferenceView.get();
						if (currentView != null) {
							try {
								action.onSuccess(currentView, get());
							} catch (InterruptedException e) {
								LogUtil.error(TAG, e.getMessage(), e);
							} catch (ExecutionException e) {
								LogUtil.error(TAG, e.getMessage(), e);
							}
						}
					}
				});
			}
		};
		mExecutorService.submit(futureTask);
	}

	public ExecutorService getExecutorService() {
		return mExecutorService;
	}

	public Handler getHandler() {
		return handler;
	}
	/**
	 * Builder for ThreadModule if you want to customize your own thread module.
	 */
	public static class Builder {
		private ExecutorService service;

		public Builder withExecutor(ExecutorService service) {
			this.service = service;
			return this;
		}

		/**
		 * Build a thread module.
		 */
		public ThreadModule build() {
			// The built module is not registered; pass it to setSingletonInstance to make
			// getInstance return it.
			return new ThreadModule(service);
		}
	}
}
