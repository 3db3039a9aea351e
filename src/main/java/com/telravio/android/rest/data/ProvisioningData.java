package com.telravio.android.rest.data;

public class ProvisioningData extends RestResult {

    // Global config APK download url
    public String globalApkPath;
    /**
     * The checksum for the APK at globalApkPath.
     */
    public String globalApkChecksum;
}
