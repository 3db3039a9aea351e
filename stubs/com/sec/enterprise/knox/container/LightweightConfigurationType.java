// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.container;

/** Configuration of a lightweight container (a folder on the home screen). */
public class LightweightConfigurationType extends KnoxConfigurationType {
    public LightweightConfigurationType(String name) {
        super(name);
    }

    @Override
    KnoxConfigurationType copy(String name) {
        return new LightweightConfigurationType(name);
    }

    public void setFolderHeaderTitle(String title) {
        mSettings.put("folderHeaderTitle", title);
    }
}
