/*
 * Runs queued Knox container commands read from a provider, gating each one by the container's
 * current status and, for SSO reauthentication, by SSO support and setup. loadPolicy wraps the
 * pending commands in a KnoxCommandPolicy. applyPolicy then walks them in order, dispatches each
 * allowed one to a lock, unlock, app, SSO, password-reset or audit-log action, and deletes it from
 * the provider when the switch leaves it marked successful. Commands that fail the state check are
 * skipped and stay pending for a later pass. The app, SSO and password-reset actions report their
 * outcome through KnoxNotificationUtils.
 */
package com.telravio.agent.samsung.knox.command;

import android.annotation.SuppressLint;
import android.app.enterprise.ApplicationPolicy;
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
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.knox.auditlog.AuditLogCommandController;
import com.telravio.agent.samsung.knox.sso.AbstractKnoxSSOPolicyManager;
import com.telravio.agent.samsung.knox.sso.KnoxSSOPolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.sec.enterprise.knox.EnterpriseSSOPolicy2;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Knox2CommandManager extends AbstractKnoxPolicyManager<Knox2Manager> {

    /**
     * Set only in applyPolicy, and only when the old container manager exists. While it is null,
     * the start, stop and uninstall helpers skip the call and notify failure.
     */
    private ApplicationPolicy appPolicy;

    /**
     * Maps a command id to the set of container statuses in which it may run. An id absent from
     * the map is never allowed.
     */
    private static Map<Integer, Set<Integer>> allowedStateMatrics;
    /**
     * Only id 40 is marked true, making SSO reauthentication the one command that also needs SSO
     * set up.
     */
    private static Map<Integer, Boolean> requiredSSOSetup;
    /**
     * Escaped before use in split, which takes a regex in which a bare | would match the empty
     * string and split between every character.
     */
    private static final String SPLIT = "|";

    @SuppressLint("UseSparseArrays")
    public Knox2CommandManager(Knox2Manager knoxManager) {
        super(knoxManager);
        // Replaces the shared static tables, so every new instance rebuilds them from scratch.
        allowedStateMatrics = new HashMap<>();
        requiredSSOSetup = new HashMap<>();

        // Each call permits one command in one container status. For example, command 1 (lock) can
        // run only while the status is 91, 90 or 95.
        addAllowedCommand(1, 91);
        addAllowedCommand(1, 90);
        addAllowedCommand(1, 95);

        addAllowedCommand(2, 91);
        addAllowedCommand(2, 90);
        addAllowedCommand(2, 95);

        // Commands 30 to 34 are permitted in status 91 only.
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
        // Command 42 accepts the widest set of statuses, including -1.
        addAllowedCommand(42, -1);
        addAllowedCommand(42, 94);
        addAllowedCommand(42, 96);
        addAllowedCommand(42, 93);

        //set required SSO setup for such command.
        requiredSSOSetup.put(40, true);
    }

    @Override
    public synchronized void applyPolicy() {
        KnoxCommandPolicy policy = (KnoxCommandPolicy) getPolicy();
        // Once the policy is marked applied, its commands are not run again.
        if (policy.isPolicyApplied()) {
            LogUtil.info(TAG, "Policy was applied.");
            return;
        }
        KnoxContainerManager containerManager = getKnoxManger().getOldKnoxContainerManager();
        // When no container manager is returned, appPolicy keeps whatever value it had from an
        // earlier pass.
        if (containerManager != null) {
            //Container is created, initialize the app policy object.
            LogUtil.info(TAG, "knox container created");
            appPolicy = containerManager.getApplicationPolicy();
        }

        List<KnoxCommand> commands = policy.getCommands();
        for (KnoxCommand command : commands) {
            boolean succeeded = true;
            LogUtil.info(TAG, "Applying command:" + command.commandId);
            // For command 40 this check can also trigger SSO setup as a side effect.
            if (isAllowed(command.commandId)) {
                switch (command.commandId) {
                    case 1:
                        getKnoxManger().lock();
                        break;
                    case 2:
                        getKnoxManger().unlock();
                        break;
                    case 30:
                        startApp(command);
                        break;
                    case 31:
                        stopApp(command);
                        break;
                    case 32:
                        installApp(command);
                        break;
                    case 33:
                        uninstallApp(command);
                        break;
                    case 34:
                        //nothing to do, the command is only deleted.
                        break;
                    case 40:
                        forceReauthenticateSSO(command);
                        break;
                    case 41:
                        resetContainerPassword();
                        break;
                    case 42:
                        AuditLogCommandController.getInstance().getAuditLog(command);
                        // Marked unsuccessful so the loop does not delete it, and the command
                        // stays in the provider after being handed to the audit-log controller.
                        succeeded = false;
                        break;
                    // Reachable only for an id that the allowed-state table holds but this switch
                    // does not handle. Such a command is logged and kept.
                    default:
                        LogUtil.warning(TAG, "Unsupported command:" + command.toString());
                        succeeded = false;
                }
            } else {
                LogUtil.info(TAG, "Not in the right states to send command, move to next one.");
                // Skips deletion, so the command remains pending for the next applyPolicy.
                continue;
            }
            // succeeded reflects only this switch, not the helpers' outcomes. A start or uninstall
            // that fails is still deleted after its failure notification.
            if (succeeded){
                KnoxProviderUtils.deleteCommand(command);
            }
        }
    }

    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    @Override
    public void loadPolicy() {
        // Each call replaces the policy with the provider's current pending list, which
        // applyPolicy then reads.
        final List<KnoxCommand> pendingCommands = KnoxProviderUtils.getPendingCommands();
        LogUtil.info(TAG, "Pending commands:" + Arrays.toString(pendingCommands.toArray()));
        KnoxCommandPolicy policy = new KnoxCommandPolicy();
        policy.setCommands(pendingCommands);
        setPolicy(policy);
    }

    /**
     * To check whether current state of the container allow us to perform certain commands.
     * @param commandId  command id to be tested.
     * @return true if it's allowed. false otherwise.
     */
    public boolean isAllowed(int commandId) {
        // For example, command 30 while the status is 90 finds the set {91}, so it returns false.
        // An id with no entry, such as 99, gets null and is refused.
        Set<Integer> validStates = allowedStateMatrics.get(commandId);
        boolean isAllowed = true;
        isAllowed = validStates != null
                &&  validStates.contains(getKnoxManger().getContainerStatus());
        // This runs only when the state check has passed, so SSO setup is never triggered for a
        // command that still cannot run.
        if (isAllowed && requiredSSOSetup.containsKey(commandId) &&
                requiredSSOSetup.get(commandId)){
            //if required SSO setup:
            //1. First, the container has to be in an allowed state.
            if (!getKnoxManger().isSSOSupported()) {
                LogUtil.info(TAG, "SSO command found, but we no longer support SSO in knox 3.0 or above.");
                isAllowed = false;
            } else {
                // When setup is not done, triggerSSOSetup is called and the command is refused
                // this time, leaving it pending for a later pass.
                boolean ssoSetup = TelravioPreferenceUtils.getBoolean("pref_sso_service_setup", false);
                //2. Make sure SSO is setup.
                if (!ssoSetup) {
                    AbstractKnoxSSOPolicyManager manager = (AbstractKnoxSSOPolicyManager)getKnoxManger().getKnoxSSOPolicyManager();
                    manager.triggerSSOSetup();
                }
                // isAllowed is already true on this path, so the result equals ssoSetup.
                isAllowed = isAllowed && ssoSetup;
            }
        }
        return isAllowed;
    }

    private void addAllowedCommand(int commandId, int containerState) {
        // Creates each id's set on first use. Adding a status twice leaves the set unchanged.
        Set<Integer> commandStates = allowedStateMatrics.get(commandId);
        if (commandStates != null) {
            commandStates.add(containerState);
        } else {
            commandStates = new HashSet<>();
            commandStates.add(containerState);
            allowedStateMatrics.put(commandId, commandStates);
        }
    }

    private void startApp(KnoxCommand command){
        // Expects "package|activity". The activity is used only when there are exactly two parts
        // and the second is non-empty; otherwise null is passed. For example, "pkg|Main" starts
        // Main, while "pkg" starts with a null activity.
        String[] parameters = getCommandParameters(command.parameter);
        String activityClsName = null;
        if (parameters.length == 2 && !TextUtils.isEmpty(parameters[1])){
            activityClsName = parameters[1];
        }

        boolean succeeded = false;
        // Start the application
        try {
            if (appPolicy != null) {
                succeeded = appPolicy.startApp(parameters[0], activityClsName);
            }
        } catch(Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }

        LogUtil.info(TAG, "Start app " + parameters[0] + ", result=" + succeeded);
        KnoxNotificationUtils.notify("knox_start_app", succeeded);
    }

    private void stopApp(KnoxCommand command){
        boolean succeeded = false;
        // Stop the application
        try {
            if (appPolicy != null) {
                // The whole parameter is used as the package name, without splitting.
                succeeded = appPolicy.stopApp(command.parameter);
            }
        } catch(Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }
        LogUtil.info(TAG, "Stop app " + command.parameter + ", result=" + succeeded);
        KnoxNotificationUtils.notify("knox_stop_app", succeeded);
    }

    private synchronized void installApp(KnoxCommand command){
        // Reads the first part as the package and an optional third part as the security hash,
        // ignoring the second. For example, "a|b|h" gives hash "h".
        final String[] params = getCommandParameters(command.parameter);
        String securityHash = null;
        if (params.length >= 3){
            securityHash = params[2];
        }
        // The outcome is reported through the callback, which broadcasts it and notifies, rather
        // than returned from this method.
        getKnoxManger().installPackage(params[0], 0, new KnoxAppCallback() {
            @Override
            public IBinder asBinder() {
                return null;
            }

            @Override
            public void updateStatus(int errorCode, Bundle bundle) throws RemoteException {
                LogUtil.info(TAG, "Package installation ended with code: " + errorCode);
                final String packageName = bundle.getString("packageName");
                // Only code 1006 counts as success. Any other code broadcasts and notifies false.
                boolean succeeded = 1006 == errorCode;
                final Intent intent = new Intent();
                intent.setAction("com.telravio.mdm.knox.install");
                intent.putExtra("result", succeeded);
                intent.putExtra("packageName", packageName);
                // Restricts the broadcast to components in this app's own package.
                intent.setPackage(SamsungAgent.getApp().getPackageName());
                SamsungAgent.getApp().sendBroadcast(intent);

                LogUtil.info(TAG, "Install app " + params[0] + ", result=" + succeeded);
                KnoxNotificationUtils.notify("knox_install_app", succeeded);
            }
        }, securityHash);
    }

    private void uninstallApp(KnoxCommand command){
        boolean succeeded = false;
        try {
            if (appPolicy != null) {
                succeeded = appPolicy.uninstallApplication(command.parameter, true);
            }
        }catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }

        LogUtil.info(TAG, "Uninstall app " + command.parameter + ", result=" + succeeded);
        KnoxNotificationUtils.notify("knox_uninstall_app", succeeded);
    }

    private void forceReauthenticateSSO(KnoxCommand command) {

        LogUtil.info(TAG, "forceReauthenticateSSO--->Begin :container status ="+getKnoxManger().getContainerStatus());
        // Returns without a notification. isAllowed already refuses command 40 in this case.
        if (!getKnoxManger().isSSOSupported()) {
            LogUtil.info(TAG, "forceReauthenticateSSO no longer support in knox 3.0.");
            return;
        }
        // Uses EnterpriseSSOPolicy2 when that class is present on the device, and otherwise the
        // older policy from the container manager.
        if (KnoxSSOPolicyManager.isEnterpriseSSOPolicy2Exsit()){
            forceReauthenticateSSOWithEnterpriseSSOPolicy2();
        } else {
            forceReauthenticateSSOWithEnterpriseSSOPolicy();
        }
    }

    private  void forceReauthenticateSSOWithEnterpriseSSOPolicy2(){
        // Remains -1 when construction or the call throws, and that value is what gets notified.
        int result = -1;
        try {
            EnterpriseSSOPolicy2 ssoPolicy = new EnterpriseSSOPolicy2(getKnoxManger().getContainerId());

            //short delay before forcing reauthentication.
            try {
                // An interrupted sleep is logged and the reauthentication still proceeds.
                Thread.sleep(500);
            } catch (Throwable t){
                LogUtil.warning(TAG, t);
            }

            result =  ssoPolicy.forceReauthenticate("telravio");
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        } catch (NoSuchMethodError e){
            LogUtil.warning(TAG, "SSO API is not supported", e);
        }

        LogUtil.info(TAG, "forceReauthenticateSSO--->End :result = " + result);
        KnoxNotificationUtils.notify("knox_reauthenticate_sso", result);
    }

    private void forceReauthenticateSSOWithEnterpriseSSOPolicy(){
        int result = -1;
        try {
            // A null manager makes the call below throw a NullPointerException, which the
            // Exception handler catches, leaving the result at -1.
            KnoxContainerManager ecm = getKnoxManger().getOldKnoxContainerManager();

            //short delay before forcing reauthentication.
            try {
                Thread.sleep(500);
            } catch (Throwable t){
                LogUtil.warning(TAG, t);
            }

            result = (ecm.getEnterpriseSSOPolicy().forceReauthenticate("telravio"));
        } catch (Exception e) {
            LogUtil.warning(TAG, "Exception: " + e);
        }catch (NoSuchMethodError e){
            LogUtil.warning(TAG, "SSO API is not supported", e);
        }

        LogUtil.info(TAG, "forceReauthenticateSSO--->End :result = " + result);
        KnoxNotificationUtils.notify("knox_reauthenticate_sso", result);
    }

    private void resetContainerPassword() {

        LogUtil.info(TAG, "resetContainerPassword--->Begin :container status ="+getKnoxManger().getContainerStatus());
        boolean result = false;
        try {
            // Result becomes true only when the manager reports success. Any exception leaves it
            // false and is only logged.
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

    private String[] getCommandParameters(String parameterName){
        // For example, "a|b|c" gives ["a","b","c"]. split drops trailing empty strings, so "pkg|"
        // gives ["pkg"] and startApp then passes a null activity.
        return parameterName.split("\\" + SPLIT);
    }
}
