/*
 * Extends the common header parse with a removal-disallowed flag and the array of sub-profile
 * dictionaries, which ClientPolicySetParser walks to build policies.
 */
package com.telravio.directcontrol.command.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

public class ClientProfileParser extends CommonParser {
    boolean removalDisallowed;
    NSObject[] content; //sub profile dictionary

    public boolean isRemovalDisallowed() {
        return removalDisallowed;
    }

    public NSObject[] getContent() {
        return content;
    }

    @Override
    public ClientProfileParser parse(final NSDictionary object) {
        // The header fields are filled first; false is passed as the fallback for the removal
        // flag.
        super.parse(object);
        this.removalDisallowed = PListUtils.getBoolean(object, "removalDisallowed", false);
        this.content= PListUtils.getArray(object, "content");
        return this;
    }
}
