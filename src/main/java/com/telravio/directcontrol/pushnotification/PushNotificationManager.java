package com.telravio.directcontrol.pushnotification;

/**
 * Common interface for registering/unregistering and handling messages from different push notification.
 *
 */
public interface PushNotificationManager {
    /**
     * main entry for device to register push notification
     * @return True if device need to register and try to register with our async process, False if the device has been registered.
     */
    boolean register();

    /**
     * delete old push notification token of device, and initiate process for register a new token.
     */
    boolean forceReregister();

    /**
     * unregister device from push notification service
     * @return push notification engine execute unregister process successfully, this doesn't mean push notification engine
     * already unregister success
     */
    boolean unRegister();

    /**
     * Indicate if device is registered in push notification server
     * @return true if device has been register, otherwise return false
     */
    boolean isRegistered();

    /**
     * Save push token in encrypt data to device.
     * @return true if need to save token to push engine. otherwise return false
     */
    boolean persistToken(String token);

    /**
     * Get push token that saved in device.
     * @return push token of this device
     */
    String getToken();

    /**
     * @param enable enable component such as receiver/service for gcm/fcm message.
     */
    void setComponentEnable(boolean enable);

    /**
     * Perform the component initialization that required per each service start
     */
    void initComponent();

    /**
     * remove the token info from device
     */
    void removeToken();
}
