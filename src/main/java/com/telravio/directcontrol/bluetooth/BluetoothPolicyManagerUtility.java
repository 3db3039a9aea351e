/*
 * Keeps static tables that pair numeric Bluetooth policy codes with payload key names, and turns
 * comma-separated policy values into multi-line display text. A static initializer fills the
 * code-to-name table, builds the reverse name-to-code table from it, and registers that reverse
 * table in mRecognizedPolicyKeys under a payload identifier. The two summary methods split a
 * policy value on commas and look up a string resource for each entry: profile numbers go through
 * a map that is built lazily, and UUID strings go through a fixed chain of equality tests. The
 * static maps are handed out directly, so every caller shares the same instances.
 */
package com.telravio.directcontrol.bluetooth;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class BluetoothPolicyManagerUtility {
    private static final String TAG = "BluetoothPolicyManagerUtility";
    // map of policy keys v.s. app strings
    private static HashMap<Integer, String>                     mSupportedBluetoothPolicies = new HashMap<Integer, String>();
    /**
     * Reverse of mSupportedBluetoothPolicies, filled in the static block. It maps each payload key
     * name back to its numeric code, and there is no entry for 1002.
     */
    private static HashMap<String, Integer>                     mRecognizedKeys;
    /**
     * Created on the first getBluetoothProfileSummary call and reused after that. Its keys are
     * single-bit values from 1 to 512, mapped to string resource ids.
     */
    private static HashMap<Integer, Integer>                    mBluetoothProfile;
    /**
     * Maps a payload identifier to the key table for that payload. The value stored here is the
     * same instance as mRecognizedKeys, so a change made through either reference is seen through
     * both.
     */
    public static Map<String, Map<String, Integer>>           mRecognizedPolicyKeys = new HashMap<String, Map<String, Integer>>();
    // static init block
    static {
        mSupportedBluetoothPolicies.put(1000, "AllowOutgoingCalls");
        mSupportedBluetoothPolicies.put(1001, "DesktopConnectivityState");
        mSupportedBluetoothPolicies.put(1003, "DiscoverableState");
        mSupportedBluetoothPolicies.put(1004, "AllowBluetoothDataTransfer");
        mSupportedBluetoothPolicies.put(1005,"PairingState");
        mSupportedBluetoothPolicies.put(1006, "LimitedDiscoverableState");
        mSupportedBluetoothPolicies.put(1007, "BluetoothUUIDsToWhiteList");
        mSupportedBluetoothPolicies.put(1008, "BluetoothUUIDsToBlackList");
        mSupportedBluetoothPolicies.put(1009, "BluetoothDevicesToWhiteList");
        mSupportedBluetoothPolicies.put(1010, "BluetoothDevicesToBlackList");
        mSupportedBluetoothPolicies.put(1011, "BluetoothLogEnabled");
        mSupportedBluetoothPolicies.put(1012, "BluetoothProfileEnabled");
        mSupportedBluetoothPolicies.put(1013, "BluetoothProfileDisabled");
        // recognized keys
        mRecognizedKeys = new HashMap<String, Integer>();
        // HashMap iteration order is unspecified, but here it has no effect on the result because
        // every name in the table is distinct.
        Iterator<Integer> policyKeyIt = mSupportedBluetoothPolicies.keySet().iterator();
        while (policyKeyIt.hasNext()) {
            Integer key = policyKeyIt.next();
            String appString = mSupportedBluetoothPolicies.get(key);
            mRecognizedKeys.put(appString, key);
        }
        // recognized policy keys
        mRecognizedPolicyKeys.put("com.telravio.mobile.bluetooth.safe.payload", mRecognizedKeys);
    }
    // to prevent instantiation
    private BluetoothPolicyManagerUtility() {}
    /**
     * Returns the live static map rather than a copy, so a caller that modifies it changes it for
     * all users.
     */
    public static HashMap<Integer, String> getSupportedBluetoothPolicies() {
        return mSupportedBluetoothPolicies;
    }
    /**
     * Returns the live reverse map, which is also the table registered in mRecognizedPolicyKeys.
     */
    public static HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }
    /**
     * get policy summary from policy list.
     *
     * @param context
     *            the activity's context
     *
     * @param policy
     *            the SimplePolicyObject
     *
     * @return summary of Bluetooth policy
     */
    public static String getBluetoothProfileSummary(Context context, SimplePolicyObject policy) {
        LogUtil.debug(TAG, "getBluetoothPolicySummary--->begain new");
        String profileValue = null;
        // profile bit values mapped to their display strings
        if (mBluetoothProfile == null) {
            mBluetoothProfile = new HashMap<Integer, Integer>();
            mBluetoothProfile.put(1, R.string.policy_bluetooth_profile_hsp);
            mBluetoothProfile.put(2, R.string.policy_bluetooth_profile_hfp);
            mBluetoothProfile.put(4, R.string.policy_bluetooth_profile_pbap);
            mBluetoothProfile.put(8, R.string.policy_bluetooth_profile_a2dp);
            mBluetoothProfile.put(16, R.string.policy_bluetooth_profile_avrcp);
            mBluetoothProfile.put(32, R.string.policy_bluetooth_profile_dun);
            mBluetoothProfile.put(64, R.string.policy_bluetooth_profile_ftp);
            mBluetoothProfile.put(128, R.string.policy_bluetooth_profile_spp);
            mBluetoothProfile.put(256, R.string.policy_bluetooth_profile_sap);
            mBluetoothProfile.put(512, R.string.policy_bluetooth_profile_bpp);
        }
        // A null value gives a null summary rather than an empty string. An empty value gives an
        // empty array from split, so the result is "".
        if (policy.mPolicyValue != null) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            // StringUtils.split drops empty tokens, so "1,,8" yields ["1","8"]. It does not trim
            // tokens, so " 8" makes Integer.valueOf throw NumberFormatException.
            String[] profiles = StringUtils.split(policy.mPolicyValue, ",");
            for (String profile : profiles) {
                // A newline goes before an entry only when text already exists, so nothing leads
                // the first entry.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                // The lookup needs an exact key, so a combined bit value such as 3 finds no
                // resource and adds no text. For example, "1,8" gives the HSP string, a newline,
                // then the A2DP string.
                Integer resId = mBluetoothProfile.get(Integer.valueOf(profile));
                if (resId != null) {
                    sb.append(context.getString(resId));
                }
            }
            profileValue = sb.toString();
        }
        LogUtil.debug(TAG, "getBluetoothPolicySummary--->end");
        return profileValue;
    }
    /**
     * get policy summary from policy list.
     *
     * @param context
     *            the activity's context
     *
     * @param policy
     *            the SimplePolicyObject
     *
     * @return summary of Bluetooth policy
     */
    public static String getBluetoothFeatureSummary(Context context, SimplePolicyObject policy) {
        LogUtil.debug(TAG, "getBluetoothFeatureSummary-->Begin");
        String value = null;
        // Uses the same null rule as the profile summary: a null value returns null.
        if (policy.mPolicyValue != null) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            String[] values = StringUtils.split(policy.mPolicyValue, ",");
            if (values != null) {
                for (String uuid : values) {
                    if (sb.length() > 0) {
                        // Entries in this summary are separated by CRLF, whereas the profile
                        // summary uses a single newline.
                        sb.append("\r\n");
                    }
                    // 0 means that no UUID matched. Android resource ids are nonzero, so the check
                    // below tells a match from a miss.
                    int rId = 0;
                    // String.equals is case-sensitive, so an input UUID matches only when its
                    // letter case is the same as the literal it is compared with.
                    if (uuid.equals("0000110D-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_a2dp_receiver_and_source;
                    } else if (uuid.equals("0000110B-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_a2dp_receiver;
                    } else if (uuid.equals("0000110A-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_a2dp_source;
                    } else if (uuid.equals("0000110E-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_avrcp_sending_command;
                    } else if (uuid.equals("0000110C-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_avrcp_receiving_command;
                    } else if (uuid.equals("0000000f-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_bnep;
                    } else if (uuid.equals("00001122-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_bpp;
                    } else if (uuid.equals("00001103-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_dun;
                    } else if (uuid.equals("00001106-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_ftp;
                    } else if (uuid.equals("0000111F-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_hfp_gateway_alone;
                    } else if (uuid.equals("0000111E-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_hfp_gateway_controller;
                    } else if (uuid.equals("00001124-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_hid;
                    } else if (uuid.equals("00001112-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_hsp_gateway_alone;
                    } else if (uuid.equals("00001108-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_hsp_gateway_controller;
                    } else if (uuid.equals("00001116-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_nap;
                    } else if (uuid.equals("00001105-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_opp;
                    } else if (uuid.equals("00001115-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_panu;
                    } else if (uuid.equals("0000112f-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_pbap_srouce;
                    } else if (uuid.equals("00001130-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_pbap_srouce_receiver;
                    } else if (uuid.equals("0000112D-0000-1000-8000-00805F9B34FB")) {
                        rId = R.string.bluetooth_feature_sap;
                    } else if (uuid.equals("00001101-0000-1000-8000-00805f9b34fb")) {
                        rId = R.string.bluetooth_feature_spp;
                    }
                    LogUtil.debug(TAG, "resId=" + rId);
                    // An unmatched UUID adds no text to the summary.
                    if (rId != 0) {
                        sb.append(context.getString(rId));
                    }
                }
            }
            value = sb.toString();
        }
        LogUtil.debug(TAG, "getBluetoothFeatureSummary-->end");
        return value;
    }
}
