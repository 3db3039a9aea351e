/*
 * Keeps two in-memory maps keyed by device id, one of devices and one of their lapm accounts,
 * loaded from the database by initCache and written through to it on updates. A new device list
 * replaces both the device cache and the "device" table as a whole, while account changes are
 * saved one record at a time. The checkout password is set on the cached account objects, and
 * updateLapmAccount carries it across when a newer account replaces the cached one.
 */
package com.telravio.directcontrol.device;

import android.support.annotation.WorkerThread;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;
import com.telravio.directcontrol.db.DBAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * local cache of all connected devices and its checkout status
 *
 */
public class DeviceRepository implements IDeviceRepo {
    private static final String TAG = DeviceRepository.class.getSimpleName();
    private boolean isCacheInit = false;

    DeviceRepository() {
    }

    /**
     * Both maps are volatile because initCache and setDevicesInCache swap in whole new maps, and
     * readers pick up the new reference without locking. ConcurrentHashMap rejects null keys, so a
     * lookup with a null device id throws.
     */
    private volatile ConcurrentHashMap<String, Device> mDevicesCache = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, DeviceLapmAccount> mDeviceLapmAccountCache = new ConcurrentHashMap<>();

    /**
     * update the device checkout id and save the lapm account to the database
     */
    public void updateDeviceCheckoutId(String deviceID, String id){
        // Changes the cached account object in place and then persists it, so the cache and the
        // database agree; with no cached account nothing is saved.
        DeviceLapmAccount lapmAccount = mDeviceLapmAccountCache.get(deviceID);
        if (lapmAccount == null) {
            LogUtil.error(TAG, "cannot find lapm account in cache");
            return;
        }
        lapmAccount.setCheckoutId(id);
        saveToDatabase(lapmAccount);
    }

    /**
     * this will update the checkout password in the device in-memory cache
     */
    public void updateDevicePasswordCache(String deviceID, String password) {
        DeviceLapmAccount lapmAccount = mDeviceLapmAccountCache.get(deviceID);
        if (lapmAccount != null) {
            // Only the in-memory object changes here; nothing is written to the database.
            lapmAccount.setPassword(password);
        }
    }

    /**
     * this will clear the in-memory checkout password and the checkout id for the device
     */
    public void removeLocalCheckout(String deviceID) {
        DeviceLapmAccount lapmAccount = mDeviceLapmAccountCache.get(deviceID);
        if (lapmAccount != null) {
            lapmAccount.setPassword(null);
            // Reuses updateDeviceCheckoutId so the cleared checkout id is also saved to the
            // database.
            updateDeviceCheckoutId(deviceID, null);
        }
    }

    /**
     * get device checkout password if exists in local cache
     */
    public String getDeviceCheckoutPassword(String deviceID) {
        DeviceLapmAccount lapmAccount = mDeviceLapmAccountCache.get(deviceID);
        if (lapmAccount == null) {
            LogUtil.error(TAG, "cannot find lapm account in cache");
            return null;
        }

        return lapmAccount.getPassword();
    }

    public Device getDeviceFromCache(String deviceID) {
        return mDevicesCache.get(deviceID);
    }

    public DeviceLapmAccount getDeviceLapmAccountFromCache(String deviceID) {
        return mDeviceLapmAccountCache.get(deviceID);
    }

    public List<Device> getDevices() {
        // Returns a copy of the current values, so callers can iterate while the cache is being
        // replaced; the order is not defined.
        return new ArrayList<>(mDevicesCache.values());
    }

    @WorkerThread
    public synchronized void initCache() {
        // Marked for a worker thread because both maps are read from the database; the new maps
        // replace the old ones rather than merging with them.
        mDevicesCache = new ConcurrentHashMap<>(DBAdapter.getDBInstance().getDevices());
        mDeviceLapmAccountCache = new ConcurrentHashMap<>(DBAdapter.getDBInstance().getDeviceLapmAccount());
        isCacheInit = true;
    }

    public synchronized void updateDevices(List<Device> devices) {
        if (devices == null) {
            // A null list is treated as empty, which clears both the cache and the stored devices.
            devices = new ArrayList<>();
        }
        // The cache is rebuilt before the table is rewritten; both helpers also synchronize on
        // this object, which is re-entrant from here.
        setDevicesInCache(devices);
        setDevicesInDatabase(devices);
    }

    public synchronized void updateLapmAccount(String id, DeviceLapmAccount deviceLapmAccount) {
        // Example: if device "d1" is cached with password "p", a newly loaded account for "d1"
        // gets "p" copied in before it replaces the cached one, so a refresh does not drop the
        // password held in memory.
        if (mDeviceLapmAccountCache.containsKey(id)) {
            // keep the cached checkout password
            deviceLapmAccount.setPassword(mDeviceLapmAccountCache.get(id).getPassword());
        }

        // update cache in memory
        mDeviceLapmAccountCache.put(id, deviceLapmAccount);
        saveToDatabase(deviceLapmAccount);
    }

    private synchronized void setDevicesInDatabase(List<Device> devices) {
        DBAdapter adapter = DBAdapter.getDBInstance();
        // The whole table is cleared first, so devices missing from the new list are removed.
        adapter.clear("device");
        for (Device device : devices) {
            adapter.insertDevice(device);
        }
    }

    private synchronized void setDevicesInCache(List<Device> devices) {
        // Builds the replacement map separately and swaps it in at once, so readers never see a
        // half-filled map. With duplicate ids the later device wins; two entries for "a" leave
        // only the second in the cache.
        ConcurrentHashMap<String, Device> newCache = new ConcurrentHashMap<>();
        for (Device device : devices) {
            newCache.put(device.getDeviceId(), device);
        }
        mDevicesCache = newCache;
    }

    private synchronized void saveToDatabase(DeviceLapmAccount deviceLapmAccount) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        dbAdapter.insertDeviceLapmAccount(deviceLapmAccount);
    }
}
