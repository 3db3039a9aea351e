package com.telravio.android;

/**
 * Thrown when a cached SAML token is asked for and none is stored for the service.
 */
public class TokenNotExistedException extends TelravioException {

    private static final long serialVersionUID = 1L;

    public TokenNotExistedException(String message) {
        super(message);
    }
}
