package com.mideria.serial;

/**
 * Builds the device serial number reported for a workflow.
 */
public class SerialNumberHelper {

    /**
     * Combines the stored device serial number with the current job, so that each job is reported
     * with its own serial number. With no job the stored serial number is returned as it is.
     */
    public static String combine(String serialNumber, String job) {
        String serial = (serialNumber != null) ? serialNumber : "";

        if (job == null || job.isEmpty()) {
            return serial;
        }
        return serial + job;
    }
}
