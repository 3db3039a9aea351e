/*
 * Shows each newly added notification as a short-lived prompt at the top of the current activity's
 * window. While the activity is resumed, a local broadcast receiver takes each NotificationItem
 * and builds one NotificationAlert per command uuid. Each alert is stored in mAlertList under that
 * uuid. An alert adds a container view through the activity's WindowManager and fades the prompt
 * in. Two seconds after the fade-in ends it fades out, then removes its window view and its map
 * entry. On pause the receiver is unregistered and every alert still present is removed at once
 * without animation.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.NotificationActivity;
import com.telravio.directcontrol.activity.adapter.NotificationWrapper;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This behavior listens for newly added notifications; when a new notification
 * arrives, it will create a notification prompt and show it on the top of the screen, after 2s,
 * it will disappear automatically.
 */
public class NotificationBehaviorHandler
        extends DefaultActivityProxy
        implements ActivityBehaviorHandler {
    final static String TAG = "NotificationBehaviorHandler";

    /**
     * The handler serves as its own activity proxy, so the lifecycle overrides below are the
     * callbacks that take effect.
     */
    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }

    /**
     * Each call yields a new instance, so mActivity and mAlertList belong to the one activity that
     * received that instance.
     */
    @Override
    public BehaviorHandler provide() {
        return new NotificationBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 10;
    }

    /**
     * Null until onCreate runs; while null, handleReceivedNotification logs and drops incoming
     * items.
     */
    Activity mActivity;

    // cmduuid to alert
    Map<String, NotificationAlert> mAlertList = new HashMap<>();

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        mActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // The receiver is live only between onResume and onPause, so notifications added while
        // paused never produce a prompt here.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED"));
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
        // Runs after unregistering, so no new alert can be added once the map is cleared. Every
        // prompt window is removed before the activity leaves the foreground.
        removeAllNotificationAlert();
    }

    /**
     * Reads the item from the "NOTIFICATION" extra; a missing extra gives null, which
     * handleReceivedNotification rejects.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
            handleReceivedNotification(item);

        }
    };

    /**
     * Duplicates are detected by command uuid. If a second broadcast for uuid "a" arrives while
     * the first alert is still fading in, waiting or fading out, it only logs a warning. Once the
     * fade-out finishes and the entry is removed, "a" can alert again. HashMap accepts a null key,
     * so items with a null uuid share one slot.
     */
    private void handleReceivedNotification(NotificationItem item) {
        if(item != null && mActivity != null && !mActivity.isFinishing()) {
            final String cmdID = item.getCommandUuid();
            if (mAlertList.get(cmdID) != null) {
                LogUtil.warning(TAG, "Notification item already displayed");
            }else {
                // The alert is shown before it is stored; on a failing add, the entry is still
                // stored and blocks that uuid until the next pause.
                NotificationAlert alert = new NotificationAlert(mActivity, item);
                alert.showNewNotificationPrompt();
                mAlertList.put(cmdID, alert);
            }
        } else {
            LogUtil.warning(TAG, "item " + item + " mActivity " + mActivity);
        }
    }

    /**
     * Only forgets the map entry; the caller must already have taken the view off the window.
     */
    private void removeNotificationAlert(NotificationItem item) {
        if (item != null) {
            LogUtil.debug(TAG, "remove alert: " + item.getCommandUuid());
            mAlertList.remove(item.getCommandUuid());
        }
    }

    private void removeAllNotificationAlert() {
        LogUtil.debug(TAG, "removeAllNotificationAlert");
        // hideNewNotificationPromptImmediate does not modify mAlertList, so iterating the values
        // and then clearing works as ordered. It also cancels each alert's pending delayed hide.
        for(NotificationAlert alert : mAlertList.values()) alert.hideNewNotificationPromptImmediate();
        mAlertList.clear();
    }

    /**
     * Non-static inner class, so its fade-out callback can call the outer removeNotificationAlert.
     * One instance runs once: construct, show, fade in, wait 2000 ms, fade out, remove.
     */
    class NotificationAlert {
        WindowManager mWindowManager;
        FrameLayout mContainerView;
        NotificationItem mItem;
        View mPromptView;
        Handler mHandler;
        /**
         * Guards addView and removeView so each happens at most once per show, whichever of the
         * delayed fade-out or pause removal runs first.
         */
        boolean mShowed;
        Animation mFadeInAnimation;
        Animation mFadeOutAnimation;

        public NotificationAlert(@NonNull final Activity activity, @NonNull final NotificationItem item) {
            mItem = item;
            mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view is attached straight to the window through
            // mContainerView.
            mPromptView = inflater.inflate(R.layout.notification_prompt, null);
            // set click listener for the visible prompt view
            mPromptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking does nothing if the activity is finishing or is already a
                    // NotificationActivity.
                    if (activity == null || activity.isFinishing() || activity instanceof NotificationActivity)
                        return;
                    // On tablets the item opens inside MainDrawerActivity with NEW_TASK and
                    // CLEAR_TOP. On phones NotificationActivity opens on top of the current task.
                    // Both carry the item as the "NOTIFICATION" extra.
                    if (AppUtils.isTablet(activity)) {
                        activity.startActivity(new Intent(activity, MainDrawerActivity.class).setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("NOTIFICATION", item));
                    } else {
                        activity.startActivity(new Intent(activity, NotificationActivity.class).putExtra("NOTIFICATION", item));
                    }
                }
            });
            TextView actionText = (TextView) mPromptView.findViewById(R.id.notification_new_action_text);
            actionText.setText(NotificationWrapper.getActionString(item));

            // wrap the visible prompt view with a container view
            mContainerView = new FrameLayout(activity);
            // The window holds mContainerView, while visibility and the fade animations are
            // applied to mPromptView inside it.
            mContainerView.addView(mPromptView);
            // The Handler is bound to the looper of the constructing thread. Construction happens
            // from onReceive of a LocalBroadcastManager receiver, which runs on the main thread.
            mHandler = new Handler();

            // prepare animations
            mFadeInAnimation = getFadeInAnimation(activity);
            mFadeOutAnimation = getFadeOutAnimation(activity);
        }

        /**
         * Add the notification prompt to the window.
         */
        public void showNewNotificationPrompt() {
            if(!mShowed) {
                addView(mContainerView, getLayoutParams());
                mPromptView.setVisibility(View.VISIBLE);

                // The fade-in listener starts the 2000 ms countdown only when this animation ends.
                mPromptView.startAnimation(mFadeInAnimation);
                mShowed = true;
            }
        }

        /**
         * Start the fade out animation; the view is removed when it ends.
         */
        private void hideNewNotificationPrompt() {
            // start fade out immediate
            mPromptView.startAnimation(mFadeOutAnimation);
        }

        /**
         * Immediate remove the view without animation.
         */
        public void hideNewNotificationPromptImmediate() {
            if(mShowed) {
                // Dropping all pending messages cancels the delayed fade-out, so a prompt removed
                // on pause does not animate or remove itself again later.
                mHandler.removeCallbacksAndMessages(null);
                mPromptView.setVisibility(View.GONE);
                mPromptView.clearAnimation();
                removeView(mContainerView);
                mShowed = false;
            }
        }

        /**
         * An IllegalArgumentException from the WindowManager is logged, not rethrown, so
         * showNewNotificationPrompt still marks the alert as shown.
         */
        private void addView(View v, WindowManager.LayoutParams params) {
            try {
                mWindowManager.addView(v, params);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "The view already attached");
            }
        }

        /**
         * Removing a view the WindowManager does not hold throws IllegalArgumentException; it is
         * logged and ignored here.
         */
        private void removeView(View v) {
            try {
                mWindowManager.removeView(v);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "The view is not founded");
            }
        }

        /**
         * TYPE_APPLICATION attaches the window to the activity. FLAG_NOT_FOCUSABLE leaves key
         * focus with the activity. FLAG_NOT_TOUCH_MODAL lets touches outside the prompt reach the
         * windows behind it.
         */
        private WindowManager.LayoutParams getLayoutParams() {
            // full width window at the top of the screen, not taking focus
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            return layoutParams;
        }

        /**
         * Total on-screen time is the slide_fade_in duration plus 2000 ms plus the slide_fade_out
         * duration.
         */
        private Animation getFadeInAnimation(Context context) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LogUtil.debug(TAG, "start count down");
                    // after 2s to hide the notification prompt
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideNewNotificationPrompt();
                        }
                    }, 2000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }

        /**
         * When the fade-out ends, removal is posted instead of run inline, so the view leaves the
         * window after the animation callback returns.
         */
        private Animation getFadeOutAnimation(Context context) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideNewNotificationPromptImmediate();
                            // Clearing the map entry after the view is gone frees the uuid for a
                            // later alert.
                            removeNotificationAlert(mItem);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }
    }
}
