/*
 * Adds a user's directory details to RestResult: names, contact numbers, address, groups and extra
 * attributes. Flags such as enabled and locked are kept as strings rather than booleans, and
 * attribute values are untyped Objects.
 */
package com.telravio.android.rest.data;

public class UserLookupDetails extends RestResult {

    public String canonicalName;
    public String city;
    public String country;
    public String description;
    public String displayName;
    public String email;
    public String enabled;
    public String firstName;
    public String[] groups;
    public String homeNos;
    public String initials;
    public String lastName;
    public String locked;
    public String mobileNos;
    public String officeNos;
    public String path;
    public String postalCode;
    public String streetAddress;
    public String telephone;
    public String uuid;
    public String state;
    public String[] attributeNames;
    public Object[] attributeValues;
}
