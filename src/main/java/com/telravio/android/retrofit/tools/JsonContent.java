/*
 * Same contract as BaseContent, except that call may also throw JSONException when building its
 * result.
 */
package com.telravio.android.retrofit.tools;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.retrofit.tools.retrofit.TelravioRetryException;

import java.io.IOException;

import org.json.JSONException;

public interface JsonContent<T> {
    T call() throws TelravioHttpException, TelravioRetryException, IOException, JSONException;
}
