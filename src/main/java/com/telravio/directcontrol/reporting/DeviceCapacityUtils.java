package com.telravio.directcontrol.reporting;

import android.os.Environment;
import android.os.StatFs;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for getting device quota.
 * It will return the sum value for all mounted internal/external storage.
 * 
 */
public final class DeviceCapacityUtils {
    private static final String TAG = "DeviceCapacityUtils";
    
    /**
     * Prevent this class from instantiation.
     */
    private DeviceCapacityUtils() {}
    
    /**
     * Get total device capacity. Note that the unit is Byte. 
     * @return total device capacity, in Byte
     */
    public static long getTotalDeviceCapacity() {
        long totalDeviceCapacity = 0L;
        List<String> mountPoints = getMountPoints();
        // A mount point whose StatFs call throws is skipped, so the total can undercount. An empty
        // list gives 0.
        for (String mountPoint : mountPoints) {
            try {
                StatFs stat = new StatFs(mountPoint);
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                // Example: a block size of 4096 bytes with 1,000,000 blocks gives 4,096,000,000
                // bytes. The product is computed in long.
                long sdcardSize = blockSize * totalBlocks;
                totalDeviceCapacity += sdcardSize;
            } catch (Exception e) {
                LogUtil.warning(TAG, "Some error happen in statfs[" + mountPoint + "], skip the calculation");
                LogUtil.warning(TAG, e);
            }
        }
        return totalDeviceCapacity;
    }
    
    /**
     * Get available device capacity. Note that the unit is Byte. 
     * @return available device capacity, in Byte
     */
    public static long getAvailableDeviceCapacity() {
        long totalDeviceSize = 0L;
        List<String> mountPoints = getMountPoints();
        for (String mountPoint : mountPoints) {
            try {
                StatFs stat = new StatFs(mountPoint);
                long blockSize = stat.getBlockSize();
                // getAvailableBlocks excludes the reserved blocks that getFreeBlocks counts.
                long availableBlocks = stat.getAvailableBlocks();
                // Example: a block size of 4096 bytes with 250,000 available blocks gives
                // 1,024,000,000 bytes.
                long size = blockSize * availableBlocks;
                totalDeviceSize += size;
            } catch (Exception e) {
                LogUtil.warning(TAG, "Some error happen in statfs[" + mountPoint + "], skip the calculation");
                LogUtil.warning(TAG, e);
            }    
        }
        return totalDeviceSize;
    }
    
    /**
     * Get device mount points. 
     * @return device mount points
     */
    public static List<String> getMountPoints() {
        List<String> mountPoints = new ArrayList<String>();
        // add the default external storage path, which includes emulated storage of some phones.
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (externalStoragePath != null) {
            mountPoints.add(externalStoragePath);
        }
        BufferedReader bReader = null;
        try {
            bReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line = null;
            while ((line = bReader.readLine()) != null) {
                // Columns are split on runs of spaces. Index 1 is the mount point and index 2 is
                // the filesystem type; shorter lines are ignored.
                String[] columns = line.split(" +");
                if (columns.length >= 3) {
                    String mountPoint = columns[1];
                    String mountPointFsType = columns[2];
                    // Only vfat, tntfs and exfat mounts count as storage, minus the listed system
                    // and secure prefixes. For example, a vfat mount under /firmware is skipped.
                    if ((mountPointFsType.equals("vfat") || mountPointFsType.equals("tntfs") || mountPointFsType.equals("exfat"))
                            && !(mountPoint.startsWith("/mnt/asec") || mountPoint.startsWith("/firmware") || 
                              mountPoint.startsWith("/mnt/secure") || mountPoint.startsWith("/data/mac") || 
                              mountPoint.startsWith("/mnt/extsecure") || 
                              mountPoint.startsWith("/mnt/extasec"))) {
                        mountPoints.add(mountPoint);
                    }
                    else if (mountPoint.equals(externalStoragePath)) {
                        mountPoints.remove(externalStoragePath);
                    }
                }
            }
        } catch (Exception e) {
            // If /proc/mounts cannot be read, the list keeps whatever was collected so far, at
            // least the default external path.
            LogUtil.warning(TAG, "Failed to get mount points, " + e.toString());
        } finally {
            IOUtils.closeSilently(bReader);
        }
        
        // make sure not add same point twice.
        List<String> finalPoints = new ArrayList<String>();
        for (String point : mountPoints) {
            if (!finalPoints.contains(point)) {
                finalPoints.add(point);
            }
        }
        
        boolean externalStorageRemoveable = Environment.isExternalStorageRemovable();
        boolean externalStorageEmulated = Environment.isExternalStorageEmulated();
        // emulated, non-removable external storage already covers the internal storage;
        // otherwise the /data dir is counted as the internal storage.
        if (!(externalStorageEmulated && !externalStorageRemoveable)) { 
            finalPoints.add(Environment.getDataDirectory().getAbsolutePath());
        }
        else {
            if (!finalPoints.contains(externalStoragePath))
                finalPoints.add(externalStoragePath);
        }

        return finalPoints;
    }
}
