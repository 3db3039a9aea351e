/*
 * Contract for turning one plist dictionary into a T.
 */
package com.telravio.directcontrol.command.payload;

import com.dd.plist.NSDictionary;

public interface Parser<T> {
    T parse(NSDictionary object);
}
