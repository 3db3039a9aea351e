/*
 * Copies the Result string of a successful response into a CloudNonce.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.CloudNonce;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudNonceParser implements RestResultParser<CloudNonce> {

    @Override
    public CloudNonce parse(JSONObject obj) throws JSONException {
        CloudNonce result = new CloudNonce();
        DefaultResultParser.parseBaseResult(result, obj);
        if (result.success){
            result.nonce = obj.getString("Result");
        }

        return result;
    }
}
