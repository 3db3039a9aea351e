package com.mideria.myIDSecurityLibrary;

/**
 * How the user authenticates for headless signing: the prompt and cancel button texts, the
 * callback that supplies the PIN and which kinds of authentication are allowed.
 */
public final class MyIdAuthenticationParameters
{
    public String prompt;
    public String cancelText;
    public IPinCallback pinCallback;
    public MyIDSecurityLibrary.SecurityLibraryAuthenticationPreference permittedAuthentication;
}
