package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the signers whose certificates are recorded in the soft-cert identities map
 * but held outside the file key chain. Their map entries use item IDs made of a store prefix and
 * the display name (see ProvisionerUtilities.writeToMaps).
 */
final class SignerUtilities
{
    private SignerUtilities()
    {
    }

    /**
     * False for certificates held by the Android Key Chain, the work profile stores or MobileIron,
     * whose item IDs carry the store prefix: the file key chain has no certificate data for them.
     */
    static boolean doesStoreSupportAccessibleCertificateData(String certDataItemID)
    {
        return !(certDataItemID.startsWith(SoftCertIdentitiesMap.MOBILE_IRON_PREFIX)
                || certDataItemID.startsWith(SoftCertIdentitiesMap.ANDROID_KEY_CHAIN_PREFIX)
                || certDataItemID.startsWith(SoftCertIdentitiesMap.ANDROID_WORK_PROFILE_PREFIX)
                || certDataItemID.startsWith(SoftCertIdentitiesMap.ANDROID_WORK_PROFILE_WIFI_PREFIX));
    }

    /**
     * Fills keyItemIDsAndCertData with the certificate and key item IDs starting with prefix. A
     * certificate without data in the file key chain gets a null entry. Left untouched when the
     * key chain is unavailable or no certificate has the prefix.
     */
    static void readAllIdsForIdentityMapPrefix(Context context, SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData, String prefix)
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap identitiesMap = new SoftCertSecureSigner(null, context).createSoftCertIdentitiesMap();
        if ((keyChain == null) || (identitiesMap == null))
        {
            return;
        }

        SoftCertIdentitiesMap.KeyAndCertificateItemIDs itemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
        identitiesMap.getItemIDsForKeysAndCertificates(itemIDs);

        List<String> certItemIDs = idsWithPrefix(itemIDs.certificateItemIDs, prefix);
        if (!certItemIDs.isEmpty())
        {
            keyItemIDsAndCertData.certItemIDs = certItemIDs.toArray(new String[0]);
            keyItemIDsAndCertData.keyItemIDs = idsWithPrefix(itemIDs.keyItemIDs, prefix).toArray(new String[0]);
            keyItemIDsAndCertData.certData = new byte[certItemIDs.size()][];
            for (int index = 0; index < certItemIDs.size(); index++)
            {
                keyItemIDsAndCertData.certData[index] = keyChain.getKeyChainItemForID(certItemIDs.get(index));
            }
        }
    }

    private static List<String> idsWithPrefix(String[] itemIDs, String prefix)
    {
        List<String> result = new ArrayList<>();
        if (itemIDs != null)
        {
            for (String itemID : itemIDs)
            {
                if (itemID.startsWith(prefix))
                {
                    result.add(itemID);
                }
            }
        }
        return result;
    }
}
