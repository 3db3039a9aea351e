/*
 * Plain holder for client app update details; unlike its neighbours, it does not extend
 * RestResult.
 */
package com.telravio.android.rest.data;

public class ClientUpdateInfo {
    public String appPackage;
    public String appUrl;
    public int appVersion;
    public String appLatestVersion;
    public String appMinVersion;
    public boolean status;
}
