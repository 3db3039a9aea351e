/*
 * Reads the customer name and basic user fields from a successful response into CustomerInfo.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.CustomerInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoParser implements RestResultParser<CustomerInfo> {

    @Override
    public CustomerInfo parse(JSONObject obj) throws JSONException {
        CustomerInfo result = new CustomerInfo();
        DefaultResultParser.parseBaseResult(result, obj);

        if(result.success) {
            result.customerName = obj.optString("CustomerName", "");
            JSONObject userObject = obj.optJSONObject("UserObject");
            // If UserObject is absent, the user id, display name and picture stay unset.
            if (userObject != null) {
                result.userId = userObject.optString("Uuid");
                result.displayName = userObject.optString("DisplayName");
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case gives an empty picture string.
                result.userPicture = userObject.isNull("PictureUri") ? "" : userObject.optString("PictureUri", "");
            }
        }
        return result;
    }
}
