/*
 * Imitates the system's job scheduler for work enqueued through JobScheduler.enqueue. enqueued
 * records each JobInfo and appends its work item to a per-job queue. runPending is meant to be
 * called repeatedly on the main thread: it destroys the services whose work ran out and starts a
 * Robolectric-built service for each job that has queued work and no running instance. A started
 * service gets JobParameters holding a proxy IJobCallback binder, whose dequeueWork takes the next
 * item from the shared queue and marks the job drained once none is left. All the static state is
 * guarded by LOCK, because dequeueWork runs on the service's worker thread, and checkDevice wipes
 * it whenever Robolectric's Application instance changes.
 */
package com.telravio.directcontrol.testing;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the JobScheduler's part for work queued with {@code JobScheduler.enqueue} (JobIntentService,
 * so the app's AbstractWakefulIntentService services): {@link #runPending()} starts the job's
 * service (create, bind, startJob with JobParameters whose callback hands out the queued work one
 * item at a time) and, once the service has taken the last item and there is no more, stops the
 * job and destroys the service, as the system does. Call it on the main thread, in a loop with
 * {@code ShadowLooper.idleMainLooper()} (see StandInDevice.waitUntil); the work itself runs on the
 * service's own background thread.
 */
public final class SystemJobs {
    /**
     * Guards every static map and sWorkId, since the callback's dequeueWork takes it on the
     * service's own thread while runPending takes it on the main thread.
     */
    private static final Object LOCK = new Object();
    private static Application sApp;
    /**
     * JOBS keeps the last JobInfo enqueued per job id; WORK is insertion-ordered, so jobs start in
     * the order their ids were first enqueued.
     */
    private static final Map<Integer, JobInfo> JOBS = new HashMap<>();
    private static final Map<Integer, Deque<JobWorkItem>> WORK = new LinkedHashMap<>();
    /**
     * A job id stays here from just before its service is built until runPending finds it drained,
     * and while it is here no second service is started for it.
     */
    private static final Map<Integer, Running> RUNNING = new HashMap<>();
    private static final List<String> DONE = new ArrayList<>();
    /**
     * Shared by all jobs; neither reset nor checkDevice clears it, so work ids keep rising across
     * tests.
     */
    private static int sWorkId;

    private SystemJobs() {
    }

    private static final class Running {
        ServiceController<? extends Service> controller;
        /**
         * volatile because the callback sets it on the service's thread and runPending reads it on
         * the main thread; jobFinished writes it without holding LOCK.
         */
        volatile boolean drained;
    }

    /** Forgets all queued work (a new device). */
    public static void reset() {
        synchronized (LOCK) {
            JOBS.clear();
            WORK.clear();
            RUNNING.clear();
            DONE.clear();
            sApp = null;
        }
    }

    /**
     * Enqueuing the same id again replaces its JobInfo and queues the new item behind the earlier
     * ones.
     */
    static void enqueued(JobInfo job, JobWorkItem work) {
        synchronized (LOCK) {
            checkDevice();
            JOBS.put(job.getId(), job);
            WORK.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(work);
        }
    }

