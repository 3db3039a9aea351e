/*
 * Keeps the web-app tag list in memory, fills it from server JSON or from the app_tag table, and
 * writes it back on request. parseAppTag and getFromDB each replace the in-memory list. saveToDB
 * persists whatever list is currently held. getTitleList, getAppTag and getAppTagMap load from the
 * database the first time they find the list null. The current tag lives in a field that falls
 * back to a preference value when unset.
 */
package com.telravio.directcontrol.appstore;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.activity.view.SelectableTitle;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to manage tags including parse, save, sort
 *
 */
public class AppTagManager {
    private static final String TAG = "AppTagManager";

    private DBAdapter mDBAdapter = null;
    /**
     * resetInstance clears this, so the next getInstance builds a new manager with an empty
     * in-memory list.
     */
    private static AppTagManager mInstance = null;
    /**
     * Null means not loaded yet; readers then fill it from the database.
     */
    private List<AppTag> mAppTags;

    //SharedPrefs key
    private static final String PREF_APP_TAG_KEY = "PREF_APP_TAG_KEY";
    private String mCurrentTag;

    /**
     * Orders by type, then by tagName, using the default locale's Collator. A null tag or null
     * fields count as equal at that step, so "dynamic" tags sort before "user" tags and names sort
     * alphabetically within each type.
     */
    private Comparator<AppTag> mComparator = (AppTag lhs, AppTag rhs) ->{
        int ret = 0;
        if(lhs == null || rhs == null){
            return ret;
        }
        if(lhs.type != null && rhs.type != null) {
            ret = Collator.getInstance().compare(lhs.type, rhs.type);
        }
        if(ret == 0 && lhs.tagName != null && rhs.tagName != null) {
            ret = Collator.getInstance().compare(lhs.tagName, rhs.tagName);
        }
        return ret;
    };

    private AppTagManager() {
        mDBAdapter = DBAdapter.getDBInstance();
    }

