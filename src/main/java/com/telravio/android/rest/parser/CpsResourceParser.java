/*
 * Flattens a successful response into a JSONArray of the Row objects taken from Result.Results,
 * and throws TelravioHttpException with the server Message when success is false.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.TelravioHttpException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpsResourceParser implements RestResultParser<JSONArray> {
    @Override
    public JSONArray parse(JSONObject response) throws JSONException, TelravioHttpException {
        // Result is read before success is checked, so a failed response without Result throws
        // JSONException rather than TelravioHttpException.
        JSONObject result = response.getJSONObject("Result");
        boolean success = response.getBoolean("success");
        JSONArray rows = new JSONArray();
        if (!success) {
            String errorMsg = response.getString("Message");
            throw new TelravioHttpException(errorMsg);
        }
        JSONArray results = result.getJSONArray("Results");
        // Every entry must contain a Row object; one bad entry throws JSONException and fails the
        // whole parse.
        for (int i = 0; i < results.length(); i++) {
            JSONObject entry = results.getJSONObject(i);
            JSONObject row = entry.getJSONObject("Row");
            rows.put(row);
        }
        return rows;
    }
}
