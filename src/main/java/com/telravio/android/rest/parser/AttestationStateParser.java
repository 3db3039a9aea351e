/*
 * Copies the Result string into an AttestationState, but only when the base status reports
 * success.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.AttestationState;

import org.json.JSONException;
import org.json.JSONObject;

public class AttestationStateParser implements RestResultParser<AttestationState> {
    @Override
    public AttestationState parse(JSONObject obj) throws JSONException {
        AttestationState result = new AttestationState();
        DefaultResultParser.parseBaseResult(result, obj);
        if(result.success)
            result.result = obj.getString("Result");
        return result;
    }
}
