/*
 * Wraps the job queue's dequeue so that a SecurityException while taking the next work item is
 * logged and returned as null, the same result JobIntentService uses for no more work.
 */
package android.support.v4.app;

import com.telravio.agent.samsung.utils.LogUtil;

abstract public class CommonIntentService extends JobIntentService {
    private static final String TAG = CommonIntentService.class.getSimpleName();

    @Override
    GenericWorkItem dequeueWork() {
        GenericWorkItem work;
        try {
            work = super.dequeueWork();
        } catch (SecurityException e) {
            LogUtil.info(TAG, "ignored " + e.getMessage());
            work = null;
        }
        return work;
    }
}
