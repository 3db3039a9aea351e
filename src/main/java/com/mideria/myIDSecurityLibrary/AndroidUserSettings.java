/*
 * Keeps user-chosen names per identity in one file-keychain item with a fixed ID. Every call
 * re-reads that item through getUserSpecifiedIdentities, and the setter writes the whole
 * reserialized item back. The getters return null when the keychain is unavailable and an empty
 * string when nothing matches.
 */
package com.mideria.myIDSecurityLibrary;

import java.util.Map;

public final class AndroidUserSettings
{
    /**
     * Returns null when no keychain instance exists; otherwise it wraps the item's current
     * contents.
     */
    private UserSpecifiedIdentities getUserSpecifiedIdentities()
    {
        SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        return (fileKeyChain == null)?null:new UserSpecifiedIdentities(fileKeyChain.getKeyChainItemForID("sMmo3yz479yvk7iV7qIT"));
    }

    /**
     * Read-modify-write. It returns silently if the keychain is unavailable, and the keychain is
     * fetched again before writing, so the write is skipped if it has vanished in between.
     */
    public void SetUserDefinedName(String defaultName, String forIdentity, String usersName)
    {
        //Add new user entry
        UserSpecifiedIdentities userSpecIdents = getUserSpecifiedIdentities();
        if (userSpecIdents == null)
        {
            return;
        }

        userSpecIdents.addUserSpecifiedName(defaultName, forIdentity, usersName);

        //Write the data...
        byte[] dataToWrite = userSpecIdents.getSerializedData();

        SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (fileKeyChain != null)
        {
            fileKeyChain.updateKeyChainItemForID("sMmo3yz479yvk7iV7qIT", dataToWrite);
        }
    }

    /**
     * Returns the value of the first entry whose key equals defaultName ignoring case. If several
     * keys differ only by case, map iteration order decides which one wins. Returns "" if there is
     * no map or no match.
     */
    public String GetUserDefinedName(String forIdentity, String defaultName)
    {
        String retVal = "";

        UserSpecifiedIdentities userSpecIdents = getUserSpecifiedIdentities();
        if (userSpecIdents == null)
        {
            retVal = null;
        }
        else
        {
            Map<String, String> userSpecifiedNames = userSpecIdents.getSpecifiedNames(forIdentity);
            if (userSpecifiedNames == null)
            {
                retVal = "";
            }
            else
            {
                for (Map.Entry<String, String> entry : userSpecifiedNames.entrySet())
                {
                    if (entry.getKey().equalsIgnoreCase(defaultName))
                    {
                        return entry.getValue();
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Same lookup as GetUserDefinedName, but against the map from getDefaultNames.
     */
    public String GetDefaultUserDefinedName(String forIdentity, String defaultName)
    {
        String retVal = "";

        //Lookup the user entry
        UserSpecifiedIdentities userSpecIdents = getUserSpecifiedIdentities();
        if (userSpecIdents == null)
        {
            retVal = null;
        }
        else
        {
            Map<String, String> userSpecifiedNames = userSpecIdents.getDefaultNames(forIdentity);
            if (userSpecifiedNames == null)
            {
                retVal = "";
            }
            else
            {
                for (Map.Entry<String, String> entry : userSpecifiedNames.entrySet())
                {
                    if (entry.getKey().equalsIgnoreCase(defaultName))
                    {
                        return entry.getValue();
                    }
                }
            }
        }

        return retVal;
    }
}
