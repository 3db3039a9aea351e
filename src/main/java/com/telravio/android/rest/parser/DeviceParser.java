/*
 * Turns a device listing response into a list of Device objects built from each
 * Result.Results[i].Row entry.
 */
package com.telravio.android.rest.parser;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParser implements RestResultParser<List<Device>> {

    private static final String TAG = DeviceParser.class.getSimpleName();

    @Override
    public List<Device> parse(JSONObject responseObj) throws JSONException, TelravioHttpException {
        // Absent success throws JSONException; false throws TelravioHttpException with the server
        // Message.
        boolean success = responseObj.getBoolean("success");
        if (!success) {
            String errorMsg = responseObj.getString("Message");
            throw new TelravioHttpException(errorMsg);
        }

        // An empty Results array gives an empty list, not null.
        List<Device> devices = new ArrayList<Device>();

        // Result and Results are required here, so a successful response without them throws
        // JSONException.
        JSONObject result = responseObj.getJSONObject("Result");
        JSONArray results = result.getJSONArray("Results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject row = null;
            // Unlike CpsResourceParser, a bad entry is logged and skipped: with three entries
            // where the second lacks Row, two devices are returned.
            try {
                row = results.getJSONObject(i).getJSONObject("Row");
                devices.add(Device.valueOf(row));
            } catch (JSONException e) {
                LogUtil.error(TAG, e);
            }

        }
        return devices;
    }


}
