package com.telravio.directcontrol.knox.vpn;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for Knox VPN managers that report on a VPN profile payload and its root certificate
 * payloads, using the profile name as the link between them.
 */
public abstract class AbstractKnoxVpnManager<T> extends BaseKnoxPolicyController<T> {


	/**
	 * Finds the UserDefinedName of the VPN profile payload among the given contents.
	 * @param contents the payloads to search
	 * @return the profile name, or null if no VPN profile payload is present
	 */
	private String getProfileName(NSObject[] contents) {
		// The first payload whose id matches the profile id, ignoring case, wins. The result is
		// null if there is no match or the match has no UserDefinedName.
		String profileName = null;
		for (NSObject objectContent: contents) {
			if (objectContent instanceof NSDictionary) {
				NSDictionary content = (NSDictionary) objectContent;
				String contentID = PListUtils.getString(content, "id");
				if (StringUtils.equalsIgnoreCase(contentID, getVPNProfilePayLodID())) {
					profileName = PListUtils.getString(content, "UserDefinedName");
					break;
				}
			}
		}
		return profileName;
	}

	@Override
	protected JSONObject getPayloadsReport(NSObject[] contents) throws JSONException {
		JSONObject payLoad = new JSONObject();
		// The name is resolved before the loop, so certificate payloads are checked against it
		// wherever they sit in the array.
		String profileName = getProfileName(contents);
		for (NSObject content : contents) {
			JSONObject payLoadReport;
			String contentID = getId(content);

			if (StringUtils.isBlank(contentID)) {
				payLoadReport = getNotValidPayloadReport();
			} else {
				payLoadReport = getSubPayLoadReport(contentID, (NSDictionary) content, profileName);
			}
			markPayloadStatusByKeys(payLoadReport);
			payLoad.put(contentID, payLoadReport);
		}
		return payLoad;
	}

	/**
	 * check ProfileName and Root Cert with the DB and file instances respectively
     */
	public JSONObject getSubPayLoadReport(String id, @NonNull NSDictionary content, String profileName) throws JSONException {
		JSONObject payLoad;
		JSONObject result = null;
		// With no profile name, both the profile payload and the certificate payloads fall through
		// to the not-recognized report.
		if (StringUtils.isNoneBlank(profileName)) {
			if (StringUtils.equalsIgnoreCase(id, getVPNProfilePayLodID())) {
				result = getVpnProfilePayLoad("UserDefinedName", profileName);
			} else if (getRootCertPayLoadID().contains(id)) {
				result = getRootCerReport(profileName, content);
			}
		}
		if (result != null) {
			payLoad = initializePayloadReport(id);
			merge(payLoad.getJSONObject("Result"), result);
		} else {
			payLoad = getNotRecognizedPayloadReport();
		}
		// Identifier is set on both branches, including the not-recognized one.
		payLoad.put("Identifier", id);
		return payLoad;
	}

	private JSONObject getRootCerReport(String profileName, NSDictionary content) throws JSONException {
		String fileName;
		JSONObject ret =  getVpnProfilePayLoad("content", profileName);
		// The certificate content and file are checked only when the profile report has a
		// "Success" key. If content is present and the file exists, the profile report is returned
		// unchanged.
		if (ret.has("Success")) {
			String certContent = PListUtils.getString(content, "content");
			if (StringUtils.isBlank(certContent)) {
				ret = getFailedJson("NotValid", "content", "Invalid format can't find the cert name");
			} else {
				fileName = getRootCertFileName(profileName);
				if (!FileUltility.isFileExisting(fileName)) {
					ret = getFailedJson("NotValid", "content", "Invalid, can't find the cert in Client");
				}
			}
		}
		return ret;
	}

	/**
	 * Builds the report for the VPN profile payload under the given key
	 * @return A view of ProfilePayLoad report in json
	 * @throws JSONException
     */
	protected abstract JSONObject getVpnProfilePayLoad(String key, String profileName) throws JSONException;
	protected abstract String getVPNProfilePayLodID();
	protected abstract Set<String> getRootCertPayLoadID();
	protected abstract String getRootCertFileName(String profileName);
}
