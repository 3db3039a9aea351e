/*
 * Turns a provisioning response into ProvisioningData. After the base fields and success flag are
 * read, a successful response's "Result" string is parsed as nested JSON for the global APK path
 * and checksum.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.ProvisioningData;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisioningDataParser implements RestResultParser<ProvisioningData> {
	@Override
	public ProvisioningData parse(JSONObject obj) throws JSONException, TelravioHttpException {
		ProvisioningData result = new ProvisioningData();
		DefaultResultParser.parseBaseResult(result, obj);
		if (result.success) {
			// getString throws JSONException if "Result" is missing, failing the whole parse; an
			// empty string skips the nested parse and leaves both fields unset.
			final String originalResult = obj.getString("Result");
			if (StringUtils.isNotEmpty(originalResult)) {
				final JSONObject json = new JSONObject(originalResult);
				// optString gives "" for a missing key, so absent values come back empty rather
				// than null.
				result.globalApkPath = json.optString("ApkPath");
				result.globalApkChecksum = json.optString("ApkChecksum");
			}
		}
		return result;
	}
}
