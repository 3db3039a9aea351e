/*
 * Serializes an NSObject tree to tab-indented JSON text and offers typed lookups on an
 * NSDictionary. toJSONPropertyList starts one shared StringBuilder at depth 0. The untyped toJSON
 * picks an overload by runtime type, and the container overloads call it back for each child at
 * depth plus one. Most getters return a fallback or null when a key is absent or holds another
 * type, instead of throwing.
 */
package com.dd.plist;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for any type conversion needed
 */
public final class PListUtils {
	private static final String TAG = "PListUtils";
	
	public static String toJSONPropertyList(NSObject object) {
		StringBuilder json = new StringBuilder();
		toJSON(object, json, 0);
		
		return json.toString();
	}

	private static void toJSON(NSObject object, StringBuilder json, int level) {
		if (object instanceof NSDictionary) {
			toJSON((NSDictionary) object, json, level);
		} else if (object instanceof NSArray) {
			toJSON((NSArray) object, json, level);
		} else if (object instanceof NSSet) {
			toJSON((NSSet) object, json, level);
		} else if (object instanceof NSData) {
			toJSON((NSData) object, json, level);
		} else if (object instanceof NSNumber) {
			toJSON((NSNumber) object, json, level);
		} else if (object instanceof NSString) {
			toJSON((NSString) object, json, level);
		} else if (object instanceof NSDate) {
			toJSON((NSDate) object, json, level);
		} else if (object instanceof UID) {
			toJSON((UID) object, json, level);
		} else {
			// An unmatched type appends nothing to the output and only logs a warning.
			LogUtil.warning(TAG, "Unsupported plist object: " + object.getClass().getName());
		}
	}

	private static void toJSON(NSDictionary object, StringBuilder json, int level) {
		indent(json, level);
		json.append("{");
		json.append(NSObject.NEWLINE);
		// The first flag puts a comma and newline before every entry except the first, so there is
		// no trailing comma. An empty dictionary still yields the braces with two newlines between
		// them.
		Boolean first = true;
		for (String key : object.keySet()) {
			if (!first) {
				json.append(",");
				json.append(NSObject.NEWLINE);
			}
			first = false;
			NSObject val = object.objectForKey(key);
			indent(json, level + 1);
			json.append("\"");
			// Keys are JSON-escaped like string values, so a quote inside a key is written as \".
			json.append(StringEscapeUtils.escapeJson(key));
			json.append("\" : ");
			// The value is written at level + 1. Containers indent themselves, but scalars do not,
			// so a scalar lands right after the colon.
			toJSON(val, json, level + 1);
		}
		json.append(NSObject.NEWLINE);
		indent(json, level);
		json.append("}");
	}

	private static void toJSON(NSArray object, StringBuilder json, int level) {
		indent(json, level);
		json.append("[");
		json.append(NSObject.NEWLINE);
		Boolean first = true;
		for (NSObject o : object.getArray()) {
			if (!first) {
				json.append(",");
				json.append(NSObject.NEWLINE);
			}
			first = false;
			toJSON(o, json, level + 1);
		}
		json.append(NSObject.NEWLINE);
		indent(json, level);
		json.append("]");
	}

	private static void toJSON(NSSet object, StringBuilder json, int level) {
		indent(json, level);
		json.append("[");
		json.append(NSObject.NEWLINE);
		Boolean first = true;
		for (NSObject o : object.getSet()) {
			if (!first) {
				json.append(",");
				json.append(NSObject.NEWLINE);
			}
			first = false;
			toJSON(o, json, level + 1);
		}
		indent(json, level);
		json.append("]");
	}

	private static void toJSON(NSData object, StringBuilder json, int level) {
		json.append("\"");
		String base64 = "";
		try {
			base64 = Base64.encodeBytes(object.bytes(), 0);
		} catch (IOException e) {
			// On an encoding error the empty string is kept, so the value is written as "".
			LogUtil.error(TAG, e);
		}
		json.append(base64);
		json.append("\"");
	}

