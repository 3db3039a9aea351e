package com.telravio.android.workflow.task;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.workflow.WorkflowEngine;
import com.telravio.android.workflow.listener.WorkflowEventListener;
import com.telravio.android.workflow.manager.WorkflowEventManager;

import java.util.Map;

/**
 * AbstractEventTask.java
 * <p/>
 * A task that starts some work in executeWaitTask and then waits for a named workflow event that
 * reports how the work ended. The listener is registered before executeWaitTask runs, so an event
 * sent while the work is being started is not lost. When executeWaitTask returns anything other
 * than RESULT_SUCCESS, that value is the task result and no event is awaited. Otherwise the
 * workflow thread blocks until the event arrives; its "_result" value (RESULT_SUCCESS when absent)
 * becomes the task result and its metadata is merged into this task's.
 */
public abstract class AbstractEventTask extends AbstractTask {
    private static final String TAG = "AbstractEventTask";

    private final String mEventName;
    private final Object mLock = new Object();
    private boolean mEventReceived;
    private Map<String, Object> mEventMetaData;

    public AbstractEventTask(String eventName) {
        mEventName = eventName;
    }

    public String getEventName() {
        return mEventName;
    }

    /**
     * Starts the work whose end is reported by the event.
     *
     * @return RESULT_SUCCESS to wait for the event, any other value to finish the task with it.
     */
    public abstract int executeWaitTask();

    @Override
    public int executeTask() {
        WorkflowEventManager eventManager = WorkflowEngine.getInstance().getEventManager();
        WorkflowEventListener listener = new WorkflowEventListener() {
            @Override
            public void onReceivedEvent(String eventName, Map<String, Object> metaData) {
                synchronized (mLock) {
                    mEventReceived = true;
                    mEventMetaData = metaData;
                    mLock.notifyAll();
                }
            }
        };

        synchronized (mLock) {
            mEventReceived = false;
            mEventMetaData = null;
        }
        eventManager.addEventListener(mEventName, listener);
        try {
            int result = executeWaitTask();
            if (result != RESULT_SUCCESS) {
                LogUtil.debug(TAG, "No wait for event " + mEventName + ", result=" + result);
                return result;
            }

            LogUtil.info(TAG, "Waiting for event: " + mEventName);
            Map<String, Object> eventMetaData;
            synchronized (mLock) {
                while (!mEventReceived) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        LogUtil.warning(TAG, e);
                        Thread.currentThread().interrupt();
                        return RESULT_CANCELLED;
                    }
                }
                eventMetaData = mEventMetaData;
            }
            LogUtil.info(TAG, "Received event: " + mEventName);

            result = RESULT_SUCCESS;
            if (eventMetaData != null) {
                Object value = eventMetaData.get(META_DATA_RESULT);
                if (value instanceof Integer) {
                    result = (Integer) value;
                }
                mergeMetaData(eventMetaData);
            }
            return result;
        } finally {
            eventManager.removeEventListener(mEventName, listener);
        }
    }
}
