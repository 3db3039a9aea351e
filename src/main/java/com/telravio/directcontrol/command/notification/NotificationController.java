/*
 * Keeps the app-wide set of notifications keyed by command UUID in memory and mirrors it in a
 * database table, announcing each change to the UI through local broadcasts. A type string from a
 * server operation, a JSON string or a stored row is matched to an enum constant by exact name and
 * turned into a concrete item class. That item is written to the database and put in the map, then
 * forwarded to a foreground screen or shown as a system notification, depending on app and lock
 * state. Removed UUIDs go into a second map so that a later add of the same command is ignored.
 * The constructor loads stored rows on a background thread and broadcasts the loaded action when
 * it finishes; the mutating methods synchronize on the instance. User responses to generic
 * notifications are posted as JSON through a REST service, synchronously on the calling thread.
 */
package com.telravio.directcontrol.command.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.enrollment.announcement.EnrollmentAnnouncementService;
import com.telravio.directcontrol.mfanotification.MfaNotificationService;
import com.telravio.directcontrol.mfanotification.MfaNotificationUtil;
import com.telravio.directcontrol.notification.AdminLocationForce;
import com.telravio.directcontrol.notification.AdminLocationOptIn;
import com.telravio.directcontrol.notification.AnnouncementMessage;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.MessageNotification;
import com.telravio.directcontrol.notification.MfaNotification;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.notification.RemoveClientNotification;
import com.telravio.directcontrol.notification.generic.BaseWorkflowRequest;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle all types of notifications for both home screen and broadcast receiver
 */
public class NotificationController {
    private static final String TAG = "NotificationController";

    /**
     * Actions sent through the local broadcast manager; when a single item is involved it is
     * attached under the "NOTIFICATION" extra, and otherwise there is no extra, so receivers must
     * re-read the list.
     */
    public static final String ACTION_NOTIFICATION_LOADED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_LOADED";
    public static final String ACTION_NOTIFICATION_LOADING_DIALOG = "com.telravio.directcontrol.command.notification.ACTION_LOADING_DIALOG";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_REMOVED";
    public static final String ACTION_NOTIFICATION_UPDATED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_UPDATED";
    public static final String ACTION_NOTIFICATION_FAILED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_FAILED";
    public static final String ACTION_NOTIFICATION_ADDED = "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED";


    /**
     * Type strings are matched to these constant names exactly and case-sensitively by
     * Enum.valueOf, so renaming a constant changes which incoming strings are recognised. Not
     * every path accepts every constant: the operation-based add builds four of them, and
     * RemoveClientNotification is built only by remotelyDeleteNotification.
     */
    public enum Type
    {
        SendCmaChallenge,
        SendMessageNotification,
        EnrollmentAnnouncement,
        AdminLocationOptIn,
        AdminLocationForce,
        GenericNotificationMessage,
        RemoveClientNotification
    };

    /**
     * Created lazily by getInstance; reset sets it back to null, so the next getInstance builds a
     * fresh controller that reloads from the database.
     */
    public static NotificationController mController;

    /**
     * Static so that the static reset method can clear the table without an instance.
     */
    private static DBAdapter mDbAdapter;

    /**
     * Command UUID of the item whose user action is in progress; set by performUnenrollAction and
     * submitOtp, cleared by handleNotificationResult, and read by isNotificationOngoing.
     */
    private String mOngoingItemCmdUid;
    private Context mAppContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    private TelravioNotificationManager mNotificationManager;
    /**
     * One entry per command UUID, so a second add with the same UUID replaces the earlier item
     * instead of duplicating it.
     */
    private Map<String, NotificationItem> mItemList;
    /**
     * UUIDs removed during this controller's lifetime, checked by the private addNotification to
     * drop re-deliveries. It lives only in memory, so it is lost when reset drops the instance.
     */
    private Map<String, NotificationItem> mDeletedItemList;
    private DeviceProfile deviceProfile;

    /**
     * Synchronized on the class so two threads cannot both see null and build separate instances.
     */
    public static synchronized NotificationController getInstance(){
        if(mController == null){
            mController = new NotificationController();
        }
        return mController;
    }

    private NotificationController() {
        mItemList = new HashMap<String, NotificationItem>();
        mDeletedItemList = new HashMap<String, NotificationItem>();
        mAppContext = TelravioApplication.getAppInstance();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mAppContext);
        mNotificationManager = TelravioNotificationManager.getInstance();

