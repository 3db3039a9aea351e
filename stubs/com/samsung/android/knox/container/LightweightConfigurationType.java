// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.container;

/**
 * Configuration of a folder-style container, which adds a header title.
 */
public class LightweightConfigurationType extends KnoxConfigurationType {

    @Override
    public KnoxConfigurationType clone(String name) {
        LightweightConfigurationType copy = new LightweightConfigurationType();
        copyTo(copy, name);
        return copy;
    }

    public void setFolderHeaderTitle(String title) {
        mSettings.put("folderHeaderTitle", title);
    }
}
