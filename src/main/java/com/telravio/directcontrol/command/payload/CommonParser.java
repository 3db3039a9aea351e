/*
 * Reads the six header fields every payload shares from a plist dictionary and can strip those
 * same keys again. Subclasses call this parse first and then read their own keys; parse returns
 * this so a call can be chained onto construction.
 */
package com.telravio.directcontrol.command.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

public class CommonParser implements Parser<CommonParser> {
    //parsed commonly for all supported payloads
    String uuid;
    int version;

    public String getUuid() {
        return uuid;
    }

    public int getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    String type;
    String id;
    String name;
    String description;

    /**
     * Each field is read by its lowercase key; version is read as an int.
     */
    @Override
    public CommonParser parse(NSDictionary object) {
        this.uuid = PListUtils.getString(object, "uuid");
        this.version = PListUtils.getInt(object, "version");
        this.type = PListUtils.getString(object, "type");
        this.id = PListUtils.getString(object, "id");
        this.name = PListUtils.getString(object, "name");
        this.description = PListUtils.getString(object, "description");
        return this;
    }

    /**
     * Deletes exactly the keys parse reads, changing the caller's dictionary; call it only after
     * parse, since the values are gone afterwards.
     */
    public void removeCommonKey(NSDictionary object) {
        object.remove("uuid");
        object.remove("version");
        object.remove("type");
        object.remove("id");
        object.remove("name");
        object.remove("description");
    }
}