	private static void toJSON(NSNumber object, StringBuilder json, int level) {
		// Only the three listed types produce output. Any other type value appends nothing.
		switch (object.type()) {
		case NSNumber.INTEGER:
			json.append(object.longValue());
			break;
		case NSNumber.REAL:
			// Java's double formatting applies, so 2.5 prints as 2.5 and 1e20 as 1.0E20.
			json.append(object.doubleValue());
			break;
		case NSNumber.BOOLEAN:
			if (object.boolValue()) {
				json.append("true");
			} else {
				json.append("false");
			}
			break;
		}
	}

	private static void toJSON(NSString object, StringBuilder json, int level) {
		json.append("\"");
		json.append(StringEscapeUtils.escapeJson(object.getContent()));
		json.append("\"");
	}

	private static void toJSON(NSDate object, StringBuilder json, int level) {
		json.append("\"");
		json.append(makeDateString(object.getDate()));
		json.append("\"");
	}

	private static void toJSON(UID object, StringBuilder json, int level) {
		indent(json, level);
		json.append("\"");
		// The UID bytes are turned into text with the platform default charset, not encoded.
		json.append(new String(object.getBytes()));
		json.append("\"");
	}

	private static void indent(StringBuilder json, int level) {
		for (int i = 0; i < level; i++) {
			json.append("\t");
		}
	}
	
	private static String makeDateString(Date date) {
		// A new formatter is made on each call, so no formatter state is shared between calls.
		// With UTC set, the epoch formats as 1970-01-01T00:00:00Z.
		SimpleDateFormat sdfDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdfDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdfDefault.format(date);
	}
	
	public static String getString(NSDictionary object, String key) {
		return getString(object, key, null);
	}
	
	public static String getString(NSDictionary object, String key, String fallback) {
		// The fallback applies only when the key is absent. A present key of any type returns that
		// object's toString.
		return object.containsKey(key) ? object.objectForKey(key).toString() : fallback;
	}
	
	public static boolean getBoolean(NSDictionary object, String key, boolean fallback) {
		// Passing null selects the Boolean overload. An absent or non-NSNumber value therefore
		// comes back as null and is replaced by the primitive fallback.
		Boolean bValue = getBoolean(object, key, null);
		
		return (bValue != null) ? bValue.booleanValue() : fallback;
	}
	
	public static Boolean getBoolean(NSDictionary object, String key, Boolean fallback) {
		NSObject value = object.objectForKey(key);		
        // Any NSNumber counts and is converted through boolValue. A string such as "true" gets the
        // fallback.
        return (value instanceof NSNumber) ? Boolean.valueOf(((NSNumber)value).boolValue()) : fallback;
	}
	
	public static int getInt(NSDictionary object, String key) {
		return getInt(object, key, 0);
	}
	
	public static int getInt(NSDictionary object, String key, int fallback) {
		NSObject value = object.objectForKey(key);
        // Values that are not NSNumber, including numeric strings, return the fallback. The
        // two-argument getInt uses 0 as its fallback.
        return (value instanceof NSNumber) ? ((NSNumber)value).intValue() : fallback;
	}
	
	public static NSObject[] getArray(NSDictionary object, String key) {
		NSObject value = object.objectForKey(key);
        return (value instanceof NSArray) ? ((NSArray)value).getArray() : null;
	}
	
	public static NSDictionary getDictionary(NSDictionary object, String key) {
		NSObject value = object.objectForKey(key);
		return (value instanceof NSDictionary) ? (NSDictionary)value : null;
	}
	
	public static String joinNSArray(NSObject array, String separator) {
		if (array instanceof NSArray) {
			NSObject[] values = ((NSArray)array).getArray();
			if (values != null) {
				// Each element is joined through its string form, so elements a and b with ","
				// give "a,b".
				return StringUtils.join(Arrays.asList(values), separator);
			}
		}
		
		return null;
	}
	
	public static List<String> splitString(String string, String separator) {
		// Commons-lang treats the separator as a set of characters and merges adjacent ones, so
		// "a,,b" split on "," gives [a, b]. A null string gives null.
		String[] array = StringUtils.split(string, separator);
		// Arrays.asList returns a fixed-size list backed by the split array.
		return (array != null) ? Arrays.asList(array) : null;
	}
}
