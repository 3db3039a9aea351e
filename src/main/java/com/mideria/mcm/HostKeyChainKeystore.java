/*
 * Performs key operations for KeyChain aliases. Before it decrypts or signs, it asks the user
 * through the system alias chooser to allow the requested alias, and it blocks the calling thread
 * until the chooser callback fires. waitForCallback and signalCallback form a one-shot handshake
 * on this object's monitor, and the handshake is reset after each wait. Decryption and signing
 * take and return hex strings and report failure as null, while the PIN methods only keep a PIN in
 * memory.
 */
package com.mideria.mcm;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Base64;

import com.mideria.smartcard.ILogger;
import com.mideria.util.HexUtils;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils2;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class HostKeyChainKeystore implements ActivityMarker {
    private ILogger logger;
    private int    installResult;
    private String signedData;
    private String selectedAlias;
    /**
     * Static, so this holds the last key fetched by any instance; it is cleared at the start of
     * each alias request.
     */
    private static PrivateKey privateKey = null;
    /**
     * Holds the PIN from setUserPin; it is null until first set and empty after resetUserPin.
     */
    private String cachedUserPin;
    /**
     * Set by signalCallback and cleared by waitForCallback once the waiter wakes; it is guarded by
     * this object's monitor.
     */
    private boolean callbackSignalled;

    private void sendKeyChainRequest(byte[] cert, String password, String alias) {
        Bundle        bundle = new Bundle();

        bundle.putByteArray(IntentExtras.EXTRA_CERTIFICATE, cert);
        bundle.putString(IntentExtras.EXTRA_PASSWORD, password);
        bundle.putString(IntentExtras.EXTRA_NAME, alias);
        bundle.putBoolean(IntentExtras.EXTRA_INSTALL_FLAG, true);
    }

    /**
     * Returns true only when the chooser hands back an alias equal to the requested one, ignoring
     * case. A blank or null selection, or any exception from the chooser, gives false. Example:
     * requesting "Card1" and getting "card1" grants, while getting null denies.
     */
    private boolean requestAliasPermission(String alias) {
        boolean result = true;
        selectedAlias = "";
        try {
            privateKey = null;
            try {
                // The chooser offers only RSA keys, with the requested alias preselected; its
                // callback stores the choice and wakes the thread blocked below.
                KeyChain.choosePrivateKeyAlias(null, new KeyChainAliasCallback() {
                            @Override
                            public void alias(String alias) {
                                selectedAlias = alias;
                                signalCallback();
                            }
                        },
                        new String[]{
                                "RSA"
                        },
                        null, null, -1, alias);
                // Blocks until the callback above runs; without this wait, the alias check would
                // read selectedAlias before the user has chosen.
                waitForCallback();
                if (!StringUtils2.isBlank(selectedAlias)) {
                    result = selectedAlias.equalsIgnoreCase(alias);
                } else {
                    result = false;
                }
                Logger.log("Permission " + (result ? "granted" : "denied"));
            } catch (Exception e) {
                Logger.log("Permission exception: " + e.getMessage());
                result = false;
            }


        } catch ( Exception e ) {
        }
        return result;
    }

    /**
     * Returns false, after logging, only when creating the install intent throws
     * ActivityNotFoundException.
     */
    private boolean canInstallCertificates() {
        String error;
        String suggestedAction;
        boolean result = true;

        try {
            KeyChain.createInstallIntent();
        }  catch (ActivityNotFoundException e) {
            result = false;
            error = e.toString();
            suggestedAction = e.getMessage();
            Logger.error("Error at key chain installed", error, suggestedAction);
        }
        return result;
    }


    public HostKeyChainKeystore() {
    }

    /**
     * Waits in a loop, so a wakeup without a signal goes back to waiting, and the flag is cleared
     * afterwards so the next call blocks until a new signal. If interrupted, it restores the
     * interrupt status and returns without a signal.
     */
    public void waitForCallback() {
        synchronized (this) {
            try {
                while (!callbackSignalled) {
                    wait();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
            }
            callbackSignalled = false;
        }
    }

    /**
     * Synchronized on the same monitor as waitForCallback. notify wakes a single waiter, so only
     * one caller should be blocked in waitForCallback at a time.
     */
    public final synchronized void signalCallback(){
        callbackSignalled = true;
        this.notify();
    }

    public boolean changeSOPIN(String oldSOPIN, String newSOPIN) {

        return true;
    }

    /**
     * Hex-decodes the ciphertext, asks for permission on containerName, and decrypts with that
     * alias's private key using RSA with PKCS#1 padding from the AndroidOpenSSL provider. The
     * plaintext is returned as hex. Returns null when permission is denied, no key is returned or
     * any step throws.
     */
    public String decodeTransportKey(String containerName, String crypto) {
        String result = null;
        byte[] encUserData = HexUtils.fromHex(crypto);

        boolean granted = requestAliasPermission(containerName);
        if (granted) {
            try {
                privateKey = KeyChain.getPrivateKey(null, containerName);

                if (privateKey != null){

                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    rsa.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] userData = rsa.doFinal(encUserData);
                    StringBuffer sb = HexUtils.toHex(userData);
                    result = sb.toString();
                }
            } catch (Exception ex) {
                Logger.log("Decrypt exception: " + ex.getMessage());
            }
        }
        return result;
    }

    public String getCachedUserPin() {
        return cachedUserPin;
    }

    public boolean hasContainerName(String alias) {
        return requestAliasPermission(alias);
    }

    public final native boolean init();

    /**
     * @param certificate The certificate in Base64 format
     */
    public int installArchivedCertificate(String certificate, String alias) {
        // Reset to -1 at the start of every call; this is the value logged and returned once the
        // install step finishes.
        installResult = -1;
        byte[] cert = Base64.decode(certificate, Base64.DEFAULT);
        // KeyChain exists only from API level 14, so older devices skip the install and get -1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canInstallCertificates()) {
                sendKeyChainRequest(cert, null, alias);
                waitForCallback();
            }
        }
        if (logger != null && logger.hostLogging()) {
            logger.writeLog("::INSTALL ARCHIVE CERT::\n" + alias);
            logger.writeLog("::END::" + installResult);
        }
        return installResult;
    }



    public String readSerialNumber() {
        return "";
    }

    /**
     * @param certificate The certificate in hex format
     * @param mode currently not used
     */
    public int installArchivedCertificate(String certificate, String password, String alias, String mode, String installtype) {
        // Same flow as the Base64 overload, but the certificate arrives as hex and a password is
        // passed along; mode and installtype are not read.
        installResult = -1;
        byte[] cert = HexUtils.fromHex(certificate);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canInstallCertificates()) {
                sendKeyChainRequest(cert, password, alias);
                waitForCallback();
            }
        }
        if (logger != null && logger.hostLogging()) {
            logger.writeLog("::INSTALL ARCHIVE CERT::\n" + alias);
            logger.writeLog("::END::" + installResult);
        }
        return installResult;
    }

    /**
     * Signs the hex-decoded data with the alias's key using the given JCA algorithm name, for
     * example SHA256withRSA, and returns the signature as hex. Returns null when permission is
     * denied or signing throws. The signature is then checked against the public key of the first
     * chain certificate, but that result is only logged.
     */
    public String sign(String dataIn, String alias, String algorithm) {
        String result = null;
        Logger.log("Java sign dataIn: " + dataIn);
        Logger.log("Java sign container: " + alias);
        boolean granted = requestAliasPermission(alias);
        if (granted) {
            // Cleared so that a failure before signing yields null; an exception during the later
            // verification still leaves the finished signature to be returned.
            signedData = null;
            try {
                privateKey = KeyChain.getPrivateKey(null, alias);
                X509Certificate[] certificateChain = KeyChain.getCertificateChain(null, alias);
                byte[] data = HexUtils.fromHex(dataIn);
                Signature sig = Signature.getInstance(algorithm);
                sig.initSign(privateKey);
                sig.update(data);
                byte[] signature = sig.sign();
                StringBuffer sb = HexUtils.toHex(signature);
                signedData = sb.toString();
                Logger.log("Signature: " + signedData);
                sig.initVerify(certificateChain[0].getPublicKey());
                sig.update(data);
                boolean verify = sig.verify(signature);
                Logger.log("Signature valid: " + verify);
            } catch (Exception ex) {
                Logger.log("Signature exception: " + ex.getMessage());
            }
            result = signedData;
        }
        return result;

    }

    public void postInitialise() {

    }

    public boolean unlockPIN(String sopin, String newPin) {
        return true;
    }

    public void resetUserPin() {
        cachedUserPin = "";
    }

    public boolean verifyUserPin(String pin) { return true; }

    public boolean pkcsSoftwarePkcs10() { return true; }

    public boolean pkcsGenerateKeyPair() { return false; }

    public boolean pkcsRecoveredCertificates() { return true; }

    public void setUserPin(String pin) { cachedUserPin = pin; }

}
