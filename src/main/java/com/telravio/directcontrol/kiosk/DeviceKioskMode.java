/*
 * Holds one kiosk policy and converts it between a server plist payload, a database row read
 * through a Cursor, and ContentValues for writing that row back. Enum fields are stored by
 * ordinal, so the row constructor and toContentValues depend on the declaration order of KioskType
 * and PolicyState. equals and hashCode use only the enabled flag, the kiosk type and the package,
 * so two policies that differ only in state or update settings count as equal.
 */
package com.telravio.directcontrol.kiosk;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

public class DeviceKioskMode {

	private static final String TAG = DeviceKioskMode.class.getSimpleName();
	public boolean isKioskModeEnabled = false;
	public KioskType kioskType = KioskType.DEFAULT;	
	public String kioskPackage = "";
	public PolicyState policyState = PolicyState.NEW;
	public boolean isDisableAutoUpdate;
	public String appUpdateTime = DEFAULT_APP_UPDATE_TIME;
	public static final String DEFAULT_APP_UPDATE_TIME = "02:00:00";

	// This status is used to track for db
	public enum PolicyState {
		/**
		 * Stored by ordinal in the state column, so reordering or inserting constants changes how
		 * existing rows are read.
		 */
		PENDING,
		APPLIED,// success
		ERROR,
		NEW, // new policy fresh from server
		DELETE, // this one should be deleted
		UPDATE; // this one already exist in db, should be updated
	}

	/**
	 * Stored by ordinal in the kiosktype column and compared by ordinal in equals, so the
	 * declaration order is part of the stored format.
	 */
	public enum KioskType {
		DEFAULT, // Device is not in kiosk mode or there is no kiosk policy
		MDM, // The MDM app itself is the kiosk app
		CUSTOM; // Other custom app

	}

	/**
	 * The cursor must already be positioned on a row; a stored kiosktype or state outside the
	 * enum's ordinal range makes the array lookup throw ArrayIndexOutOfBoundsException.
	 */
	public DeviceKioskMode(Cursor c) {
		//kioskmode, kiosktype, package, disableUpdate, appUpdateTime, state
		int value = c.getInt(DBUtils.getDBColumnIndex(c, "kioskmode"));
		isKioskModeEnabled = (value == 0) ? false : true;
		value = c.getInt(DBUtils.getDBColumnIndex(c, "kiosktype"));
		KioskType[] values = KioskType.values();
		kioskType = values[value];
		kioskPackage = c.getString(DBUtils.getDBColumnIndex(c, "package"));
		value = c.getInt(DBUtils.getDBColumnIndex(c, "disableUpdate"));
		isDisableAutoUpdate = (value == 0) ? false : true;
		appUpdateTime = c.getString(DBUtils.getDBColumnIndex(c, "appUpdateTime"));		
		value = c.getInt(DBUtils.getDBColumnIndex(c, "state"));
		PolicyState[] pStat = PolicyState.values();
		policyState = pStat[value];		
	}

	/**
	 * Fields change only when kioskModeEnabled is present; otherwise the object keeps its
	 * defaults: disabled, DEFAULT type, empty package and NEW state.
	 */
	public DeviceKioskMode(NSDictionary payloadDict) {
		NSObject val = payloadDict.objectForKey("kioskModeEnabled");
		if (val != null) {
			isKioskModeEnabled = ((NSNumber) val).boolValue();
			policyState = PolicyState.NEW;

			if(isKioskModeEnabled) {

				val = payloadDict.objectForKey("kioskDisableAutoUpdate");
				isDisableAutoUpdate = (val != null) && ((NSNumber)val).boolValue();
				if(!isDisableAutoUpdate) {
					val = payloadDict.objectForKey("kioskAppUpdateTime");
					// The time is read only while auto update stays enabled, and falls back to
					// DEFAULT_APP_UPDATE_TIME when the key is absent.
					String time = (val != null) ? val.toString() : appUpdateTime;
					appUpdateTime = time;
				}
				
				val = payloadDict.objectForKey("kioskType");
				if (val != null) {
					String value = val.toString();
					kioskType = getKioskTypeEnum(value);
					if (kioskType == KioskType.MDM) {
						// For MDM the device is locked to this application, so its own package
						// name is used and any kioskPackageName is ignored.
						kioskPackage = TelravioApplication.getAppInstance().getPackageName();
					} else if (kioskType == KioskType.CUSTOM) {
						val = payloadDict.objectForKey("kioskPackageName");
						if (val != null) {
							kioskPackage = val.toString();
						}
					}
				}
			}
		}
	}

	/**
	 * Matches case-insensitively against the constant names; e.g. "custom" gives CUSTOM, while an
	 * unknown string such as "other" gives DEFAULT.
	 */
	private KioskType getKioskTypeEnum(String value) {
		KioskType type = KioskType.DEFAULT;
		if (value.equalsIgnoreCase(KioskType.CUSTOM.toString())) {
			type = KioskType.CUSTOM;
		} else if (value.equalsIgnoreCase(KioskType.MDM.toString())) {
			type = KioskType.MDM;
		}
		return type;

	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && (obj instanceof DeviceKioskMode)) {
			DeviceKioskMode mode = (DeviceKioskMode) obj;
			if(isKioskModeEnabled == mode.isKioskModeEnabled &&
					(kioskType.ordinal() == mode.kioskType.ordinal()) && (kioskPackage.equals(mode.kioskPackage)) )
				result = true;
		}
		return result;
	}
	
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("kioskmode", (isKioskModeEnabled) ? 1 : 0);
		cv.put("kiosktype", (kioskType.ordinal()));
		cv.put("package", kioskPackage);	
		cv.put("state", policyState.ordinal());
		cv.put("disableUpdate", isDisableAutoUpdate);	
		cv.put("appUpdateTime", appUpdateTime);	
		return cv;
	}

	@Override
	public int hashCode() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(isKioskModeEnabled).append(kioskType.toString()).append(kioskPackage);
		return buffer.toString().hashCode();		
	}
}
