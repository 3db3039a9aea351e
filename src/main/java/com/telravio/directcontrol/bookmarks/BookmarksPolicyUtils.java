/*
 * Holds the bookmark policy's key map and parses the policy's JSON value into Bookmark objects for
 * the controllers.
 */
package com.telravio.directcontrol.bookmarks;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksPolicyUtils
{
    private static final String TAG = "BookmarksPolicyUtils";

    private static Map<String, Integer> mRecognizedKeys = null;

    /**
     * The map is built on the first call with the single entry BookmarksToAdd to 1300, and the
     * same map is returned afterwards.
     */
    public static Map<String, Integer> getRecognizedKeys()
    {
        if (mRecognizedKeys == null)
        {
            mRecognizedKeys = new HashMap<>();
            mRecognizedKeys.put("BookmarksToAdd", 1300);
        }
        return mRecognizedKeys;
    }

    /**
     * Expects an array of objects with Label and Url strings. A parse error stops the loop and
     * returns the bookmarks read so far, e.g. two when the third entry lacks Url. Text that is not
     * an array yields an empty list.
     */
    public static List<Bookmark> getBookmarks(String jsonString) {
        String label, url;
        List<Bookmark> list = new ArrayList<>();
        try
        {
            JSONArray array = new JSONArray(jsonString);
            int size = array.length();
            JSONObject jsonObject;
            for (int i = 0; i < size ; i++) {
                jsonObject = array.getJSONObject(i);
                label = jsonObject.getString("Label");
                url = jsonObject.getString("Url");
                if (label != null && url != null) {
                    list.add(new Bookmark(label, url));
                }
            }
        }
        catch (JSONException e)
        {
            LogUtil.error(TAG, "getBookmarks ", e);
        }
        return list;
    }

}
