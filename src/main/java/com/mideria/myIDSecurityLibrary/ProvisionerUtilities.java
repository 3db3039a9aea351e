package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.util.Log;

/**
 * Helpers shared by the provisioners that install credentials outside the file key chain (Android
 * Key Chain, work profile, work profile Wi-Fi) but record them in the soft-cert maps.
 */
final class ProvisionerUtilities
{
    private ProvisionerUtilities()
    {
    }

    /**
     * The given display name when there is one. Otherwise the name the user gave this certificate
     * earlier, and failing that its serial number (or the identity when the serial is unknown).
     */
    static String getDisplayName(Context context, String prefix, String serialNumber, String displayName, String identity)
    {
        if ((displayName != null) && !displayName.isEmpty())
        {
            return displayName;
        }

        String name = new AndroidUserSettings().GetUserDefinedName(identity, serialNumber);
        if ((name == null) || name.isEmpty())
        {
            name = (serialNumber != null) ? serialNumber : identity;
        }
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "getDisplayName: Default display name for the " + prefix + " store is " + name);
        return name;
    }

    /**
     * Records the credential in the identities map, with containerName as the item ID of both the
     * certificate and the key, and its names in the user defined settings: display name, default
     * name and the name it has inside the platform key chain. Any item the container held before
     * is deleted from the file key chain. True when both maps were written.
     */
    static boolean writeToMaps(Context context, String serialNumber, String displayName, String containerName, String containerID, String identity)
    {
        SoftCertSecureSigner signer = new SoftCertSecureSigner(null, context);
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap identitiesMap = signer.createSoftCertIdentitiesMap();
        if ((keyChain == null) || (identitiesMap == null))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "writeToMaps: Key chain or identities map unavailable");
            return false;
        }

        String previousItemID = identitiesMap.replaceCertificateItemIDForContainerIDIdentityName(containerName, containerID, identity);
        if (previousItemID != null)
        {
            keyChain.deleteKeyChainItemForID(previousItemID);
        }
        previousItemID = identitiesMap.replacePrivateKeyItemIDForContainerIDIdentityName(containerName, containerID, identity);
        if (previousItemID != null)
        {
            keyChain.deleteKeyChainItemForID(previousItemID);
        }

        UserSpecifiedIdentities userSpecifiedIdentities = new UserSpecifiedIdentities(keyChain.getKeyChainItemForID(SoftCertSecureSigner.USER_DEFINED_SETTINGS_MAP));
        userSpecifiedIdentities.addIdentity(identity, true);
        if (serialNumber != null)
        {
            userSpecifiedIdentities.addUserSpecifiedName(identity, serialNumber, displayName);
            userSpecifiedIdentities.addDefaultUserSpecifiedName(identity, serialNumber, displayName);
            userSpecifiedIdentities.addKeyChainInternalName(identity, serialNumber, displayName);
        }

        boolean identitiesMapWritten = signer.writeModifiedIdentitiesMap(keyChain, identitiesMap);
        boolean settingsWritten = signer.writeModifiedUserDefinedSettingsMap(keyChain, userSpecifiedIdentities);
        return identitiesMapWritten && settingsWritten;
    }
}
