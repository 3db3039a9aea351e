/*
 * Computes local fingerprints of the running app for comparison with an attestation payload, and
 * decides whether a failed attestation should trigger un-enrollment. The certificate path reads
 * the package's signing certificates from PackageManager and SHA-256 hashes each one; the APK path
 * streams the installed APK file through SHA-256. Both return standard base64 without line breaks,
 * matching the payload's text. unEnrollIfSafetyNetFailed reads two preferences written elsewhere
 * and queues un-enrollment on a background thread only when rooted devices are disallowed and the
 * stored CTS result is false.
 */
package com.telravio.directcontrol.safetynet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.UnenrollUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SafetyNetUtils {
    static final String TAG = "SafetyNetUtils";

    /**
     * Returns null if the signatures cannot be read; otherwise one entry per signature whose hash
     * succeeded, so the list can be shorter than the signature array.
     */
    public static List<String> calApkCertsSha256Base64Encoded(Context context) {
        List<String> list = null;
        Signature[] signatures = getApkSignature(context);
        if(signatures != null) {
            list = new ArrayList<String>();
            for(Signature sig : signatures) {
                byte[] result = getSHA256Hash(sig.toByteArray());
                if(result != null) {
                    // NO_WRAP keeps the 44-character text of a 32-byte hash on one line with no
                    // trailing newline, so it can compare equal to the payload strings.
                    list.add(android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP));
                }
            }
        }
        return list;
    }

    public static String calApkSha256Base64Encoded(Context context) {
        String apkSha256 = null;
        byte[] result = getApkSha256(context);
        if(result != null) {
            apkSha256 = android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP);
        }
        return apkSha256;
    }

    private static Signature[] getApkSignature(Context context) {
        Signature[] signatures = null;
        try{
            PackageManager pm = context.getPackageManager();
            // Looks up this app's own package; on NameNotFoundException the method returns null.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, "getApkCertificateDigestSha256", e);
        }

        return signatures;
    }

    private static byte[] getApkSha256(Context context) {
        byte[] hashValue = null;
        DigestInputStream dis = null;
        try {
            // getPackageCodePath points at the installed APK file, and the whole file is read, so
            // the time taken grows with the APK size.
            String apkPath = context.getPackageCodePath();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            dis = new DigestInputStream(new FileInputStream(apkPath), md);
            byte[] buffer = new byte[2048];
            // Reading the stream feeds the digest
            while(dis.read(buffer) != -1) {

            }
            hashValue =  md.digest();
        } catch (FileNotFoundException e) {
            LogUtil.error(TAG, "calculateApkDigestSha256", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "calculateApkDigestSha256", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "calculateApkDigestSha256", e);
        } finally {
            // Closing in finally releases the file even when reading fails part-way.
            IOUtils.closeSilently(dis);
        }
        return hashValue;
    }

    private static byte[] getSHA256Hash(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(data);
            result = sha.digest();
        } catch (NoSuchAlgorithmException e) {
            // A failure returns null, which calApkCertsSha256Base64Encoded treats as a signature
            // to skip.
            LogUtil.error(TAG, "");
        }
        return result;
    }

    public static void unEnrollIfSafetyNetFailed() {
        // Defaults to false, so rooted devices are disallowed unless this preference has been set
        // to true.
        boolean isAllowRootedDevice = TelravioPreferenceUtils.getBoolean("pref_allow_rooted_device", false);
        LogUtil.info(TAG, "allowed rooted device: " + isAllowRootedDevice);
        if(!isAllowRootedDevice) {
            // Defaults to true when no result has been stored yet.
            boolean isCTSProfileMatched =
                TelravioPreferenceUtils.getBoolean("pref_cts_profile_match", true);
            LogUtil.info(TAG, "isCTSProfileMatched " + isCTSProfileMatched);
            if(!isCTSProfileMatched) {
                Runnable task = new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        LogUtil.info(TAG, "Starting un-enroll as safetynet check failed and rooted device is not allowed");
                        UnenrollUtil.unenroll(true, 1);
                    }
                };
                // Hands the runnable to ThreadModule's queue, so this method returns before
                // un-enrollment starts.
                ThreadModule.getInstance().enqueueTask(task);
            }
        }
    }
}
