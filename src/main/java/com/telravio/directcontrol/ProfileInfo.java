package com.telravio.directcontrol;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The metadata of a cloud profile: its "id", "version", "name" and "removalDisallowed" keys.
 */
public class ProfileInfo {

    private String identifier;
    private int version;
    private String displayName;
    private boolean removalDisallowed;

    /**
     * Leaves every field at its Java default, so the values are filled in through the setters.
     */
    public ProfileInfo() {
    }

    /**
     * Missing keys leave the identifier and display name null, the version 0 and removal allowed.
     */
    public ProfileInfo(NSDictionary profile) {
        identifier = PListUtils.getString(profile, "id");
        version = PListUtils.getInt(profile, "version");
        displayName = PListUtils.getString(profile, "name");
        removalDisallowed = PListUtils.getBoolean(profile, "removalDisallowed", false);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isRemovalDisallowed() {
        return removalDisallowed;
    }

    public void setRemovalDisallowed(boolean removalDisallowed) {
        this.removalDisallowed = removalDisallowed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProfileInfo)) {
            return false;
        }
        ProfileInfo other = (ProfileInfo) o;
        // StringUtils.equals treats two nulls as equal, so infos that both lack an identifier or a
        // display name can still be equal.
        return version == other.version && removalDisallowed == other.removalDisallowed
                && StringUtils.equals(identifier, other.identifier)
                && StringUtils.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, with a null string counting as 0, so equal
        // infos hash alike. For example, a null identifier, version 2, a null name and removal
        // allowed give 0, then 2, then 62, then 1922.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + version;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        return 31 * result + (removalDisallowed ? 1 : 0);
    }
}
