/*
 * Moves a device from the separate agent app to ELM licensing by asking the user to unenroll.
 * handleAgentToELM is the entry point and is given an activity context. When the device qualifies,
 * it schedules one daily repeating broadcast, posts a notification and, if a prompt is pending,
 * shows a dialog. The receiver calls showUpdateNotificationIfNeeded on each alarm. The
 * PREF_AGENT_TO_ELM_PROMPT preference links the steps: posting the notification sets it, and
 * cancelling clears it. The alarm is identified by AGENT_TO_ELM_ACTION together with
 * AGENT_TO_ELM_ALARM_CODE, so the schedule, lookup and cancel steps must use the same pair.
 */
package com.telravio.directcontrol.agenttoelm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyManagerFactory;
import com.telravio.directcontrol.samsung.ELMUtils;
import com.telravio.directcontrol.utilities.GenericUtil;

public final class AgentToELMController {
    private static final String TAG = "AgentToELMController";

    /**
     * The same action is used for the alarm broadcast, the receiver's check and the activity
     * intent behind the notification.
     */
    public static final String AGENT_TO_ELM_ACTION = "com.telravio.directcontrol.action.AGENT_TO_ELM";
    public static final String ACTION_CHANGE_TO_KNOX = "com.telravio.directcontrol.ACTION_CHANGE_TO_KNOX";
    public static final String ACTION_CHANGE_TO_SAFE = "com.telravio.directcontrol.ACTION_CHANGE_TO_SAFE";

    public static final String PREF_PRETEND_SAFE_DEVICE = "PREF_PRETEND_SAFE_DEVICE";
    /**
     * Set to true when the notification is posted and to false when it is cancelled.
     * handleAgentToELM reads it to decide whether to show the dialog.
     */
    public static final String PREF_AGENT_TO_ELM_PROMPT = "PREF_AGENT_TO_ELM_PROMPT";

    /**
     * This request code and the action together identify the alarm's PendingIntent. Any lookup or
     * cancel must pass the same values to find it.
     */
    public static final int AGENT_TO_ELM_ALARM_CODE = 102;
    /**
     * The notification id passed to both notify and cancel, so one posting replaces the last
     * instead of stacking.
     */
    private static final int TYPE_AGENT_TO_ELM_NOTIFICATION = 3;

    private static AgentToELMController mInstance;

    private AgentToELMController() {

    }

    /**
     * Created lazily on the first call. The instance has no fields, so all of its state lives in
     * preferences and in the system services.
     */
    public static AgentToELMController getInstance() {
        if (mInstance == null) {
            mInstance = new AgentToELMController();
        }
        return mInstance;
    }

    public void handleAgentToELM(Context activityContext) {
        LogUtil.debug(TAG, "handleAgentToELM-begin");

        // The activity context is used only for the dialog. The alarm and the notification use the
        // application context.
        boolean needUpdate = needUpdateAgentToELM();
        if (needUpdate) {
            // Create alarm
            Context context = TelravioApplication.getAppInstance();
            Intent myIntent = new Intent(AGENT_TO_ELM_ACTION);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Null therefore
            // means no alarm has been scheduled yet, and only then is the alarm created and the
            // notification posted, so repeated calls do not reschedule it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    AGENT_TO_ELM_ALARM_CODE, myIntent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                LogUtil.debug(TAG, "pendingIntent==null");
                // FLAG_CANCEL_CURRENT drops any stale PendingIntent with the same identity before
                // creating a fresh one.
                pendingIntent = PendingIntent.getBroadcast(context, AGENT_TO_ELM_ALARM_CODE,
                        myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

                // The first delivery is 86,400,000 ms (24 hours) from now, and then roughly daily.
                // Inexact timing lets the system batch deliveries. RTC does not wake the device,
                // so a delivery that falls due during sleep waits until the device wakes.
                alarmManager.setInexactRepeating(AlarmManager.RTC,
                        System.currentTimeMillis() + 86400000L, 86400000L,
                        pendingIntent);

                // Notification
                showUpdateNotificationIfNeeded();
            }
            // Show prompt in the activity
            boolean promptFlag = TelravioPreferenceUtils
                    .getBoolean(PREF_AGENT_TO_ELM_PROMPT, false);
            // On a first call, the notification posted just above has already set the flag, so the
            // dialog appears at once. After "Later" clears the flag, the dialog stays hidden until
            // a notification is posted again.
            if (promptFlag) {
                showPrompt(activityContext);
            }
        }

        LogUtil.debug(TAG, "handleAgentToELM-end");
    }

    public void cancelAlarmAndNotification() {
        LogUtil.debug(TAG, "cancelAlarm-begin");
        Context context = TelravioApplication.getAppInstance();
        Intent in = new Intent(AGENT_TO_ELM_ACTION);
        // FLAG_NO_CREATE keeps the lookup from creating a PendingIntent only to cancel it.
        // Cancelling both the alarm and the PendingIntent makes the next handleAgentToELM get null
        // and schedule again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AGENT_TO_ELM_ALARM_CODE,
                in, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        // Runs even when no alarm was found, so the notification and the prompt flag are always
        // cleared.
        cancelAgentToELMNotification();
    }

