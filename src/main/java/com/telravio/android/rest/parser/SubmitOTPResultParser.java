/*
 * Parses an OTP submission response. Only a failed response with a non-null "Result" object gets
 * its error code copied into submitErrorCode. A successful one carries just the base fields.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.SubmitOTPResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitOTPResultParser implements RestResultParser<SubmitOTPResult>{
	/* (non-Javadoc)
	 * @see com.telravio.android.rest.parser.RestResultParser#parse(org.json.JSONObject)
	 */
	@Override
	public SubmitOTPResult parse(JSONObject obj) throws JSONException {
		SubmitOTPResult result = new SubmitOTPResult();
		DefaultResultParser.parseBaseResult(result, obj);
		// isNull is true for both a missing key and JSON null, so either case skips the lookup,
		// and getJSONObject cannot fail for lack of the key.
		if(result.success != true && !obj.isNull("Result")){
			JSONObject resObj = obj.getJSONObject("Result");
			if(resObj != null){
				// -1 marks a failure whose "Result" has no ErrorCode.
				result.submitErrorCode = resObj.optInt("ErrorCode", -1);
			}
		}
		return result;
	}
}
