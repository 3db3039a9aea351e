package com.telravio.directcontrol.nfc;

import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.SecurityUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered tags live in one preference, "pref_registered_tags", as a JSON object that maps tag
 * name to tag id string.
 */
public class NfcUtils {
	private static final String TAG = "NfcUtils";
	
	private NfcUtils() {}
	
	/**
	 * retrieve currently registered NFC tags.
	 * @return
	 */
	public static JSONObject getNFCRegisteredTags() {
		// Returns null both when nothing is stored and when the stored string fails to parse.
		final String nfctagsString = TelravioPreferenceUtils.getString("pref_registered_tags", null);
		JSONObject nfctags = null;
		
		if (StringUtils.isNotEmpty(nfctagsString)) {
			try {
				nfctags = new JSONObject(nfctagsString);
			} catch (final JSONException e) {
				LogUtil.error(TAG, "Error parsing stored nfc tags:" + nfctagsString);
			}
		}
		return nfctags;
	}
	
	/**
	 * returns true if nfc is enabled on the device, false otherwise
	 * @return
	 */
	public static boolean isNFCEnabled() {
		boolean nfcEnabled = false;
		// The adapter is null on devices without NFC, and the method then reports false.
		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(TelravioApplication.getAppInstance());
		if (nfcAdapter != null) {
			nfcEnabled = nfcAdapter.isEnabled();
			LogUtil.debug(TAG, "NFC is enabled");

		}
		return nfcEnabled;
	}
	
	/**
	 * returns true if Android beam on the device is enabled, false otherwise
	 * @return
	 */
	public static boolean isNFCPushEnabled() {
		boolean nfcPushEnabled = false;
		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(TelravioApplication.getAppInstance());
		
		// android beam requires API level 16 or higher
		if (nfcAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			nfcPushEnabled = nfcAdapter.isNdefPushEnabled();
			LogUtil.debug(TAG, "NFC push/Android beam is enabled");
		}
		return nfcPushEnabled;
	}
	
	/**
	 * determines if the tag uid is already in included if the registered tags
	 * @param uid
	 * @return
	 */
	public static boolean isNfcTagPresent(final String uid) {
		return isNfcTagPresent(uid, false);
	}
	
	/**
	 * determines if the tag uid is already in included if the registered tags
	 * @param uid
	 * @return
	 */
	public static boolean isNfcTagPresent(final String uid, final boolean showToast) {
		// Scans the values and stops at the first match. The toast includes the key so the user
		// sees which name already holds this id. A JSONException ends the scan and returns false.
		boolean tagPresent = false;
		final JSONObject tags = getNFCRegisteredTags();

		if (tags != null && tags.length() > 0) {
			try {
				for (final Iterator<?> iterator = tags.keys(); iterator.hasNext();) {
					final String key = (String) iterator.next();
					final String tempTag = tags.getString(key);

					if (StringUtils.equals(tempTag, uid)) {
						tagPresent = true;
						if (showToast) {
							final Resources resources = TelravioApplication.getAppInstance().getResources();
							Toast.makeText(TelravioApplication.getAppInstance(), resources.getString(R.string.nfc_duplicate_registration) + key, Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			} catch (final JSONException e) {
				LogUtil.error(TAG, "Error parsing stored nfc tags");
			}
		}
		return tagPresent;
	}
	
	/**
	 * Gets the unique nfc id hash for a specific device from a byte array.
	 * @param uid
	 * @return
	 */
	public static String getNfcUidHashFromBytes(final byte[] uid) {
		String uidHash = null;
		
		// Null or empty input returns null instead of a hash, so callers must handle null.
		if (uid == null || uid.length == 0) {
			LogUtil.warning(TAG, "getNfcUidHashFromBytes input byte array is empty");
		} else {
			uidHash = SecurityUtils.sha1(uid);
		}
		
		return uidHash;
	}
	
	/**
	 * stores the unique nfc tag id to the local store.
	 * @param tagname
	 * @param tag
	 */
	public static void storeNfcTag(final String tagname, final String tag) {
		// Rewrites the whole stored object on each call.
		final String nfctagsString = TelravioPreferenceUtils.getString("pref_registered_tags", null);
		JSONObject nfctags;
		try {
			if (StringUtils.isNotEmpty(nfctagsString)) {
				nfctags = new JSONObject(nfctagsString);
			} else {
				nfctags = new JSONObject();
			}
			// put replaces any entry with the same name. The same id under a different name is not
			// checked here.
			nfctags.put(tagname, tag);
			TelravioPreferenceUtils.putString("pref_registered_tags", nfctags.toString());
		} catch (final JSONException e) {
			// If the stored string does not parse, the new tag is not saved and the stored value
			// is left unchanged.
			LogUtil.error(TAG, "Error parsing stored nfc tags:" + nfctagsString);
		}
	}
	
	/**
	 * Removes the tag from the list of registered nfc devices
	 * @param tagname
	 */
	public static void removeNfcTag(final String tagname) {
		final String nfctagsString = TelravioPreferenceUtils.getString("pref_registered_tags", null);
		JSONObject nfctags;
		try {
			if (StringUtils.isNotEmpty(nfctagsString)) {
				nfctags = new JSONObject(nfctagsString);
				// Removing a name that is absent leaves the object unchanged, but it is still
				// written back.
				nfctags.remove(tagname);
				TelravioPreferenceUtils.putString("pref_registered_tags", nfctags.toString());
			}
		} catch (final JSONException e) {
			LogUtil.error(TAG, "Error parsing stored nfc tags:" + nfctagsString);
		}
	}
	
	/**
	 * checks if nfc tags are already registered.
	 * @return
	 */
	public static boolean isNfcTagsRegistered() {
		// An empty object, a missing preference or an unparsable string all count as not
		// registered.
		boolean registered = false;
		final String nfctagsString = TelravioPreferenceUtils.getString("pref_registered_tags", null);
		JSONObject nfctags;
		try {
			if (StringUtils.isNotEmpty(nfctagsString)) {
				nfctags = new JSONObject(nfctagsString);
				
				// if there are more than 0 registered tags then the device is registered.
				if (nfctags.length() > 0) {
					registered = true;
				}
			}
		} catch (final JSONException e) {
			LogUtil.error(TAG, "Error parsing stored nfc tags:" + nfctagsString);
		}
		return registered;
	}
	
	/**
	 * verifies if the given tag name already exists.
	 * @param tagname
	 * @return
	 */
	public static boolean checkIfTagNameExists(final String tagname) {
		boolean exists = false;
		final String nfctagsString = TelravioPreferenceUtils.getString("pref_registered_tags", null);
		JSONObject nfctags;
		try {
			// An unparsable store reports the name as not existing.
			if (StringUtils.isNotEmpty(nfctagsString)) {
				nfctags = new JSONObject(nfctagsString);
				
				// if the tagname exists then we should return true
				if (nfctags.has(tagname)) {
					exists = true;
				}
			}
		} catch (final JSONException e) {
			LogUtil.error(TAG, "Error parsing stored nfc tags:" + nfctagsString);
		}
		return exists;
	}
}
