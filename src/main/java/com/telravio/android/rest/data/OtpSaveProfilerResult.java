/*
 * Adds a JSON result object to the challenge id inherited from ChallengeResult.
 */
package com.telravio.android.rest.data;

import org.json.JSONObject;

public class OtpSaveProfilerResult extends ChallengeResult {
    public JSONObject result;
}
