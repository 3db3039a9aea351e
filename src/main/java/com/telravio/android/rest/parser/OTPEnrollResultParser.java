package com.telravio.android.rest.parser;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.OTPEnrollResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies each Results row into a new object that holds only the known fields.
 */
public class OTPEnrollResultParser implements RestResultParser<OTPEnrollResult> {
	private final String TAG = "OTPEnrollResultParser";
    @Override
	public OTPEnrollResult parse(JSONObject obj) throws JSONException {
        // check base result
        OTPEnrollResult response = new OTPEnrollResult();
        DefaultResultParser.parseBaseResult(response, obj);
        
        // check Result
        if (response.success){
        	JSONObject result = obj.getJSONObject("Result");
        	JSONArray results = result.getJSONArray("Results");

        	JSONArray accounts = new JSONArray();
    		for (int i = 0; i < results.length(); i++){
    			JSONObject crowd = results.getJSONObject(i);
    			JSONObject row = crowd.getJSONObject("Row");
    			JSONObject crowdAccount = new JSONObject();
    			// Both secret keys are required: absence throws and aborts the whole parse, while
    			// blank values only skip the row.
    			String base32Secret = row.getString("Base32Secret");
    			String base64Secret = row.getString("Base64Secret");
    			if((StringUtils.isBlank(base32Secret)) || StringUtils.isBlank(base64Secret)){
					LogUtil.warning(TAG, "The secret is empty, return");
					continue;
				}
    			
    			crowdAccount.put("Base32Secret", base32Secret);
    			crowdAccount.put("Base64Secret", base64Secret);
    			
    			// Uuid, Period, Algorithm, Type and Digits are required too; any missing one fails
    			// the whole response.
    			String uuid = row.getString("Uuid");
    			crowdAccount.put("Uuid", uuid);
    			
    			int period = row.getInt("Period");
    			crowdAccount.put("Period", period);
    			
    			String hmacAlgorithm = row.getString("Algorithm");
    			crowdAccount.put("Algorithm", hmacAlgorithm);
    			
    			String type = row.getString("Type");
    			crowdAccount.put("Type", type);
    			
    			// IsCma is copied only when present, so readers must allow for it being absent.
    			if(row.has("IsCma")){
    				boolean isCma = row.getBoolean("IsCma");
    				crowdAccount.put("IsCma", isCma);
    			}
    			
    			int digits = row.getInt("Digits");
    			crowdAccount.put("Digits", digits);
    			
    			int version = row.optInt("Version"); // default value is 0
				crowdAccount.put("Version", version);
				
				// The optional text fields default to empty strings, so the copied account always
				// holds them.
				String accountName = row.optString("AccountName");
				crowdAccount.put("AccountName", accountName);
				
				String issuer = row.optString("Issuer");
				crowdAccount.put("Issuer", issuer);
				
				crowdAccount.put("AuthEndPointUrl", row.optString("AuthEndPointUrl"));
				crowdAccount.put("Usage", row.optString("Usage"));
				accounts.put(crowdAccount);
				
				
    		}
    		// Skipped rows shrink the array. If every row has a blank secret, the array is empty.
    		response.otpAccounts = accounts;
        } 
        return response;
	}
}