    public static AppTagManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppTagManager();
        }
        return mInstance;
    }

    public void resetInstance() {
        mInstance = null;
    }

    /**
     * The next reader reloads from the emptied table and gets an empty list.
     */
    public void clean() {
        if(mAppTags != null) {
        	mAppTags.clear();
        	mAppTags = null;
        }
        mDBAdapter.clear("app_tag");
    }

    /**
     * Parse the JSONArray into a list of tags
     * 
     * @param tagsJSON the tags array, may be null
     * @return the parsed tags, empty when tagsJSON == null
     * @throws JSONException
     */
    public List<AppTag> parseAppTag(JSONArray tagsJSON) throws JSONException {
        // The list is replaced even when tagsJSON is null, giving an empty list; the database
        // stays unchanged until saveToDB.
        mAppTags = new ArrayList<>();
        LogUtil.debug(TAG, "Tags " + tagsJSON);
        if (tagsJSON != null) {
            int count = tagsJSON.length();
            LogUtil.debug(TAG, "number of tags: " + count);
            for (int i = 0; i < count; i++) {
                JSONObject tagObjItem = tagsJSON.getJSONObject(i);
                // Every parsed tag gets the webapp category, which getFromDB filters on. optString
                // yields "" for missing keys, while optJSONArray yields null.
                AppTag appTag = new AppTag(AppTag.WEB_APP);
                appTag.type = tagObjItem.optString("type");
                appTag.tagName = tagObjItem.optString("tagname");
                appTag.tagDisplayName = tagObjItem.optString("tagdisplayname");
                appTag.appKeys = tagObjItem.optJSONArray("appkeys");
                mAppTags.add(appTag);
            }
            sort(mAppTags);
        }
        return mAppTags;
    }

    /**
     * Save tags into database
     */
    public synchronized void saveToDB() {
        // The table is cleared before inserting, so it ends up holding only the current list, or
        // nothing when the list is null.
        mDBAdapter.clear("app_tag");
        ContentValues contentValues;
        if(mAppTags != null) {
            for(AppTag appTag : mAppTags) {
                contentValues = ParserUtils.getContentValueAppTag(appTag);
                mDBAdapter.insert("app_tag", contentValues);
            }
        }
    }

    /**
     * Get all web app tags from database
     */
    public synchronized List<AppTag> getFromDB() {
        // Only rows with the webapp category are read, and the cursor is closed after use.
        mAppTags = new ArrayList<>();

        String selection = "category" + "=?";
        String[] selectionArgs = { AppTag.WEB_APP };
        Cursor cursor = mDBAdapter.query(
                "app_tag",
                null,
                selection,
                selectionArgs,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    AppTag appTag = ParserUtils.getAppTagFromCursor(cursor);
                    mAppTags.add(appTag);
                } while (cursor.moveToNext());
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
        return mAppTags;
    }

    public List<SelectableTitle.Title> getTitleList(SelectableTitle.Title titleAll) {
        List<SelectableTitle.Title> tagList = new ArrayList<>();
        // The caller's "all" entry always comes first; each tag then follows with flag 1 if
        // dynamic and 0 otherwise.
        tagList.add(titleAll);

        if (mAppTags == null) {
            mAppTags = getFromDB();
        }

        if (mAppTags != null) {
            for (AppTag appTag : mAppTags) {
                if (appTag.isDynamicType()) {
                    tagList.add(new SelectableTitle.Title(appTag.tagName, appTag.tagDisplayName, 1));
                } else {
                    tagList.add(new SelectableTitle.Title(appTag.tagName, appTag.tagDisplayName, 0));
                }
            }
        }
        return tagList;
    }

    /**
     * Get AppTag by tagName if the AppTag list not null and the tagName is not null. Otherwise return null
     */
    public AppTag getAppTag(String tagName) {
        if (mAppTags == null) {
            mAppTags = getFromDB();
        }

        // A null tagName returns null; otherwise the first tag with an exactly equal name is
        // returned.
        if (mAppTags == null || tagName == null) {
            return null;
        }

        for (AppTag appTag : mAppTags) {
            if (tagName.equals(appTag.tagName)) {
                return appTag;
            }
        }
        return null;
    }

    /**
     * Inverts the tag-to-apps lists into app ID to tag set. Tags in exceptAppTagIds are skipped
     * first; with isCurrentTagOnly, only the tag equal to defaultTag is kept. Blank IDs are
     * ignored. For example, A{x,y} and B{y} give {x:{A}, y:{A,B}}.
     */
    public Map<String, Set<AppTag>> getAppTagMap(Set<AppTag> exceptAppTagIds, AppTag defaultTag, boolean isCurrentTagOnly){
        if (mAppTags == null) {
            mAppTags = getFromDB();
        }

        Map<String, Set<AppTag>> map = new HashMap<>();
        if(mAppTags != null) {
            for(AppTag appTag : mAppTags) {
                boolean isContinue = false;
                //compute the AppTags that user interested
                if(exceptAppTagIds != null && exceptAppTagIds.contains(appTag)) {
                    isContinue = true;
                } else if(isCurrentTagOnly) {
                    if(!appTag.equals(defaultTag)) {
                        isContinue = true;
                    }else{
                        isContinue = false;
                    }
                }
                if(isContinue || appTag.appKeys == null) {
                    continue;
                }
                int len = appTag.appKeys.length();
                for (int i = 0; i < len; i++) {
                    String appID = appTag.appKeys.optString(i);
                    if(StringUtils.isBlank(appID)) {
                        continue;
                    }
                    // A set is created for an ID on first sight and stored back on every pass.
                    Set<AppTag> appTagList = map.get(appID);
                    if (appTagList == null) {
                        appTagList = new HashSet<>();
                    }
                    appTagList.add(appTag);
                    map.put(appID, appTagList);
                }
            }
        }
        return map;
    }

    private void sort(List<? extends AppTag> itemList) {
        // Empty or single-item lists are left as they are.
        if(itemList == null || itemList.size() <= 1){
            return;
        }
        Collections.sort(itemList, getDefaultComparator());
    }

    public Comparator<AppTag> getDefaultComparator(){
        return mComparator;
    }

    /**
     * Writes only the preference and leaves mCurrentTag alone, so a tag set through setCurrentTag
     * still takes priority in getCurrentTag.
     */
    public void setDefaultTag(String currentTag) {
        LogUtil.debug(TAG, "setDefaultTag: " + currentTag);
        TelravioPreferenceUtils.putString(PREF_APP_TAG_KEY, currentTag);
    }
    
    public void setCurrentTag(String currentTag) {
    	this.mCurrentTag = currentTag;
    }
    
    /**
     * Returns the in-memory tag if one was set, otherwise the stored default, which may be null.
     */
    public String getCurrentTag() {
    	String result;
    	if (mCurrentTag == null)
    		result = TelravioPreferenceUtils.getString(PREF_APP_TAG_KEY, null);
    	else
    		result = mCurrentTag;
		LogUtil.debug(TAG, "getCurrentTag : " + result);
        return result;
    }
    
}