    /** Whether work is queued or a job is running. */
    public static boolean busy() {
        synchronized (LOCK) {
            checkDevice();
            if (!RUNNING.isEmpty()) {
                return true;
            }
            for (Deque<JobWorkItem> queue : WORK.values()) {
                if (!queue.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Class names of the services whose jobs have run to the end, in order. */
    public static List<String> finished() {
        synchronized (LOCK) {
            return new ArrayList<>(DONE);
        }
    }

    /**
     * Stops the jobs whose work ran out and starts the jobs that have work queued. Returns whether
     * it did either.
     */
    @SuppressWarnings("unchecked")
    public static boolean runPending() {
        boolean acted = false;
        List<Running> toStop = new ArrayList<>();
        List<Integer> toStart = new ArrayList<>();
        synchronized (LOCK) {
            checkDevice();
            // Iterates over a copy so that drained entries can be removed from RUNNING inside the
            // loop.
            for (Map.Entry<Integer, Running> e : new ArrayList<>(RUNNING.entrySet())) {
                if (e.getValue().drained) {
                    RUNNING.remove(e.getKey());
                    toStop.add(e.getValue());
                }
            }
            for (Map.Entry<Integer, Deque<JobWorkItem>> e : WORK.entrySet()) {
                // A running job with new items is not started again; its service picks those items
                // up through dequeueWork.
                if (!e.getValue().isEmpty() && !RUNNING.containsKey(e.getKey())) {
                    toStart.add(e.getKey());
                }
            }
        }
        // Destruction happens outside LOCK, and the service's class name goes into DONE only after
        // destroy returns.
        for (Running running : toStop) {
            running.controller.destroy();
            synchronized (LOCK) {
                DONE.add(running.controller.get().getClass().getName());
            }
            acted = true;
        }
        for (int jobId : toStart) {
            JobInfo job;
            Running running = new Running();
            synchronized (LOCK) {
                job = JOBS.get(jobId);
                // Registered before the service exists, so busy() reports true from here on and a
                // later runPending won't start the job twice.
                RUNNING.put(jobId, running);
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
                Intent bind = new Intent().setComponent(job.getService());
                // create() runs onCreate; onBind then returns the service's job engine binder,
                // which the hidden IJobService.Stub.asInterface wraps.
                running.controller = Robolectric.buildService(type, bind).create();
                IBinder engine = running.controller.get().onBind(bind);
                Object jobService = Class.forName("android.app.job.IJobService$Stub")
                        .getMethod("asInterface", IBinder.class).invoke(null, engine);
                JobParameters params = newParameters(job, callback(jobId, running));
                // The interface is hidden, so startJob is looked up by name among the public
                // methods, and every method with that name is invoked.
                for (Method m : jobService.getClass().getMethods()) {
                    if (m.getName().equals("startJob")) {
                        m.invoke(jobService, params);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the job of " + job.getService(), e);
            }
            acted = true;
        }
        return acted;
    }

    /** The system's side of a running job: hands out its work, takes completions. */
    private static IBinder callback(int jobId, Running running) throws ClassNotFoundException {
        Class<?> type = Class.forName("android.app.job.IJobCallback");
        // The one-element array lets the Binder built first return the proxy built after it;
        // asInterface on the service side calls queryLocalInterface, so the service talks to this
        // proxy directly.
        final Object[] self = new Object[1];
        final Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) self[0];
            }
        };
        self[0] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "dequeueWork":
                    synchronized (LOCK) {
                        Deque<JobWorkItem> queue = WORK.get(jobId);
                        // With two queued items, the first two calls return them with the next two
                        // work ids; the third returns null and sets drained, so the next
                        // runPending destroys the service.
                        JobWorkItem work = queue == null ? null : queue.poll();
                        if (work == null) {
                            running.drained = true;
                        } else {
                            // setWorkId is hidden, so it is called by reflection.
                            JobWorkItem.class.getMethod("setWorkId", int.class).invoke(work, ++sWorkId);
                        }
                        return work;
                    }
                case "completeWork":
                    return true;
                case "jobFinished":
                    // Ends the job even if items remain; the next runPending then removes it from
                    // RUNNING, sees the leftover work and starts a fresh service for it in the
                    // same call.
                    running.drained = true;
                    return null;
                // The proxy answers the Object methods by its own identity.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "SystemJobs callback of job " + jobId;
                default:
                    // Other callback methods get a zero of their return type, because a proxy
                    // returning null for a primitive return type throws NullPointerException.
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) {
                        return Boolean.FALSE;
                    } else if (r == int.class) {
                        return Integer.valueOf(0);
                    } else if (r == long.class) {
                        return Long.valueOf(0L);
                    }
                    return null;
            }
        });
        return binder;
    }

    /** JobParameters as the system makes them (hidden constructor; filled by parameter type). */
    private static JobParameters newParameters(JobInfo job, IBinder callback) throws Exception {
        // Uses the first declared constructor whose first parameter is an IBinder and fills each
        // argument by its type; parameters of other types stay null.
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length == 0 || types[0] != IBinder.class) {
                continue;
            }
            Object[] args = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IBinder.class) {
                    args[i] = callback;
                } else if (types[i] == int.class) {
                    // Only the first int parameter gets the job id; every later int gets 0.
                    args[i] = idSet ? 0 : job.getId();
                    idSet = true;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                } else if (types[i] == PersistableBundle.class) {
                    args[i] = job.getExtras();
                } else if (types[i] == Bundle.class) {
                    args[i] = job.getTransientExtras();
                }
            }
            c.setAccessible(true);
            return (JobParameters) c.newInstance(args);
        }
        throw new IllegalStateException("No JobParameters constructor");
    }

    /**
     * A different Application than the one last seen means a new test, so all job state is
     * dropped; enqueued, busy and runPending call this, but finished does not.
     */
    private static void checkDevice() {
        Application app = RuntimeEnvironment.getApplication();
        if (sApp != app) {
            JOBS.clear();
            WORK.clear();
            RUNNING.clear();
            DONE.clear();
            sApp = app;
        }
    }
}
