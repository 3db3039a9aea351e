/*
 * Reads the license keys and checksums from the Result object of a successful response into
 * LicenseKey.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.LicenseKey;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseKeyParser implements RestResultParser<LicenseKey> {

    @Override
    public LicenseKey parse(JSONObject obj) throws JSONException {
        LicenseKey result = new LicenseKey();
        DefaultResultParser.parseBaseResult(result, obj);
        if(result.success) {
            JSONObject resultObj = obj.getJSONObject("Result");

            // The presence of KLMSLicenseKey means all four key and checksum strings must be
            // present; if any one is missing, getString throws JSONException.
            if(resultObj.has("KLMSLicenseKey")) {
                result.klmsLicenseKeyChecksum = resultObj.getString("KLMSLicenseChecksum");
                result.klmsLicenseKey = resultObj.getString("KLMSLicenseKey");
                result.elmLicenseKeyChecksum = resultObj.getString("ELMLicenseChecksum");
                result.elmLicenseKey = resultObj.getString("ELMLicenseKey");
            }

            // The old key and its checksum form a separate pair, read only when OldLicenseKey is
            // present.
            if(resultObj.has("OldLicenseKey")) {
                result.oldLicenseKeyChecksum = resultObj.getString("OldLicenseKeyChecksum");
                result.oldLicenseKey = resultObj.getString("OldLicenseKey");
            }
        }
        return result;
    }
}
