/*
 * Turns a list of behavior ids into one ActivityProxy that an activity calls from its lifecycle
 * methods. A static registry maps each id to a prototype handler. The private constructor asks
 * each prototype to provide a handler and keeps the proxy only when that handler is an
 * ActivityBehaviorHandler with a non-null proxy. GroupProxy then forwards every callback to the
 * kept proxies in list order. Unknown ids are logged and skipped, so a manager may hold fewer
 * proxies than ids.
 */
package com.telravio.directcontrol.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.ActivityLogBehavioreHandler;
import com.telravio.directcontrol.app.activity.behavior.AdminAppLockBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.AppLockBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.AuthenticationBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.AuthenticationStatusChangeHandler;
import com.telravio.directcontrol.app.activity.behavior.KioskBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.MessageNotificationBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.NotificationBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.PasswordExpiryBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.RotationBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.SSOOnlyBehaviorHandler;
import com.telravio.directcontrol.app.activity.behavior.TenantDisableBehaviorHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds, for one activity, the handlers of its behavior ids and a group proxy that forwards each
 * lifecycle callback to all of them in the order the ids were added.
 */
public class ActivityBehaviorManager {
    private static final String TAG = "ActivityBehaviorManager";

    /** One prototype per behavior id; each manager asks it to provide the real handler. */
    private static final SparseArray<ActivityBehaviorHandler> sPrototypes = new SparseArray<ActivityBehaviorHandler>();

    static {
        // The trailing numbers note each prototype's id; put replaces an existing key, so if two
        // prototypes reported the same id only the later one would remain.
        register(new RotationBehaviorHandler());            // -2
        register(new ActivityLogBehavioreHandler());        // -1
        register(new AuthenticationBehaviorHandler());      // 1
        register(new AuthenticationStatusChangeHandler());  // 2
        register(new SSOOnlyBehaviorHandler());             // 3
        register(new KioskBehaviorHandler());               // 4
        register(new TenantDisableBehaviorHandler());       // 5
        register(new AppLockBehaviorHandler());             // 6
        register(new AdminAppLockBehaviorHandler());        // 7
        register(new PasswordExpiryBehaviorHandler());      // 8
        register(new MessageNotificationBehaviorHandler()); // 9
        register(new NotificationBehaviorHandler());        // 10
    }

    /**
     * Keyed by the id the handler reports itself, not by registration order.
     */
    private static void register(ActivityBehaviorHandler handler) {
        sPrototypes.put(handler.getBehaviorId(), handler);
    }

    /**
     * Filled only in the constructor, in the order of the id list given to createManager, which
     * becomes the call order for every callback.
     */
    private final List<ActivityProxy> mProxies = new ArrayList<ActivityProxy>();
    /**
     * One instance per manager; it reads mProxies, which does not change after construction.
     */
    private final ActivityProxy mGroupProxy = new GroupProxy();

    private ActivityBehaviorManager(List<Integer> behaviors) {
        for (Integer behaviorId : behaviors) {
            // SparseArray.get returns null for an id that was never registered.
            ActivityBehaviorHandler prototype = sPrototypes.get(behaviorId);
            if (prototype == null) {
                LogUtil.warning(TAG, "No handler for behavior " + behaviorId);
                continue;
            }
            // instanceof is false for null, so a null result, or a handler that is not an
            // ActivityBehaviorHandler, adds nothing.
            BehaviorHandler handler = prototype.provide();
            // A null handler disables the behavior.
            if (handler instanceof ActivityBehaviorHandler) {
                ActivityProxy proxy = ((ActivityBehaviorHandler) handler).getActivityProxy();
                // A handler without an activity proxy takes no part in the lifecycle callbacks.
                if (proxy != null) {
                    mProxies.add(proxy);
                }
            }
        }
    }

    /**
     * Each call builds a new manager and asks every listed prototype to provide again.
     */
    public static ActivityBehaviorManager createManager(List<Integer> behaviors) {
        return new ActivityBehaviorManager(behaviors);
    }

    public ActivityProxy getGroupProxy() {
        return mGroupProxy;
    }

    private class GroupProxy implements ActivityProxy {
        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            // An exception thrown by one proxy ends the loop, and the proxies after it are not
            // called; the same holds for every callback below.
            for (ActivityProxy proxy : mProxies) {
                proxy.onCreate(activity, savedInstanceState);
            }
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onSaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onStart(Activity activity) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onStart(activity);
            }
        }

        @Override
        public void onRestart(Activity activity) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onRestart(activity);
            }
        }

        @Override
        public void onResume(Activity activity) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onResume(activity);
            }
        }

        @Override
        public void onPause(Activity activity) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onPause(activity);
            }
        }

        @Override
        public void onStop(Activity activity) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onStop(activity);
            }
        }

        @Override
        public void onDestroy(Activity activity) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onDestroy(activity);
            }
        }

        @Override
        public void onNewIntent(Activity activity, Intent intent) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onNewIntent(activity, intent);
            }
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            for (ActivityProxy proxy : mProxies) {
                proxy.onConfigurationChanged(activity, newConfig);
            }
        }

        /**
         * Back is allowed only if every handler allows it; all handlers are asked.
         */
        @Override
        public boolean preOnBackPressed(Activity activity) {
            // With no proxies, back is allowed.
            boolean allowed = true;
            for (ActivityProxy proxy : mProxies) {
                // &= does not short-circuit, so every proxy is asked even after one refuses:
                // answers true, false, true give false, and all three saw the call.
                allowed &= proxy.preOnBackPressed(activity);
            }
            return allowed;
        }

        @Override
        public void onBackPressed(Activity activity) {
            // preOnBackPressed is not consulted here; the caller decides whether to call this.
            for (ActivityProxy proxy : mProxies) {
                proxy.onBackPressed(activity);
            }
        }
    }
}