    public void showUpdateNotificationIfNeeded() {
        LogUtil.debug(TAG, "showUpdateNotificationIfNeeded-begin");
        // Eligibility is checked again on each call, so daily alarms post nothing once the
        // conditions stop holding. An existing notification is not removed here.
        boolean needUpdate = needUpdateAgentToELM();
        if (needUpdate) {
            Context context = TelravioApplication.getAppInstance();
            final String ticker = context.getString(R.string.device_update);
            final String title = ticker;
            final String content = context.getString(R.string.notification_combined_content);

            Intent notificationIntent = new Intent(context, MainDrawerActivity.class);
            notificationIntent.setAction(AGENT_TO_ELM_ACTION);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the current time cast to int, so each posting gets its own
            // PendingIntent instead of reusing an earlier one.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis(), notificationIntent, 0);
            // This channel id must match the channel created below. Android O and later need that
            // channel for the notification to show, and older versions ignore the id.
            Notification notification = new NotificationCompat.Builder(context, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_icon).setTicker(ticker).setContentTitle(title)
                    .setContentText(content).setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent).build();
            // Tapping the notification dismisses it, but the prompt flag stays true.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "TELRAVIO_NOTIFICATION_CHANNEL_ID";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        context.getString(R.string.notification_channel), importance);
                notificationChannel.setDescription(context.getString(R.string.notification_channel));
                // Creating a channel whose id already exists does not make a duplicate; at most
                // the name and description are updated.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(TYPE_AGENT_TO_ELM_NOTIFICATION, notification);
            TelravioPreferenceUtils.putBoolean(PREF_AGENT_TO_ELM_PROMPT, true);
        }
        LogUtil.debug(TAG, "showUpdateNotificationIfNeeded-end");
    }

    /**
     * Returns true only when STATUS is exactly "LOGGED IN SETTINGS", MDM is enabled, ELM is
     * supported but its license is not activated, and the agent package holds device admin through
     * the named receiver. Short-circuiting means later checks run only when the earlier ones pass.
     */
    private boolean needUpdateAgentToELM() {
        final String packageName = "com.telravio.agent.samsung";
        final String adminName = "com.telravio.agent.samsung.DAReceiver";
        LogUtil.debug(TAG, "needUpdateAgentToELM-begin");
        Context context = TelravioApplication.getAppInstance();
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        boolean needUpdate = false;
        if (status.equals("LOGGED IN SETTINGS")
                && MDMUtils.isMDMEnabled()
                && ELMUtils.isELMSupported(context) && !ELMUtils.isELMLicenseActivated()) {
            final boolean agentDAActivated = GenericUtil.hasDA(context, packageName, adminName);
            LogUtil.debug(TAG, " agentDAActivated: " + agentDAActivated);
            if (agentDAActivated) {
                needUpdate = true;
            }
        }
        LogUtil.debug(TAG, "needUpdateAgentToELM-end needUpdate: " + needUpdate);
        return needUpdate;
    }

    private void showPrompt(Context activityContext) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activityContext);
        // The dialog cannot be cancelled, so the user has to choose one of the two buttons.
        builder.setMessage(R.string.agent_to_elm_prompt).setCancelable(false);
        builder.setPositiveButton(R.string.continue_text, (dialog, id) -> {
            dialog.dismiss();
            unenroll();
        });
        // "Later" removes the notification and clears the flag but leaves the alarm running, so
        // the next alarm can post the notification again.
        builder.setNegativeButton(R.string.later_text, (dialog, id) -> {
            dialog.dismiss();
            cancelAgentToELMNotification();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void cancelAgentToELMNotification() {
        final NotificationManager notificationManager = (NotificationManager) TelravioApplication
                .getAppInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(TYPE_AGENT_TO_ELM_NOTIFICATION);
        TelravioPreferenceUtils.putBoolean(PREF_AGENT_TO_ELM_PROMPT, false);
    }

    /**
     * Attempts the uninstall only on a Knox device where the agent package is present. The result
     * is only logged and is not returned.
     */
    public void uninstallAgent() {
        LogUtil.debug(TAG, "uninstallAgent-begin");
        boolean ret = false;
        if (SamsungAgentManager.getInstance().isKnoxDevice()
                && GenericUtil.checkPackageExistence("com.telravio.agent.samsung")) {
            ret = ApplicationPolicyManagerFactory.getApplicationPolicyManager()
                    .uninstallApplication("com.telravio.agent.samsung", true);
        }
        LogUtil.debug(TAG, "uninstallAgent-end ret: " + ret);
    }

    /**
     * Starts MdmRetrieveService as a wakeful service with the "unenrollment" extra. The job id is
     * looked up in JobIdConstants by the service's simple class name.
     */
    private void unenroll() {
        LogUtil.debug(TAG, "unenroll-Begin");
        Intent unenrollMDM = new Intent(TelravioApplication.getAppInstance(),
                MdmRetrieveService.class);
        unenrollMDM.putExtra("unenrollment", true);
        AbstractWakefulIntentService.startWakefulService(TelravioApplication.getAppInstance(),
                MdmRetrieveService.class,
                JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), unenrollMDM);
        LogUtil.debug(TAG, "unenroll-End");
    }

}
