package com.telravio.directcontrol.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.List;

/*******************************************************************************
 * Utils function related with task.
 *
 ******************************************************************************/
public class TaskUtils {
    private static final String TAG = "TaskUtils";

    /**
    * Close and finish the another task if the current activity is the affiliated task.
    * We call this function when launching with FLAG_ACTIVITY_NEW_TASK flag
    * and the new Activity is the singleTask activity that already running inside
    * another task.
    * @param activity The current Activity
    */
    public static void finishBackgroundTask(Activity activity) {
        // finishAndRemoveTask also removes the task from the recents list.
        ActivityManager.AppTask task = getBackgroundTask(activity);
        if (task != null) {
            task.finishAndRemoveTask();
        }
    }

    /**
    * Get an another task if the current activity is the affiliated task.
    * We call this function when launching with FLAG_ACTIVITY_NEW_TASK flag
    * and the new Activity is the singleTask activity that already running inside
    * another task.
    * @param activity The current Activity
    * return the backgroundTask or null if could not find.
    */
    public static ActivityManager.AppTask getBackgroundTask(Activity activity) {
        ActivityManager.AppTask backgroundTask = null;
        ActivityManager manger = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only this app's own tasks are listed.
        List<ActivityManager.AppTask> tasks = manger.getAppTasks();
        // A null list or no matching task returns null. Tasks without info are skipped with a
        // warning.
        if (tasks != null) {
            LogUtil.debug(TAG, "task number: " + tasks.size());
            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                if (taskInfo != null) {
                    int currentTaskId = activity.getTaskId();
                    int otherTaskId = taskInfo.affiliatedTaskId;
                    LogUtil.debug(TAG, "currentTaskId " + currentTaskId + " otherTaskId: " + otherTaskId);
                    // find the backgroundTask that the affiliated task is the current.
                    if (currentTaskId != otherTaskId) {
                        backgroundTask = task;
                        break;
                    }
                } else {
                    LogUtil.warning(TAG, "taskInfo is null");
                }
            }
        } else {
            LogUtil.warning(TAG, "tasks is null");
        }

        return backgroundTask;
    }
}
