/*
 * Stores three license and entitlement flags as booleans in the app's preferences through static
 * setters and getters. Each getter defaults to true when its flag was never written, so the device
 * counts as entitled or licensed until a setter records false.
 */
package com.telravio.directcontrol.entitlement;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

public final class Entitlement {
	
	private static final String PRE_HAS_AFW_ENTITLEMENT = "pref_afw_has_afw_entitlement";

	public static void setAfwEntitlement(boolean hasEntitlement) {
		TelravioPreferenceUtils.putBoolean(PRE_HAS_AFW_ENTITLEMENT, hasEntitlement);
	}
	
	public static boolean isAfwEntitled() {
		return TelravioPreferenceUtils.getBoolean(PRE_HAS_AFW_ENTITLEMENT, true);
	}
	
	public static void setSafeLicensed(boolean isLicensed) {
		TelravioPreferenceUtils.putBoolean("IS_SAFE_LICENSED", isLicensed);
	}
	
	public static boolean isSafeLicensed() {
		return TelravioPreferenceUtils.getBoolean("IS_SAFE_LICENSED", true);
	}
	
	public static void setKnoxLicensed(boolean isLicensed) {
		TelravioPreferenceUtils.putBoolean("IS_KNOX_LICENSED", isLicensed);
	}
	
	public static boolean isKnoxLicensed() {
		return TelravioPreferenceUtils.getBoolean("IS_KNOX_LICENSED", true);
	}
}
