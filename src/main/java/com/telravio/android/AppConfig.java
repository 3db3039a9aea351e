package com.telravio.android;

/**
 * Shared configuration, such as the security provider name.
 */
public class AppConfig {
    /**
     * Holds the provider name "SC". Compare it with equals, because new String makes an instance
     * distinct from the literal.
     */
    public static final String SECURITY_PROVIDER = new String("SC");
}
