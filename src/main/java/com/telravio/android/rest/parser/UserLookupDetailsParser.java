/*
 * Parses a user lookup response into UserLookupDetails. On success the "Result" string is parsed
 * as JSON to get the group list and a "UserObject" string, which is parsed again. Its "Properties"
 * object fills the fixed user fields. If the constructor was given attribute names, the
 * "AdditionalAttributes" object fills the attribute values. The helpers catch and log their own
 * JSON errors, so a bad user object leaves fields unset instead of failing parse().
 */
package com.telravio.android.rest.parser;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.UserLookupDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLookupDetailsParser implements RestResultParser<UserLookupDetails> {
	private static final String TAG = "UserLookupResultParser";

	public static final String AD_KEY_LOCKED = "Locked";
	public static final String AD_KEY_ENABLED = "Enabled";
	public static final String AD_KEY_UUID = "Uuid";
	public static final String AD_KEY_CANONICAL_NAME = "CanonicalName";
	public static final String AD_KEY_DESCRIPTION = "Description";
	public static final String AD_KEY_DISPLAY_NAME = "DisplayName";
	public static final String AD_KEY_MOBILE_NOS = "MobileNumber";
	public static final String AD_KEY_OFFICE_NOS = "OfficeNumber";
	public static final String AD_KEY_HOME_NOS = "HomeNumber";
	public static final String AD_KEY_EMAIL_ADDRESS = "EmailAddress";
	public static final String AD_KEY_PROPERTIES = "Properties";
	public static final String AD_KEY_PATH = "Path";
	public static final String AD_KEY_TELEPHONE = "telephoneNumber";
	public static final String AD_KEY_FIRST_NAME = "givenName";
	public static final String AD_KEY_INITIALS = "initials";
	public static final String AD_KEY_LAST_NAME = "sn";
	public static final String AD_KEY_EMAIL ="mail";	
	public static final String AD_KEY_STREET_ADDRESS = "streetAddress";
	public static final String AD_KEY_CITY = "l";
	public static final String AD_KEY_STATE = "st";
	public static final String AD_KEY_COUNTRY = "c";
	public static final String AD_KEY_POSTAL_CODE = "postalCode";
	public static final String AD_KEY_ADDITIONAL_ATTRIBUTE = "AdditionalAttributes";  
	
	/**
	 * Names of extra attributes to fetch; null or empty skips that step.
	 */
	private String[] mAdditionalAttributes;

	public UserLookupDetailsParser(String[] additionalAttributes){
		mAdditionalAttributes = additionalAttributes;
	}
	
	@Override
	public UserLookupDetails parse(JSONObject jsonObject) throws JSONException {
		UserLookupDetails result = new UserLookupDetails();
		DefaultResultParser.parseBaseResult(result, jsonObject);
		if (result.success) {
			// Result, UserObject, Properties and AdditionalAttributes each arrive as JSON text
			// inside a string and need a second parse; errors at this level propagate to the
			// caller.
			JSONObject resultObj = new JSONObject(jsonObject.getString("Result"));
			JSONArray groups = resultObj.optJSONArray("Groups");
			if(groups != null) {
				// groups is never null after a successful parse: an absent or non-array "Groups"
				// gives a zero-length array.
				result.groups = new String[groups.length()];
				for(int i= 0; i < groups.length(); i++) {
					result.groups[i] = groups.getString(i);
				}
			} else {
				result.groups = new String[0];
			}
			JSONObject userObject = new JSONObject(resultObj.getString("UserObject"));
			
			extractUserObjectProperties(userObject, result);

			if(mAdditionalAttributes != null && mAdditionalAttributes.length > 0)
				extractUserObjectAdditionalAttributes(userObject, result, mAdditionalAttributes);
		}
		return result;
	}

	/**
	 * Copies each property that is present into the matching result field; a missing key leaves
	 * that field untouched. A JSONException mid-way is logged, and fields copied before it are
	 * kept.
	 */
	private void extractUserObjectProperties(JSONObject userObject, UserLookupDetails result) {
		try {
			//Get JSONObject 'Properties' key from UserObject
			if (!userObject.has(AD_KEY_PROPERTIES)) {
				LogUtil.error(TAG, "Failed to find properties key");
			}else{
				JSONObject properties = new JSONObject(userObject.getString("Properties"));

				if(properties.has(AD_KEY_DISPLAY_NAME))
					result.displayName = properties.getString(AD_KEY_DISPLAY_NAME);

				if(properties.has(AD_KEY_DESCRIPTION))
					result.description = properties.getString(AD_KEY_DESCRIPTION);

				if(properties.has(AD_KEY_MOBILE_NOS))
					result.mobileNos = properties.getString(AD_KEY_MOBILE_NOS);

				if(properties.has(AD_KEY_OFFICE_NOS))
					result.officeNos = properties.getString(AD_KEY_OFFICE_NOS);

				if(properties.has(AD_KEY_HOME_NOS))
					result.homeNos = properties.getString(AD_KEY_HOME_NOS);

				if(properties.has(AD_KEY_EMAIL_ADDRESS))
					result.email = properties.getString(AD_KEY_EMAIL_ADDRESS);

				if(properties.has(AD_KEY_LOCKED))
					result.locked = properties.getString(AD_KEY_LOCKED);

				if(properties.has(AD_KEY_ENABLED))
					result.enabled = properties.getString(AD_KEY_ENABLED);

				if(properties.has(AD_KEY_UUID))
					result.uuid = properties.getString(AD_KEY_UUID);

				if(properties.has(AD_KEY_CANONICAL_NAME))
					result.canonicalName = properties.getString(AD_KEY_CANONICAL_NAME);

				if(properties.has(AD_KEY_PATH))
					result.path = properties.getString(AD_KEY_PATH);

				if(properties.has(AD_KEY_FIRST_NAME))
					result.firstName = properties.getString(AD_KEY_FIRST_NAME);

				if(properties.has(AD_KEY_INITIALS))
					result.initials = properties.getString(AD_KEY_INITIALS);

				if(properties.has(AD_KEY_LAST_NAME))
					result.lastName = properties.getString(AD_KEY_LAST_NAME);

				// Runs after EmailAddress, so when both keys exist the "mail" value overwrites
				// email.
				if(properties.has(AD_KEY_EMAIL))
					result.email = properties.getString(AD_KEY_EMAIL);

				if(properties.has(AD_KEY_TELEPHONE))
					result.telephone = properties.getString(AD_KEY_TELEPHONE);

				if(properties.has(AD_KEY_STREET_ADDRESS))
					result.streetAddress = properties.getString(AD_KEY_STREET_ADDRESS);
				
				if(properties.has(AD_KEY_CITY))
					result.city = properties.getString(AD_KEY_CITY);
				
				if(properties.has(AD_KEY_STATE))
					result.state = properties.getString(AD_KEY_STATE);
				
				if(properties.has(AD_KEY_COUNTRY))
					result.country = properties.getString(AD_KEY_COUNTRY);
				
				if(properties.has(AD_KEY_POSTAL_CODE))
					result.postalCode = properties.getString(AD_KEY_POSTAL_CODE);
				
			}
		} catch(JSONException e) {
			LogUtil.error(TAG, "Failed to parse UserObject json response:", e);
		}
	}

	/**
	 * Fills attributeValues in the same order as the requested names. Each slot holds a String[]
	 * when the attribute is a JSON array, and "" when it is missing or not an array. For example,
	 * names ["dept","phones"] with {"phones":["1","2"]} give ["", ["1","2"]].
	 */
	private void extractUserObjectAdditionalAttributes(JSONObject userObject, UserLookupDetails result, String[] strArrAdditionalAttributes) {
		try {
			//Get JSONObject 'AdditionalAttributes' key from UserObject
			result.attributeNames = strArrAdditionalAttributes;
			
			Object[] arrAdditionalAttributesValues = new Object[strArrAdditionalAttributes.length];
			
			if (!userObject.has(AD_KEY_ADDITIONAL_ATTRIBUTE)) {
				LogUtil.error(TAG, "Additional attributes key not present");
				// Without the key, every slot stays null, which differs from the "" used for a
				// missing single attribute.
				result.attributeValues = arrAdditionalAttributesValues;
			}else{
				JSONObject properties = new JSONObject(userObject.getString("AdditionalAttributes"));
			
				int i = 0;
				for(String sAttributeName : strArrAdditionalAttributes){
					if(properties.has(sAttributeName)){
						
						// optJSONArray returns null for a scalar value, so a plain string
						// attribute becomes "" and its value is dropped.
						JSONArray jsonValues = properties.optJSONArray(sAttributeName);
						if(jsonValues != null){
							String strValues[] = new String[jsonValues.length()];
							for(int j=0; j<jsonValues.length(); j++){
								strValues[j] = jsonValues.getString(j);
							}
				    		
				    		//The attribute value array corresponds exactly to the attribute names array
				    		arrAdditionalAttributesValues[i] = strValues;
						}else{
							arrAdditionalAttributesValues[i] = "";
						}
						
					}else{
						arrAdditionalAttributesValues[i]="";
					}
					// i advances for every name, found or not, which keeps values aligned
					// index-for-index with attributeNames.
					i++;
				}
				
				result.attributeValues = arrAdditionalAttributesValues;
			}
		} catch(JSONException e) {
			LogUtil.error(TAG, "Failed to parse UserObject json response:", e);
		}
	}
}
