/*
 * Holds the key names used to store APN settings, such as the name, proxy, MMS, MCC and MNC
 * fields, plus a long default id of -1.
 */
package com.telravio.agent.samsung.aidl;

/**
 * Define data structure for save APN settings
 */
public interface ApnSettingSAFE {
    String NAME = "name";
    String APN = "apn";
    String PROXY = "proxy";
    String PORT = "port";
    String USER = "user";
    String SERVER = "server";
    String PASSWORD = "password";
    String MMSPROXY = "mmsProxy";
    String MMSPORT = "mmsPort";
    String MMSC = "mmsc";
    String MCC = "MCC";
    String MNC = "MNC";
    String TYPE = "type";
    String AUTHTYPE = "authType";
    long DEFAULT_ID = -1;
    String ID = "id";
    String DEFAULT_APN = "DefaultAPN";

    String IS_APN_APPLIED = "isApnApplied";
}
