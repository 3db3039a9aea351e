/*
 * A tag that groups store apps, where appKeys holds the IDs of the apps carrying it. Equality,
 * hash and natural order use only category, tagName and type, so tagDisplayName and appKeys never
 * affect matching in sets or map lookups.
 */
package com.telravio.directcontrol.appstore;

import org.json.JSONArray;

public class AppTag implements Comparable<AppTag> {
    //Define the type of tag
    public static final String TYPE_DYNAMIC = "dynamic";
    public static final String TYPE_USER = "user";

    //Define the id of category
    public static final String WEB_APP = "webapp";

    public String tagName;
    public String tagDisplayName;
    public String type;
    public String category;
    public JSONArray appKeys;

    public AppTag(String category) {
        // The short constructors default tagName to "" and type to TYPE_DYNAMIC, so new
        // AppTag("webapp") equals new AppTag("webapp", "", "dynamic").
        this(category, "");
    }

    public AppTag(String category, String tagName) {
        this(category, tagName, TYPE_DYNAMIC);
    }

    public AppTag(String category, String tagName, String type) {
        this.category = category;
        this.tagName = tagName;
        this.type = type;
    }

    public boolean isDynamicType() {
        // Case-insensitive, and false for a null type.
        return TYPE_DYNAMIC.equalsIgnoreCase(type);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AppTag appTag = (AppTag) o;

        return category.equals(appTag.category) && tagName.equals(appTag.tagName) && type
                .equals(appTag.type);
    }

    @Override
    public int hashCode() {
        int result = category.hashCode();
        result = 31 * result + tagName.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public int compareTo(AppTag other) {
        // Natural order is tagName, then type, then category; AppTagManager's comparator instead
        // orders by type first.
        int ret = this.tagName.compareTo(other.tagName);
        if(ret == 0) {
            ret = this.type.compareTo(other.type);
            if(ret == 0) {
                ret = this.category.compareTo(other.category);
            }
        }
        return ret;
    }
}
