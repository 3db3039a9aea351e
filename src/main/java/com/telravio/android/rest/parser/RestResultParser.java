package com.telravio.android.rest.parser;

import com.telravio.android.TelravioHttpException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one REST response body into a typed result.
 */
public interface RestResultParser<T> {

	/**
	 * May throw on malformed JSON or with a TelravioHttpException.
	 */
	public T parse(JSONObject result) throws JSONException, TelravioHttpException;
}
