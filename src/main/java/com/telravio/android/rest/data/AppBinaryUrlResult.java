package com.telravio.android.rest.data;

/**
 * Use this class to parse response for GenerateAppBinaryUrl.
 */
public class AppBinaryUrlResult extends RestResult {
    public String url;
    /**
     * Both fields stay null unless the parsed response fills them.
     */
    public String checksum;
}
