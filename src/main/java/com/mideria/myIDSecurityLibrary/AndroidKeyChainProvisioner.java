package com.mideria.myIDSecurityLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Log;

import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.InstallationListener;

/**
 * Installs PKCS#12 data into the Android Key Chain through the host's progress view, then records
 * it in the soft-cert maps under the "AKC" prefix. Carrier-key and delete operations go to a new
 * SoftCertSecureProvisioner on each call.
 */
final class AndroidKeyChainProvisioner extends AndroidKeyChainSigner implements InstallationListener, SoftCertProvisionerProtocol {
    private static final String EXTRA_PKCS12_PASSWORD = "PKCS12_PASSWORD";

    /**
     * Both fields are guarded by this object's monitor. installationActivityFinished writes them
     * and the blocked import reads them.
     */
    private int mInstallationResultCode;
    private boolean mInstallationFinished;

    public AndroidKeyChainProvisioner(Context context) {
        super(context);
    }

    /**************************************************************************
     SoftCertProvisionerProtocol methods
     **************************************************************************/
    
    @Override
    public byte[] decryptAndUnpadDataUsingKeyWithContainerIDAndIdentity(byte[] paddedData, String keyContainerID, String identity) {
        byte[] returnValue = null;
        
        // Not implemented at the moment...
        
        return returnValue;
    }

    @Override
    public byte[] decryptAndUnpadDataUsingPrivateKeyData(byte[] paddedData, byte[] privateKeyData) {
        byte[] returnValue = null;

        // Only null is rejected here. An empty array is passed on to OpenSSL.
        if (privateKeyData == null) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "decryptAndUnpadDataUsingPrivateKeyData: Private key data is empty");
        } else {
            AndroidSignerOperationsWithOpenSSL openSSLAccessor = new AndroidSignerOperationsWithOpenSSL();
            returnValue = openSSLAccessor.decryptAndUnpadDataWithPrivateKey(paddedData, privateKeyData);
        }

        return returnValue;
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeys() {
        // Create a temporary soft cert store identity source
        SoftStoreIdentitySource softStoreIdentitySource = new SoftStoreIdentitySource();

        // A new identity source is created for each call, and nothing is kept between calls.
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(softStoreIdentitySource, mContext);
        return softCertSecureProvisioner.deleteAllCertificatesAndPrivateKeys();
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(String identity, String backwardCompatibleIdentity) {
        // Create a temporary soft cert store identity source
        SoftStoreIdentitySource softStoreIdentitySource = new SoftStoreIdentitySource();

        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(softStoreIdentitySource, mContext);
        return softCertSecureProvisioner.deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(identity, backwardCompatibleIdentity);
    }

    @Override
    public boolean deleteCarrierKeyForSerialNum(String serialNum) {
        // Carrier-key operations need no identity source, so null is passed.
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(null, mContext);
        return softCertSecureProvisioner.deleteCarrierKeyForSerialNum(serialNum);
    }

    @Override
    public byte[] getCarrierPrivateKey(String serialNum) {
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(null, mContext);
        return softCertSecureProvisioner.getCarrierPrivateKey(serialNum);
    }

    @Override
    public boolean writeCarrierPrivateKeyForSerialNum(byte[] privateKey, String serialNum) {
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(null, mContext);
        return softCertSecureProvisioner.writeCarrierPrivateKeyForSerialNum(privateKey, serialNum);
    }

    @Override
    public boolean importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity(
            byte[] pkcs12Data, String password, String displayName, String containerID, String identity, String backwardCompatibleIdentity) {
        boolean returnValue = false;

        // Register this as the listener for the installation result
        HostThreadWrapper.getInstance().setWorkflowListener(this);

        try {
            // Check that installing through the Android Key Chain is supported
            KeyChain.createInstallIntent();
        } catch (Exception e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Import of PKCS#12 to Android Key Chain is not supported on this device");
            return returnValue;
        }

        // Use OpenSSL to get the certificate serial number
        String certificateSerialNumber = null;
        AndroidSignerOperationsWithOpenSSL openSSLAccessor = new AndroidSignerOperationsWithOpenSSL();
        AndroidSignerOperationsWithOpenSSL.CertificateAndPrivateKeyResults results = new AndroidSignerOperationsWithOpenSSL.CertificateAndPrivateKeyResults();
        // If extraction fails the serial number stays null, and the display name is derived
        // without it.
        if (openSSLAccessor.extractContentsOfPKCS12WithPasswordReturningCertificateAndPrivateKey(pkcs12Data, password, results)) {
            // Get the certificate serial number for the certificate for which this key pair is used:
            certificateSerialNumber = openSSLAccessor.serialNumberOfCertificate(results.certificateData);
        }

        // The private key is a by-product of reading the certificate and is cleared immediately.
        // The null check also covers a failed extraction.
        if (results.privateKeyData != null) {
            // Zeroise the sensitive private key information here:
            for (int nIndex = 0; nIndex < results.privateKeyData.length; ++nIndex) {
                results.privateKeyData[nIndex] = 0;
            }
        }

        // Use the default display name formatter to derive a display name if none is provided
        String finalDisplayName = ProvisionerUtilities.getDisplayName(mContext, "AKC", certificateSerialNumber, displayName, identity);
        // "AKC" is the prefix that AndroidKeyChainSigner uses to find these entries.
        String containerName = "AKC" + finalDisplayName;

        // Now set up the Bundle parameters passed to the host for installing the certificates:
        Bundle bundle = new Bundle();
        bundle.putByteArray(KeyChain.EXTRA_PKCS12, pkcs12Data);
        // The password goes under this library's own key, not a KeyChain extra, and is for the
        // host to use.
        bundle.putString(EXTRA_PKCS12_PASSWORD, password);
        bundle.putString(KeyChain.EXTRA_NAME, finalDisplayName);
        synchronized (this) {
            mInstallationFinished = false;
        }
        HostThreadWrapper.getInstance().getHostThread().getApplication().showProgressView(bundle);

        // Now block waiting for the certificate installation to be finished (or fail):
        synchronized (this) {
            // Loop to guard against spurious wakeups
            while (!mInstallationFinished) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Check the result code to see whether the installation succeeded:
        if (mInstallationResultCode == Activity.RESULT_OK) {
            // Now try to write to the maps:
            returnValue = ProvisionerUtilities.writeToMaps(mContext, certificateSerialNumber, finalDisplayName, containerName, containerID, identity);
        }

        return returnValue;
    }

    /**************************************************************************
     InstallationListener methods
     **************************************************************************/

    @Override
    public void installationActivityFinished(int resultCode) {
        // Sets the result before the flag and wakes the waiting import.
        synchronized (this) {
            mInstallationResultCode = resultCode;
            mInstallationFinished = true;

            this.notify();
        }
    }
}
