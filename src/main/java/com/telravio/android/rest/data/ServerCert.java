package com.telravio.android.rest.data;

import java.util.List;

/**
 * Adds a disabled flag, raw result text and certificate entries to RestResult.
 */
public class ServerCert extends RestResult {
    public String originalResult;
    public boolean disabled;
    public List<ServerCertInfo> serverCertInfoList;
}
