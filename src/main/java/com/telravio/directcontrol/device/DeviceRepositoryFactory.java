package com.telravio.directcontrol.device;

/**
 * Hands out the one device repository, so every screen shares the same device cache.
 */
public final class DeviceRepositoryFactory {

    private static IDeviceRepo sInstance;

    private DeviceRepositoryFactory() {
    }

    public static synchronized IDeviceRepo getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceRepository();
        }
        return sInstance;
    }
}