        mDbAdapter = DBAdapter.getDBInstance();

        deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();

        // The load is queued rather than run inline, so mItemList may still be empty right after
        // getInstance returns; receivers should treat ACTION_NOTIFICATION_LOADED as the point
        // where getItemList is complete.
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @RunOnBackgroundThread
            @Override
            public void run() {
                // Holding the instance lock while the adapter fills the map keeps the synchronized
                // add, update and remove methods from touching it mid-load.
                synchronized (NotificationController.this) {
                    mDbAdapter.getNotification(null, null, mItemList);
                }
                // Update status when loading completed
                notifyUi(ACTION_NOTIFICATION_LOADED, null);
            }
        });
    }

    /**
     * Builds an item from a server operation. AdminLocation types reach the default branch,
     * leaving the item null, and the private add ignores null. Parse errors are logged and give
     * null; a JSONException raised while storing is also caught, in which case the built item is
     * returned even though it was not added.
     */
    public synchronized NotificationItem addNotification(BaseOperation baseOperation) {
        NotificationItem notificationItem = null;
        try {
            Type type = getNotificationType(baseOperation.getOperation());
            if (type != null) {
                switch (type) {
                    case SendCmaChallenge:
                        notificationItem = new MfaNotification(baseOperation);
                        break;
                    case SendMessageNotification:
                        notificationItem = new MessageNotification(baseOperation);
                        break;
                    case EnrollmentAnnouncement:
                        notificationItem = new AnnouncementMessage(baseOperation);
                        break;
                    case GenericNotificationMessage:
                        notificationItem = new GenericNotification(baseOperation);
                        break;
                    default:
                        LogUtil.error(TAG, "unknown notification type: " + type);
                        break;
                }
                addNotification(notificationItem);
            }
        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        }
        return notificationItem;
    }

    /**
     * Same flow from a type string and JSON text; this overload also accepts the two admin
     * location types, while RemoveClientNotification falls to the default branch and yields null.
     */
    public synchronized NotificationItem addNotification(String type, String jsonString, String lastUpdateTime){
        NotificationItem notificationItem = null;
        try {
            Type notificationType = getNotificationType(type);

            if (notificationType != null) {
                switch (notificationType) {
                    case SendCmaChallenge:
                        notificationItem = new MfaNotification(type, jsonString, lastUpdateTime);
                        break;
                    case SendMessageNotification:
                        notificationItem = new MessageNotification(type, jsonString, lastUpdateTime);
                        break;
                    case EnrollmentAnnouncement:
                        notificationItem = new AnnouncementMessage(type, jsonString, lastUpdateTime);
                        break;
                    case GenericNotificationMessage:
                        notificationItem = new GenericNotification(type, jsonString, lastUpdateTime);
                        break;
                    case AdminLocationOptIn:
                        notificationItem = new AdminLocationOptIn(type, jsonString, lastUpdateTime);
                        break;
                    case AdminLocationForce:
                        notificationItem = new AdminLocationForce(type, jsonString, lastUpdateTime);
                        break;
                    default:
                        LogUtil.error(TAG, "unknown notification type: " + notificationType);
                        break;
                }
                addNotification(notificationItem);
            }
        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom old format " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom old format " + e);
        }
        return notificationItem;
    }

    /**
     * Builds an item from the cursor's current row without touching the maps, database or UI, and
     * takes no lock. It returns null for an unknown type or a parse error, so callers must skip
     * null rows.
     */
    public NotificationItem parseFromDb(String type, Cursor cursor){
        NotificationItem notificationItem = null;
        try {
            Type notificationType = getNotificationType(type);

            if(notificationType != null) {
                switch (notificationType) {
                    case SendCmaChallenge:
                        notificationItem = new MfaNotification(cursor);
                        break;
                    case SendMessageNotification:
                        notificationItem = new MessageNotification(cursor);
                        break;
                    case EnrollmentAnnouncement:
                        notificationItem = new AnnouncementMessage(cursor);
                        break;
                    case GenericNotificationMessage:
                        notificationItem = new GenericNotification(cursor);
                        break;
                    case AdminLocationOptIn:
                        notificationItem = new AdminLocationOptIn(cursor);
                        break;
                    case AdminLocationForce:
                        notificationItem = new AdminLocationForce(cursor);
                        break;
                    default:
                        break;
                }
            }
        }catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom cursor " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom cursor " + e);
        }
        return notificationItem;
    }

    /**
     * Returns null instead of throwing when the string names no constant, letting each caller
     * treat an unknown type as nothing to add.
     */
    private Type getNotificationType(String type){
        Type notificationType = null;
        try {
            notificationType = Type.valueOf(type);
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "Failed to convert " + type + " to type");
        }
        return notificationType;
    }

    /**
     * Shared add path, always entered with the instance lock held by a public caller. Example: the
     * first delivery of UUID "A" is stored and broadcast as ADDED; a second delivery is stored
     * again and broadcast as UPDATED; once "A" has been removed, any later delivery is dropped
     * here.
     */
    private void addNotification(NotificationItem notificationItem) throws JSONException {
        LogUtil.info(TAG, "addNotification from non mdm channel-begin");
        if (notificationItem != null) {
            boolean isItemDeleted = mDeletedItemList.containsKey(notificationItem.getCommandUuid());
            LogUtil.info(TAG, "Item: " + notificationItem.getNotificationType() + " whose command id: "+notificationItem.getCommandUuid()+" is already deleted: "+isItemDeleted);
            // Skip items that have already been removed
            if (!isItemDeleted) {
                // The database write comes first, so if toContentValues throws a JSONException,
                // the map and UI stay unchanged.
                mDbAdapter.updateNotification(notificationItem.toContentValues());

                // Checked before the put below, because afterwards the key would always be
                // present. This flag also decides below whether a system notification is shown and
                // whether the icon is prefetched.
                boolean isItemExist = mItemList.containsKey(notificationItem.getCommandUuid());
                String notifyAction = isItemExist ? ACTION_NOTIFICATION_UPDATED : ACTION_NOTIFICATION_ADDED;

                mItemList.put(notificationItem.getCommandUuid(), notificationItem);

                notifyUi(notifyAction, notificationItem);

                // In the foreground, only message notifications are also forwarded on a separate
                // action for an in-app receiver. In the background, a system notification is shown
                // only on first arrival, and while locked only for messages; for example, a new
                // MFA item on a locked device shows nothing, but on an unlocked device it is
                // shown.
                boolean appIsOnForeground = AppUtils.isAppOnForeground();
                if (appIsOnForeground) {
                    if (notificationItem instanceof MessageNotification) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mAppContext);
                        Intent messageIntent = new Intent("com.telravio.directcontrol.pushnotification.messagenotification");
                        messageIntent.putExtra("NOTIFICATION", notificationItem);
                        localBroadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    boolean screenIsLocked = AppUtils.isDeviceLocked();
                    // Trigger notification only for new arrived message
                    if ((!screenIsLocked || (notificationItem instanceof MessageNotification)) && !isItemExist) {
                        mNotificationManager.showPendingNotification(notificationItem, null);
                    }
                }
                // Prefetch the MFA web app icon for newly arrived MFA notifications
                if(!isItemExist
                        && notificationItem instanceof MfaNotification) {
                    fetchMfaWebAppIcon((MfaNotification)notificationItem);
                }
            }
        }
    }

    private void fetchMfaWebAppIcon(MfaNotification mfaNotification)
    {
        String iconUrl = mfaNotification.getAppIconUrl();
        // Blank URLs, whether null, empty or whitespace, are skipped, so items without an icon
        // cause no request.
        if(StringUtils.isNotBlank(iconUrl))
        {
            WebImageManager.getInstance().prefetch(iconUrl);
        }
    }

    /**
     * Clears the ongoing marker whatever the outcome. On success the item is removed everywhere;
     * on failure it stays listed and the UI gets FAILED. A failed announcement is also re-posted
     * with "extra_retry" set to true, but only when the app is in the background and the screen is
     * unlocked.
     */
    public synchronized void handleNotificationResult(NotificationItem mfaNotification, boolean success){
        mOngoingItemCmdUid = null;
        if (success) {
            removeNotification(mfaNotification);
        } else {
            notifyUi(ACTION_NOTIFICATION_FAILED, mfaNotification);
            if(mfaNotification instanceof AnnouncementMessage)
            {
                boolean appIsOnForeground = AppUtils.isAppOnForeground();
                boolean screenIsLocked = AppUtils.isDeviceLocked();
                if (!screenIsLocked && !appIsOnForeground) {
                    Bundle data = new Bundle();
                    data.putBoolean("extra_retry", true);
                    mNotificationManager.showPendingNotification(mfaNotification, data);
                }
            }

        }
    }

    /**
     * Steps run in this order: delete the row, record the UUID as deleted, drop it from the live
     * map, tell the UI, then cancel the system notification. Recording the UUID stops a
     * re-delivered command from bringing the item back.
     */
    public synchronized void removeNotification(NotificationItem notificationItem) {
        String cmdUid = notificationItem.getCommandUuid();

        mDbAdapter.deleteNotification("cmd_uid =?", new String[]{cmdUid});
        mDeletedItemList.put(cmdUid, notificationItem);
        mItemList.remove(cmdUid);
        notifyUi(ACTION_NOTIFICATION_REMOVED, notificationItem);

        mNotificationManager.cancelPendingNotification(notificationItem);
    }

    /**
     * Changes the map and UI only when the adapter reports more than zero affected rows, so an
     * item whose row is gone is not re-added here. It returns false on zero rows or on a JSON
     * error.
     */
    public synchronized boolean updateNotification(NotificationItem notificationItem) {
        try {
            if (mDbAdapter.updateNotification(notificationItem.toContentValues()) > 0) {
                mItemList.put(notificationItem.getCommandUuid(), notificationItem);
                notifyUi(ACTION_NOTIFICATION_UPDATED, notificationItem);
                return true;
            }
        }  catch (JSONException e) {
            LogUtil.error(TAG, "Update Failed ", e);
        }
        return false;
    }

    /**
     * Applies the same row-count rule to each item, but after the loop sends a single UPDATED
     * broadcast with no item, even if no row changed. A null or empty list sends nothing.
     */
    public synchronized void updateNotifications(List<NotificationItem> notificationItems) {
        if(notificationItems != null && notificationItems.size() > 0) {
            for(NotificationItem notificationItem : notificationItems) {
                try {
                    if (mDbAdapter.updateNotification(notificationItem.toContentValues()) > 0) {
                        mItemList.put(notificationItem.getCommandUuid(), notificationItem);
                    }
                } catch (JSONException e) {
                    LogUtil.error(TAG, "Update Failed ", e);
                }
            }
            notifyUi(ACTION_NOTIFICATION_UPDATED, null);
        }
    }

    /**
     * Unlike removeNotification, this does not record UUIDs as deleted, so the same commands can
     * be added again later. Each system notification is cancelled before the map is cleared.
     */
    public synchronized void removeAll() {
        mDbAdapter.deleteNotification(null, null);
        Iterator<NotificationItem> iterator = mItemList.values().iterator();
        while (iterator.hasNext()) {
            NotificationItem notificationItem = iterator.next();
            mNotificationManager.cancelPendingNotification(notificationItem);
        }
        mItemList.clear();
        notifyUi(ACTION_NOTIFICATION_REMOVED, null);
    }

    public void notifyUi(String action, NotificationItem notificationItem) {
        Intent intent = new Intent(action);
        if(notificationItem != null) {
            intent.putExtra("NOTIFICATION", notificationItem);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a copy so callers can iterate without the lock while the live map keeps changing.
     */
    public synchronized List<NotificationItem> getItemList() {
        return new ArrayList<NotificationItem>(mItemList.values());
    }

    /**
     * Marks the announcement as ongoing before handing it to the service; the marker stays set
     * until handleNotificationResult is called.
     */
    public void performUnenrollAction(AnnouncementMessage announcementMessage) {
        if(announcementMessage != null) {
            mOngoingItemCmdUid = announcementMessage.getCommandUuid();
            EnrollmentAnnouncementService.handleEnrollmentAnnouncement(announcementMessage);
        }else{
            LogUtil.error(TAG, "Failed to parse the notification item");
        }
    }

    /**
     * Marks the item as ongoing first. When mfaPassed is true, the service call and loading dialog
     * wait for the observer's validation callback; when it is false, a negative result goes to the
     * service at once, with no local check and no dialog.
     */
    public void submitOtp(final Activity activity, final MfaNotification mfaNotification, final boolean mfaPassed){
        mOngoingItemCmdUid = mfaNotification.getCommandUuid();
        if(mfaPassed) {
            MfaNotificationUtil.handleMFAAuth(activity, new MfaNotificationUtil.MFAAuthResultObserver() {
                @Override
                public void mfaAuthValidated(){
                    LogUtil.info(TAG, "FP/Pin auth successful, proceed with MFA...");
                    //Display loading dialog since auth is successful
                    displayLoadingDialog(mfaNotification);
                    MfaNotificationService.handleMfaNotification(mfaNotification, true);
                }
            });
        }else {
            MfaNotificationService.handleMfaNotification(mfaNotification, false);
        }
    }

    private void displayLoadingDialog(NotificationItem item){
        notifyUi(ACTION_NOTIFICATION_LOADING_DIALOG, item);
    }
    /**
     * Reads the live map without the lock and returns null for an unknown UUID.
     */
    public NotificationItem getNotificationItem(String commandUuid){
        return mItemList.get(commandUuid);
    }

    /**
     * Also false for an empty or whitespace-only UUID, because of isNotBlank.
     */
    public boolean isNotificationOngoing(){
        return StringUtils.isNotBlank(mOngoingItemCmdUid);
    }

    public int getItemSize(){
        return mItemList.size();
    }

    /**
     * Counts over a snapshot, so a concurrent add or remove cannot disturb the loop.
     */
    public int getUnReadNotificationSize() {
        int iUnReadCount = 0;
        for (NotificationItem notificationItem : getItemList()) {
            if (!notificationItem.isRead()) {
                iUnReadCount++;
            }
        }
        return iUnReadCount;
    }

    public int getExpandedNotificationSize() {
        int iExpandCount = 0;
        for (NotificationItem notificationItem : getItemList()) {
            if (notificationItem.isExpanded()) {
                iExpandCount++;
            }
        }
        return iExpandCount;
    }

    /**
     * Empties the stored table and drops the singleton; the old instance's maps, including the
     * deleted UUIDs, go with it. Any code still holding the old instance keeps using that
     * instance's maps.
     */
    public static synchronized void reset() {
        if(mDbAdapter != null) {
            mDbAdapter.clear("pending_notification_table");
        }
        mController = null;
    }

    /**
     * Applies the same rule as the add path: while locked, only message notifications stay
     * visible, and every other pending system notification is cancelled. Nothing happens when the
     * device is unlocked.
     */
    public void handleNotificationIfLocked() {
        // Cancel pending notifications other than messages while the device is locked
        if(AppUtils.isDeviceLocked()) {
            List<NotificationItem> items = NotificationController.getInstance().getItemList();
            for (NotificationItem item : items) {
                if (!(item instanceof MessageNotification)) {
                    mNotificationManager.cancelPendingNotification(item);
                }
            }
        }
    }

    /**
     * Sends one Delete response per generic notification in the current list, all in a single
     * request. The result is only logged, and the local list and database are left unchanged.
     */
    public void handleGenericNotificationDeleteAll() {
        JSONObject data = new JSONObject();
        TelravioRestService service = RestServiceFactory.createRestService(mAppContext);
        try {
            // Example payload:
            // {"udid":"…","Notifications":[{"NotificationId":"n1","UserResponse":{"Action":"Delete"}}]}.
            // With no generic items, the request is still sent with an empty array.
            data.put("udid", deviceProfile.getDeviceUDID());
            JSONArray notificationArray = new JSONArray();
            for (NotificationItem notification : getItemList()) {
                if (notification instanceof GenericNotification) {
                    JSONObject userResponseObj = new JSONObject();
                    userResponseObj.put("NotificationId", ((GenericNotification) notification).getNotificationId());
                    JSONObject actionObj = new JSONObject();
                    actionObj.put("Action", "Delete");
                    userResponseObj.put("UserResponse", actionObj);
                    notificationArray.put(userResponseObj);
                }
            }
            data.put("Notifications", notificationArray);
            RestResult result = service.submitGenericMobileNotificationUserResponse(data);
            LogUtil.info(TAG, "Delete All Generic Notification" + (result != null && result.success));
        } catch (JSONException e) {
            LogUtil.error(TAG, "handleGenericNotificationDeleteAll", e);
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "handleGenericNotificationDeleteAll", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "handleGenericNotificationDeleteAll", e);
        }
    }

    /**
     * The request object builds its own payload. This returns true only when the result is
     * non-null and reports success; JSON, HTTP and IO errors are logged and give false.
     */
    public boolean submitWorkflowRequest(boolean deleteNotification, BaseWorkflowRequest notification){

        boolean status = false;
        try {
            JSONObject object = notification.getJSONObject(mAppContext, deleteNotification);
            TelravioRestService restService = RestServiceFactory.createRestService(mAppContext);
            RestResult result = restService.submitGenericMobileNotificationUserResponse(object);
            if (result != null && result.success) {
                status = true;
            } else {
                status = false;
            }
            LogUtil.info(TAG, "Posted action [" + notification.getButtonIdentifier() + "] for WorkflowRequest" + status);
        }
        catch (JSONException e) {
            LogUtil.error(TAG, "submitWorkflowRequest", e);
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "submitWorkflowRequest", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "submitWorkflowRequest", e);
        }

        return status;
    }

    /**
     * Builds a one-entry response. With deleteNotification true, the button identifier is ignored;
     * otherwise button "ok" gives {"Action":"Submit","Payload":{"ok":true}}. It returns true only
     * when a non-null result reports success.
     */
    public boolean handleGenericMobileNotificationUserResponse(boolean deleteNotification, String notificationId, String buttonIdentifier) {
        boolean status = false;
        JSONObject data = new JSONObject();
        TelravioRestService restService = RestServiceFactory.createRestService(mAppContext);
        try {
            data.put("udid", deviceProfile.getDeviceUDID());
            JSONArray notificationArray = new JSONArray();
            JSONObject userResponseObj = new JSONObject();
            userResponseObj.put("NotificationId", notificationId);
            JSONObject actionObj = new JSONObject();
            if(deleteNotification)
            {
                actionObj.put("Action", "Delete");
            }
            else
            {
                actionObj.put("Action", "Submit");
                JSONObject buttonObj = new JSONObject();
                buttonObj.put(buttonIdentifier, true);
                actionObj.put("Payload", buttonObj);
            }

            userResponseObj.put("UserResponse", actionObj);
            notificationArray.put(userResponseObj);
            data.put("Notifications", notificationArray);
            RestResult result = restService.submitGenericMobileNotificationUserResponse(data);
            if (result != null && result.success) {
                status = true;
            } else {
                status = false;
            }
            LogUtil.info(TAG, "Posted action for Generic" + status);
        } catch (JSONException e) {
            LogUtil.error(TAG, "handleGenericNotificationActionButton", e);
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "handleGenericNotificationActionButton", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "handleGenericNotificationActionButton", e);
        }
        return status;
    }

    /**
     * Accepts only RemoveClientNotification operations; any other recognised type is logged and
     * yields null, while the built removal item is returned to the caller.
     */
    public synchronized NotificationItem remotelyDeleteNotification(BaseOperation baseOperation) {
        NotificationItem notificationItem = null;
        try {
            Type type = getNotificationType(baseOperation.getOperation());
            if (type != null) {
                switch (type) {
                    case RemoveClientNotification:
                        notificationItem = new RemoveClientNotification(baseOperation);
                        break;
                    default:
                        LogUtil.error(TAG, "unknown notification type: " + type);
                        break;
                }
            }
            if(notificationItem != null){
                if(notificationItem instanceof RemoveClientNotification) {
                    handleRemotelyDeletingNotifications(notificationItem);
                }
            }

        } catch (ParseException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "parseFrom baseOperation " + e);
        }
        return notificationItem;
    }

    /**
     * The target is identified by getCommandId, and that id keys the deleted row, the deleted map
     * entry and the live-map removal. The deleted map stores the removal item itself under the
     * target's id.
     */
    private void handleRemotelyDeletingNotifications(NotificationItem notificationItem) {
        RemoveClientNotification  rNotificationItem = (RemoveClientNotification)notificationItem;
        String cmdUid = rNotificationItem.getCommandId();

        mDbAdapter.deleteNotification("cmd_uid =?", new String[]{cmdUid});
        mDeletedItemList.put(cmdUid, notificationItem);
        mItemList.remove(cmdUid);

        // Cancel the pending notification and ask the UI to reload the list
        mNotificationManager.cancelPendingNotification(cmdUid);
        // Sent as LOADED with no item, rather than REMOVED, so receivers rebuild from the full
        // list.
        Intent intent = new Intent(ACTION_NOTIFICATION_LOADED);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
