package com.telravio.android.rest.data;

/**
 * Adds a user name and password to the fields of ChallengeResult.
 */
public class WebAppUserCredential extends ChallengeResult {
    
    public String userName;
    public String password;
    
}
