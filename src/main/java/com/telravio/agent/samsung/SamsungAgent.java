package com.telravio.agent.samsung;

import android.app.Application;
import android.content.ContextWrapper;

/**
 * Process-wide Context of the agent. It wraps the Application handed to setApplication, so the
 * agent code can reach the content resolver, package manager and system services through
 * getApp() from anywhere. Until setApplication runs, getApplication() is null and the Context
 * calls of getApp() are not usable.
 */
public final class SamsungAgent extends ContextWrapper {
    private static final SamsungAgent sInstance = new SamsungAgent();

    private Application mApplication;

    private SamsungAgent() {
        super(null);
    }

    public static SamsungAgent getInstance() {
        return sInstance;
    }

    public static SamsungAgent getApp() {
        return sInstance;
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * The first Application set becomes the wrapped base context; a process has only one.
     */
    public synchronized void setApplication(Application application) {
        mApplication = application;
        if (getBaseContext() == null && application != null) {
            attachBaseContext(application);
        }
    }
}
