/*
 * Builds a list of OTP accounts from Result.Results of a successful response. Each Row is copied
 * field by field into a new JSON object, and the objects are collected in otpAccounts.
 */
package com.telravio.android.rest.parser;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.OTPEnrollResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    		// Missing required fields throw JSONException and stop the whole parse. These are
    		// Uuid, Period, Algorithm, Type and Digits, and both secrets, read below.
    		for (int i = 0; i < results.length(); i++){
    			JSONObject entry = results.getJSONObject(i);
    			JSONObject row = entry.getJSONObject("Row");
    			JSONObject otpAccount = new JSONObject();
    			// getString throws when a secret key is missing, so the blank check below only
    			// skips rows whose secrets exist but are empty or whitespace.
    			String base32Secret = row.getString("Base32Secret");
    			String base64Secret = row.getString("Base64Secret");
    			if((StringUtils.isBlank(base32Secret)) || StringUtils.isBlank(base64Secret)){
					LogUtil.warning(TAG, "The secret is empty, return");
					continue;
				}
    			
    			otpAccount.put("Base32Secret", base32Secret);
    			otpAccount.put("Base64Secret", base64Secret);
    			
    			String uuid = row.getString("Uuid");
    			otpAccount.put("Uuid", uuid);
    			
    			int period = row.getInt("Period");
    			otpAccount.put("Period", period);
    			
    			String hmacAlgorithm = row.getString("Algorithm");
    			otpAccount.put("Algorithm", hmacAlgorithm);
    			
    			String type = row.getString("Type");
    			otpAccount.put("Type", type);
    			
    			// IsCma is copied only when present, so accounts without it have no IsCma key at
    			// all.
    			if(row.has("IsCma")){
    				boolean isCma = row.getBoolean("IsCma");
    				otpAccount.put("IsCma", isCma);
    			}
    			
    			int digits = row.getInt("Digits");
    			otpAccount.put("Digits", digits);
    			
    			int version = row.optInt("Version"); // default value is 0
				otpAccount.put("Version", version);
				
				// AccountName, Issuer, AuthEndPointUrl and Usage are optional and become empty
				// strings when missing.
				String accountName = row.optString("AccountName");
				otpAccount.put("AccountName", accountName);
				
				String issuer = row.optString("Issuer");
				otpAccount.put("Issuer", issuer);
				
				otpAccount.put("AuthEndPointUrl", row.optString("AuthEndPointUrl"));
				otpAccount.put("Usage", row.optString("Usage"));
				accounts.put(otpAccount);
				
				
    		}
    		// On success this is never null; if every row is skipped, it is an empty array.
    		response.otpAccounts = accounts;
        } 
        return response;
	}
}
