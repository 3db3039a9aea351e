/*
 * Reads a file-read response into ReadFileResult; on success the "Result" string is kept as-is in
 * fileData, otherwise only the base fields are set.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.ReadFileResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadFileResultParser implements RestResultParser<ReadFileResult> {
	@Override
	public ReadFileResult parse(JSONObject obj) throws JSONException {
		ReadFileResult result = new ReadFileResult();
		DefaultResultParser.parseBaseResult(result, obj);
		if (result.success) { 
			result.fileData = obj.getString("Result");
		}
		return result;
	}
}
