/*
 * Runs pending Knox commands through the enterprise container API, using the same load-then-apply
 * cycle. loadPolicy wraps the provider's pending commands in a KnoxCommandPolicy, and applyPolicy
 * dispatches each command whose container state isAllowed accepts. Besides lock, unlock, app
 * start, stop, install and uninstall, password reset and audit logs, this version also writes data
 * into container apps (34) and forces SSO reauthentication (40). isAllowed may start SSO setup as
 * a side effect. installApp blocks the applying thread until the install callback fires or one
 * minute passes.
 */
package com.telravio.agent.samsung.knox.command;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.auditlog.AuditLogCommandController;
import com.telravio.agent.samsung.knox.sso.AbstractKnoxSSOPolicyManager;
import com.telravio.agent.samsung.knox.sso.KnoxSSOPolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseSSOPolicy2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KnoxCommandManager extends AbstractKnoxPolicyManager<Knox1Manager> {
    /**
     * Refreshed by applyPolicy when a container manager is returned; the app helpers report
     * failure while it is null, except writeData, which then stays silent.
     */
    private ContainerApplicationPolicy appPolicy;

    /**
     * Command id to allowed container states; static, so every constructor call rebuilds it for
     * all instances.
     */
    private static Map<Integer, Set<Integer>> allowedStateMatrics;
    /**
     * Ids that, once their state check passes, also need SSO support and a completed SSO setup
     * before isAllowed accepts them.
     */
    private static Map<Integer, Boolean> requiredSSOSetup;

    /**
     * Monitor that installApp waits on and the install callback notifies; it is separate from the
     * instance lock taken by the synchronized methods.
     */
    private Object mWaitObj = new Object();
    /**
     * Upper bound on the wait for the install callback, 60 * 1000 = 60000 ms.
     */
    private static final int APP_INSTALL_TIMEOUT = 60 * 1000; // 1 minute
    private static final String SPLIT = "|";

    /**
     * Same table as the container-API manager with one more entry, state 96 for id 42. Ids 1, 2,
     * 40 and 41 allow 91, 90 and 95; ids 30 to 34 allow only 91; id 42 allows those three plus -1,
     * 94, 96 and 93.
     */
    @SuppressLint("UseSparseArrays")
    public KnoxCommandManager(Knox1Manager manager) {
        super(manager);
        allowedStateMatrics = new HashMap<>();
        requiredSSOSetup = new HashMap<>();
        // command id, container state
        addAllowedCommand(1, 91);
        addAllowedCommand(1, 90);
        addAllowedCommand(1, 95);
        addAllowedCommand(2, 91);
        addAllowedCommand(2, 90);
        addAllowedCommand(2, 95);
        addAllowedCommand(30, 91);
        addAllowedCommand(31, 91);
        addAllowedCommand(32, 91);
        addAllowedCommand(33, 91);
        addAllowedCommand(34, 91);
        addAllowedCommand(40, 91);
        addAllowedCommand(40, 90);
        addAllowedCommand(40, 95);
        addAllowedCommand(41, 91);
        addAllowedCommand(41, 90);
        addAllowedCommand(41, 95);
        addAllowedCommand(42, 91);
        addAllowedCommand(42, 90);
        addAllowedCommand(42, 95);
        addAllowedCommand(42, -1);
        addAllowedCommand(42, 94);
        addAllowedCommand(42, 96);
        addAllowedCommand(42, 93);
        requiredSSOSetup.put(40, true);
    }

    /**
     * Synchronized on this instance. A single run can take up to a minute for each install command
     * and half a second for each SSO command, because those helpers block.
     */
    @Override
    public synchronized void applyPolicy() {
        KnoxCommandPolicy knoxCommandPolicy = (KnoxCommandPolicy) getPolicy();

        if (knoxCommandPolicy.isPolicyApplied()) {
            LogUtil.info(TAG, "Policy was applied.");
        } else {
            // update container instance.
            EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
            // Without a container manager, appPolicy keeps the value from an earlier run, which is
            // null before the first one.
            if (ecm != null) {
                LogUtil.info(TAG, "knox container created");
                appPolicy = ecm.getContainerApplicationPolicy();
            }
            // Process the commands
            List<KnoxCommand> commands = knoxCommandPolicy.getCommands();
            boolean success = false;
            for (KnoxCommand command : commands) {
                LogUtil.info(TAG, "Applying command:" + command.commandId);
                // Check the containerState matrics
                if (!isAllowed(command.commandId)) {
                    LogUtil.info(TAG, "Not in the right states to send command, move to next one.");
                    continue;
                }
                // Each case assigns success, so the previous command's value never decides
                // deletion of this one.
                switch (command.commandId) {
                    case 1:
                        getKnoxManger().lock();
                        success = true;
                        break;
                    case 2:
                        getKnoxManger().unlock();
                        success = true;
                        break;
                    // App commands are deleted even when the helper reports failure; the outcome
                    // reaches only the notification.
                    case 30:
                        startApp(command);
                        success = true;
                        break;
                    case 31:
                        stopApp(command);
                        success = true;
                        break;
                    case 32:
                        installApp(command);
                        success = true;
                        break;
                    case 33:
                        uninstallApp(command);
                        success = true;
                        break;
                    case 34:
                        writeData(command);
                        success = true;
                        break;
                    // Reached only after isAllowed has confirmed SSO support and setup, and
                    // deleted once reauthentication has been attempted, whatever the result.
                    case 40:
                        forceReauthenticateSSO(command);
                        success = true;
                        break;
                    case 41:
                        resetContainerPassword();
                        success = true;
                        break;
                    // Audit-log requests stay undeleted and are offered again on every later run.
                    case 42:
                        AuditLogCommandController.getInstance().getAuditLog(command);
                        success = false;
                        break;
                    default:
                        LogUtil.warning(TAG, "Unsupported command:" + command.toString());
                        success = false;
                        break;
                }
                // Delete the command if it is successful
                if (success) {
                    KnoxProviderUtils.deleteCommand(command);
                }
            }
        }
    }

    /**
     * Installs a new KnoxCommandPolicy holding the provider's pending commands; applyPolicy reads
     * it back through getPolicy.
     */
    @Override
    public void loadPolicy() {
        List<KnoxCommand> commands = KnoxProviderUtils.getPendingCommands();
        LogUtil.info(TAG, "Pending commands:" + Arrays.toString(commands.toArray()));
        KnoxCommandPolicy newPolicy = new KnoxCommandPolicy();
        newPolicy.setCommands(commands);
        setPolicy(newPolicy);
    }

    /**
     * Example: command 40 in state 91, with SSO supported and the preference unset, triggers setup
     * and returns false. The same call after the preference turns true returns true. In state 93
     * the SSO branch is skipped and false is returned.
     */
    public boolean isAllowed(int command) {
        boolean containerAllowed = false;
        Set<Integer> allowedStates = allowedStateMatrics.get(command);
        if (allowedStates != null && allowedStates.contains(getKnoxManger().getContainerStatus())) {
            containerAllowed = true;
        }
        // Starts true, so commands without an SSO requirement depend only on the container state.
        boolean ssoSetup = true;
        if (containerAllowed && requiredSSOSetup.containsKey(command) && requiredSSOSetup.get(command).booleanValue()) {
            // Calling this has a side effect. When SSO is supported but the preference is still
            // false, it starts SSO setup and rejects the command until the preference turns true.
            // This runs only when the container state allows the command.
            if (!getKnoxManger().isSSOSupported()) {
                LogUtil.info(TAG, "SSO command found, but we no longer support SSO in knox 3.0 or above.");
                ssoSetup = false;
            } else {
                // The preference defaults to false when it was never written, so on a device with
                // SSO support the first allowed SSO command starts setup.
                ssoSetup = TelravioPreferenceUtils.getBoolean(
                        "pref_sso_service_setup", false);
                if (!ssoSetup) {
                    ((AbstractKnoxSSOPolicyManager)getKnoxManger().getKnoxSSOPolicyManager())
                            .triggerSSOSetup();
                }
            }
        }
        return containerAllowed && ssoSetup;
    }

    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    /**
     * Package or package|class. A class name is used only with exactly two fields and a non-empty
     * second one: "p|c" passes c, "p|c|x" passes null. Exceptions are logged and the result stays
     * false.
     */
    private void startApp(KnoxCommand command) {
        String[] params = getCommandParameters(command.parameter);
        String className = null;
        if (params.length == 2 && !TextUtils.isEmpty(params[1])) {
            className = params[1];
        }
        boolean result = false;
        try {
            if (appPolicy != null)
                result = appPolicy.startApp(params[0], className);
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        LogUtil.info(TAG, "Start app " + params[0] + ", result=" + result);
        KnoxNotificationUtils.notify("knox_start_app", result);
    }

    /**
     * The full parameter string is the package name.
     */
    private void stopApp(KnoxCommand command) {
        boolean result = false;
        try {
            if (appPolicy != null)
                result = appPolicy.stopApp(command.parameter);
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        LogUtil.info(TAG, "Stop app " + command.parameter + ", result=" + result);
        KnoxNotificationUtils.notify("knox_stop_app", result);
    }

    /**
     * Field 0 is the install source. Field 1 is an optional numeric install type, defaulting to
     * 503, which is kept when the field is empty or not a number. Field 2 is an optional package
     * name. Example: "f|7|p" installs f with type 7 and package p; "f|x" keeps 503 and passes
     * null.
     */
    private synchronized void installApp(KnoxCommand command) {
        final String[] params = getCommandParameters(command.parameter);
        // A one-element array lets the anonymous callback set a flag that the waiting thread
        // reads. The flag is checked under mWaitObj, so a callback that finishes before the wait
        // begins is not missed.
        final boolean[] installDone = new boolean[1];
        int installType = 503;
        if (params.length >= 2 && !TextUtils.isEmpty(params[1])) {
            try {
                installType = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                LogUtil.warning(TAG, e);
            }
        }
        String packageName = null;
        if (params.length >= 3) {
            packageName = params[2];
        }
        getKnoxManger().installPackage(params[0], installType,
                new KnoxAppCallback() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void updateStatus(int errorcode, Bundle data)
                    throws RemoteException {
                        LogUtil.info(TAG, "Package installation ended with code: " + errorcode);
                        String packageName = data.getString("packageName");
                        boolean success = false;
                        // Only error code 1006 is success; any other code sends false in both the
                        // broadcast and the notification.
                        if (1006 == errorcode) {
                            success = true;
                        }
                        Intent intent = new Intent("com.telravio.mdm.knox.install");
                        intent.putExtra("result", success);
                        intent.putExtra("packageName", packageName);
                        intent.setPackage(SamsungAgent.getApp().getPackageName());
                        SamsungAgent.getApp().sendBroadcast(intent);

                        LogUtil.info(TAG, "Install app " + params[0] + ", result=" + success);
                        KnoxNotificationUtils.notify("knox_install_app", success);

                        // Sets the flag and wakes the waiter while holding the monitor the waiter
                        // checks it under.
                        synchronized (mWaitObj) {
                            installDone[0] = true;
                            mWaitObj.notifyAll();
                            LogUtil.debug(TAG, "Notify installation completed.");
                        }
                    }
                },
                packageName);
        // Blocks the caller for at most APP_INSTALL_TIMEOUT, still holding the instance lock of
        // applyPolicy. The callback needs only mWaitObj, and wait releases it, so the callback can
        // still run. After a timeout or interrupt the method just returns and applyPolicy deletes
        // the command anyway.
        synchronized (mWaitObj) {
            try {
                LogUtil.debug(TAG, "Wait for installation completed.");
                if (!installDone[0]) {
                    mWaitObj.wait(APP_INSTALL_TIMEOUT);
                }
                LogUtil.debug(TAG, "Wait finished.");
            } catch (InterruptedException e) {
                LogUtil.warning(TAG, e);
            }
        }
    }

    /**
     * result is the immediate return of uninstallPackage. The callback only logs the final error
     * code, so the notification reflects the request rather than the finished uninstall.
     */
    private void uninstallApp(KnoxCommand command) {
        boolean result = false;
        try {
            if (appPolicy != null) {
                result = appPolicy.uninstallPackage(command.parameter,
                        new EnterpriseContainerCallback() {
                            @Override
                            public void updateStatus(int errorcode, Bundle data) {
                                LogUtil.info(TAG, "Package uninstallation ended with code: " + errorcode);
                            }
                        });
            }
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        LogUtil.info(TAG, "Uninstall app " + command.parameter + ", result=" + result);
        KnoxNotificationUtils.notify("knox_uninstall_app", result);
    }

    /**
     * Expects exactly three fields, with field 2 Base64-encoded before it is passed as bytes. With
     * any other field count or a null appPolicy nothing is written and no notification is sent; a
     * decode or write exception sends false.
     */
    private void writeData(KnoxCommand command) {
        String[] params = getCommandParameters(command.parameter);
        if (params.length == 3) {
            try {
                if (appPolicy != null) {
                    byte[] data = Base64.decode(params[2], Base64.DEFAULT);
                    boolean result = appPolicy.writeData(params[0], params[1], data);
                    LogUtil.info(TAG, "Write data for " + params[0] + ", result=" + result);
                    KnoxNotificationUtils.notify("knox_write_data", result);
                }
            } catch (Exception e) {
                LogUtil.warning(TAG, e);
                KnoxNotificationUtils.notify("knox_write_data", false);
            }
        }
    }

    /**
     * Uses whichever SSO API KnoxSSOPolicyManager reports as present. When SSO is unsupported,
     * nothing is called and no notification is sent.
     */
    private void forceReauthenticateSSO(KnoxCommand command) {
        LogUtil.info(TAG, "forceReauthenticateSSO--->Begin :container status =" +
                getKnoxManger().getContainerStatus());
        if (!getKnoxManger().isSSOSupported()) {
            LogUtil.info(TAG, "forceReauthenticateSSO no longer support in knox 3.0.");
        } else {
            // Use whichever SSO policy API is available on the device
            if (KnoxSSOPolicyManager.isEnterpriseSSOPolicy2Exsit()) {
                forceReauthenticateSSOWithEnterpriseSSOPolicy2();
            } else {
                forceReauthenticateSSOWithEnterpriseSSOPolicy();
            }
        }
    }

    /**
     * Builds the policy for the manager's container id, waits 500 ms, then requests
     * reauthentication; result stays -1 on any failure. NoSuchMethodError needs its own catch
     * because it is an Error, not an Exception, and arises when the device lacks the method.
     */
    private void forceReauthenticateSSOWithEnterpriseSSOPolicy2() {
        int result = -1;
        try {
            EnterpriseSSOPolicy2 ssoPolicy =
                    new EnterpriseSSOPolicy2(getKnoxManger().getContainerId());
            try {
                Thread.sleep(500);
            } catch (Throwable ex) {
                LogUtil.warning(TAG, ex);
            }
            result = ssoPolicy.forceReauthenticate("telravio");
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        } catch (NoSuchMethodError e) {
            LogUtil.warning(TAG, "SSO API is not supported", e);
        }
        LogUtil.info(TAG, "forceReauthenticateSSO--->End :result = " + result);
        KnoxNotificationUtils.notify("knox_reauthenticate_sso", result);
    }

    /**
     * Same flow through the container manager's SSO policy; if the container manager is null, the
     * resulting NullPointerException falls into the Exception catch and result stays -1.
     */
    private void forceReauthenticateSSOWithEnterpriseSSOPolicy() {
        int result = -1;
        try {
            EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
            try {
                Thread.sleep(500);
            } catch (Throwable ex) {
                LogUtil.warning(TAG, ex);
            }
            result = ecm.getEnterpriseSSOPolicy().forceReauthenticate("telravio");
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        } catch (NoSuchMethodError e) {
            LogUtil.warning(TAG, "SSO API is not supported", e);
        }
        LogUtil.info(TAG, "forceReauthenticateSSO--->End :result = " + result);
        KnoxNotificationUtils.notify("knox_reauthenticate_sso", result);
    }

    /**
     * Result is true only when the manager's reset returns true. SecurityException is caught
     * before the general Exception, which it extends, so it gets its own log line.
     */
    private void resetContainerPassword() {
        LogUtil.info(TAG, "resetContainerPassword--->Begin :container status =" +
                getKnoxManger().getContainerStatus());
        boolean result = false;
        try {
            if (getKnoxManger().resetContainerPassword()) {
                result = true;
                LogUtil.debug(TAG, "Resetting password.");
            }
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "SecurityException: " + e);
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        KnoxNotificationUtils.notify("reset_container_password", result);
        LogUtil.info(TAG, "resetContainerPassword--->End :result = " + result);
    }

    /**
     * The pipe is escaped because split takes a regex. Trailing empty fields are dropped, so
     * "a|b|" gives two fields, while "a||c" gives three with an empty middle one.
     */
    private String[] getCommandParameters(String parameter) {
        return parameter.split("\\" + SPLIT);
    }

    /**
     * Creates the state set for a new id and adds to the existing set otherwise; repeated pairs
     * have no effect.
     */
    private void addAllowedCommand(int commandId, int containerState) {
        Set<Integer> statesAllowed = allowedStateMatrics.get(commandId);
        if (statesAllowed != null) {
            statesAllowed.add(containerState);
        } else {
            statesAllowed = new HashSet<Integer>();
            statesAllowed.add(containerState);
            allowedStateMatrics.put(commandId, statesAllowed);
        }
    }

}
