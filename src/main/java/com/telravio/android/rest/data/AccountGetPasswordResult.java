package com.telravio.android.rest.data;

/**
 * Result of an account password request. When the request fails, the inherited challenge fields
 * tell what the server asks for before it hands out the password.
 */
public class AccountGetPasswordResult extends ChallengeResult {
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
