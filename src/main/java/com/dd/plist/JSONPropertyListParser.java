/*
 * Converts JSON text into the plist object model. parse reads the top-level JSON object and passes
 * each member value to parseValue, which maps strings, numbers and booleans and recurses through
 * parseDict and parseArray for nested objects and arrays. Failures are logged, not thrown.
 */
package com.dd.plist;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON based plists into an NSDictionary using the org.json classes.
 */
public class JSONPropertyListParser {
	private final static String TAG = "JSONPropertyListParser";
	
	public static NSDictionary parse(byte[] json) {
		// The bytes are decoded with the platform default charset.
		return parse(new String(json));
	}
	
	public static NSDictionary parse(String json) {
		NSDictionary root = new NSDictionary();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				Object key = keys.next();
				root.put(key.toString(), parseValue(obj.get(key.toString())));
			}
		} catch (Exception e) {
			// Any failure, including text that is not a JSON object at the top level, yields null
			// rather than a partly filled dictionary.
			LogUtil.error(TAG, e);
			root = null;
		}
		return root;
	}
	
	private static NSObject parseValue(Object value) {
		if (value instanceof String) {
			return new NSString((String)value);
		}
		else if (value instanceof Number) {
			// The NSNumber is built from the number's text, so 3 and 2.5 keep the form the JSON
			// gave them.
			return new NSNumber(value.toString());
		}
		else if (value instanceof Boolean) {
			return new NSNumber(((Boolean)value).booleanValue());
		}
		else if (value instanceof JSONObject) {
			return parseDict((JSONObject) value);
		}
		else if (value instanceof JSONArray) {
			return parseArray((JSONArray) value);
		}
		
		// Any other value, such as JSON null, maps to null.
		return null;
	}
	
	private static NSDictionary parseDict(JSONObject value) {
		NSDictionary dict = new NSDictionary();
		
		try {
			Iterator<String> keys = value.keys();
			while (keys.hasNext()) {
				Object key = keys.next();
				dict.put(key.toString(), parseValue(value.get(key.toString())));
			}
		} catch (Exception e) {
			LogUtil.error(TAG, e);
			dict = null;
		}
		
		return dict;
	}
	
	private static NSArray parseArray(JSONArray value) {
		NSArray array = new NSArray(value.length());
		
		try {
			for (int i = 0; i < value.length(); i++) {
				array.setValue(i, parseValue(value.get(i)));
			}
		} catch (JSONException e) {
			// On a read error the array is still returned, and slots before the failing index are
			// already filled.
			LogUtil.error(TAG, e);
		}
		
		return array;
	}
}
