package com.telravio.android.rest.data;

/**
 * Adds a single token string to the shared RestResult status fields.
 */
public class SAMLToken extends RestResult{
    
    public String token;
}
