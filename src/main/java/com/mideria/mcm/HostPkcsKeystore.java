/*
 * Keeps a PIN in memory and otherwise returns fixed answers: every PIN check and SO PIN operation
 * succeeds, and key pair generation is reported as unavailable.
 */
package com.mideria.mcm;

public class HostPkcsKeystore implements ActivityMarker
{
    /**
     * Null until setUserPin is called and empty after resetUserPin; getCachedUserPin returns it as
     * it is.
     */
    private String cachedPin;

    public final native boolean init();

    public HostPkcsKeystore()
    {
    }

    public boolean changeSOPIN(String oldSOPIN, String newSOPIN)
    {

        return true;
    }

    public String getCachedUserPin() {
        return cachedPin;
    }

    public String readSerialNumber() {
        return "";
    }

    public void postInitialise()
    {
    }

    public boolean pkcsRecoveredCertificates() { return false; }

    public boolean pkcsSoftwarePkcs10() { return true; }

    public boolean pkcsGenerateKeyPair() { return false; }

    public boolean unlockPIN(String sopin, String newPin) { return true; }

    public void resetUserPin() {
        cachedPin = "";
    }

    public boolean verifyUserPin(String pin) { return true; }

    public void setUserPin(String pin) { cachedPin = pin; }

}
