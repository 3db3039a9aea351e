/*
 * Runs pending Knox commands against the container's ApplicationPolicy. loadPolicy wraps the
 * commands pending in KnoxProviderUtils into a new KnoxCommandPolicy and stores it with setPolicy.
 * applyPolicy reads that policy back through getPolicy and walks the commands in order. It checks
 * each command's container state through isAllowed before switching on its id. A case either calls
 * the manager (lock, unlock, password reset), uses the cached appPolicy, or passes audit-log
 * requests to AuditLogCommandController. Commands whose case sets success are deleted afterwards.
 * App helpers report outcomes through KnoxNotificationUtils, and installs also send a broadcast
 * from their asynchronous callback.
 */
package com.telravio.agent.samsung.knox.command;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.agent.samsung.knox.auditlog.AuditLogCommandController;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Knox3CommandManager extends AbstractKnoxPolicyManager<Knox3Manager> {
    /**
     * Refreshed by applyPolicy whenever a container manager is returned; startApp, stopApp and
     * uninstallApp report false while it is null.
     */
    private ApplicationPolicy appPolicy;

    /**
     * Command id to the container states, as returned by getContainerStatus, in which isAllowed
     * accepts it; filled only through addAllowedCommand, and as a static field it is rebuilt by
     * every constructor call and shared by all instances.
     */
    private static Map<Integer, Set<Integer>> allowedStateMatrics;
    /**
     * Ids marked true here are refused by isAllowed whatever the container state, so command 40 is
     * never dispatched by this class.
     */
    private static Map<Integer, Boolean> requiredSSOSetup;

    /**
     * Field separator inside a command parameter string; getCommandParameters escapes it because
     * String.split takes a regular expression.
     */
    private static final String SPLIT = "|";

    /**
     * Ids 1, 2, 40 and 41 allow states 91, 90 and 95; ids 30 to 34 allow only 91; id 42 allows
     * those three plus -1, 94 and 93. An id missing from the table, or a state not listed for it,
     * makes isAllowed return false.
     */
    @SuppressLint("UseSparseArrays")
    public Knox3CommandManager(Knox3Manager manager) {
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
        addAllowedCommand(42, 93);
        requiredSSOSetup.put(40, true);
    }

    /**
     * Synchronized on this instance, so concurrent calls run one after another; a policy already
     * marked applied is only logged.
     */
    @Override
    public synchronized void applyPolicy() {
        KnoxCommandPolicy knoxCommandPolicy = (KnoxCommandPolicy) getPolicy();

        if (knoxCommandPolicy.isPolicyApplied()) {
            LogUtil.info(TAG, "Policy was applied.");
        } else {
            // update container instance.
            KnoxContainerManager ecm = getKnoxManger().getKnoxContainerManager();
            // Without a container manager, appPolicy keeps whatever an earlier run stored, which
            // is null before the first successful one.
            if (ecm != null) {
                LogUtil.info(TAG, "knox container created");
                appPolicy = ecm.getApplicationPolicy();
            }
            // Process the commands
            List<KnoxCommand> commands = knoxCommandPolicy.getCommands();
            boolean success = false;
            // A command refused by isAllowed is skipped without deletion, so it is still there for
            // a later run.
            for (KnoxCommand command : commands) {
                LogUtil.info(TAG, "Applying command:" + command.commandId);
                // Check the containerState matrics
                if (!isAllowed(command.commandId)) {
                    LogUtil.info(TAG, "Not in the right states to send command, move to next one.");
                    continue;
                }
                // Every case assigns success itself, so the value left by the previous command
                // never decides whether this one is deleted.
                switch (command.commandId) {
                    case 1:
                        getKnoxManger().lock();
                        success = true;
                        break;
                    case 2:
                        getKnoxManger().unlock();
                        success = true;
                        break;
                    // App commands set success even when the helper reports failure, so they are
                    // deleted either way; a failure shows only in the notification.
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
                    // Id 34 is deleted as soon as its state check passes, with no action; id 40
                    // shares this case but never gets past isAllowed.
                    case 34:
                    case 40:
                        // nothing to do, the command is only removed
                        success = true;
                        break;
                    case 41:
                        resetContainerPassword();
                        success = true;
                        break;
                    // Audit-log requests are not deleted here, so the same command is offered
                    // again on each later run.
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
     * Each call builds a fresh KnoxCommandPolicy around the provider's pending commands and
     * installs it with setPolicy, replacing the previous one that applyPolicy reads through
     * getPolicy.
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
     * Example: command 42 with status -1 is allowed; command 30 with status 90 is refused because
     * only 91 is listed for it; command 40 is refused in any state by the SSO check.
     */
    public boolean isAllowed(int command) {
        boolean containerAllowed = false;
        Set<Integer> allowedStates = allowedStateMatrics.get(command);
        if (allowedStates != null && allowedStates.contains(getKnoxManger().getContainerStatus())) {
            containerAllowed = true;
        }
        if (requiredSSOSetup.containsKey(command)
                && requiredSSOSetup.get(command).booleanValue()) {
            // commands that need SSO setup are never allowed here
            return false;
        }
        return containerAllowed;
    }

    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    /**
     * Parameter is package or package|class. The class name is passed only when there are exactly
     * two fields and the second is non-empty: "p|c" gives c, while "p" or "p|c|x" gives null.
     * Exceptions are logged and reported as false.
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
     * The whole parameter string is used as the package name, without splitting.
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
     * Field 0 is the install source, passed with install type 0; field 2, when at least three
     * fields exist, is the package name, so "a|b|c" passes c and "a|b" passes null. Returns
     * without waiting; the outcome is handled only by the callback.
     */
    private synchronized void installApp(final KnoxCommand command) {
        final String[] params = getCommandParameters(command.parameter);
        String packageName = null;
        if (params.length >= 3) {
            packageName = params[2];
        }
        getKnoxManger().installPackage(params[0], 0/*dontcare*/,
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
                        // Only error code 1006 counts as success; any other code sends false in
                        // both the broadcast and the notification.
                        if (1006 == errorcode) {
                            success = true;
                        }
                        Intent intent = new Intent("com.telravio.mdm.knox.install");
                        intent.putExtra("result", success);
                        intent.putExtra("packageName", packageName);
                        // Setting the package limits the install broadcast to this app's own
                        // receivers.
                        intent.setPackage(SamsungAgent.getApp().getPackageName());
                        SamsungAgent.getApp().sendBroadcast(intent);

                        // params comes from the enclosing call, so the log names the requested
                        // source while the broadcast carries the package name taken from data.
                        LogUtil.info(TAG, "Install app " + params[0] + ", result=" + success);
                        KnoxNotificationUtils.notify("knox_install_app", success);
                    }
                },
                packageName);
    }

    /**
     * The whole parameter is the package name, passed to uninstallApplication with true as the
     * second argument; the result is false when appPolicy is null or the call throws.
     */
    private void uninstallApp(KnoxCommand command) {
        boolean result = false;
        try {
            if (appPolicy != null) {
                result = appPolicy.uninstallApplication(command.parameter, true);
            }
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        LogUtil.info(TAG, "Uninstall app " + command.parameter + ", result=" + result);
        KnoxNotificationUtils.notify("knox_uninstall_app", result);
    }

    /**
     * Result is true only when the manager's reset returns true. SecurityException is logged apart
     * from other exceptions and has to be caught first, since it is itself an Exception.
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
        }  catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        KnoxNotificationUtils.notify("reset_container_password", result);
        LogUtil.info(TAG, "resetContainerPassword--->End :result = " + result);
    }

    /**
     * A bare | would be a regex matching the empty string and split between every character, hence
     * the escape. Trailing empty fields are dropped: "a|b|" gives [a, b], "a||c" gives [a, , c],
     * and a null parameter throws NullPointerException.
     */
    private String[] getCommandParameters(String parameter) {
        return parameter.split("\\" + SPLIT);
    }

    /**
     * Creates the state set the first time an id is seen and adds to it afterwards; adding the
     * same pair twice leaves the set unchanged.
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
