/*
 * Keeps, for each identity name, a flag for whether the identity agent knows it, plus three
 * per-container name tables: user-specified name, default name and keychain internal name. The
 * data is a three-level map: an identity name leads to a UserSpecifiedIdentity, whose category
 * keys lead to string-to-string attribute maps. The no-argument constructor loads it through
 * ExternalStorage.readData, and write saves it back through writeData. The byte-array constructor
 * and getSerializedData exchange the same Java-serialized, Base64-encoded form directly. Getters
 * return the stored maps themselves, so a caller's edits change this object and are saved only by
 * the next write or getSerializedData.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
  * Maintains the details of specified identities present in the keychain
 *
 */
public final class UserSpecifiedIdentities
{
    /**
     * These category keys are written into the serialized data, so changing a value leaves
     * categories saved earlier unreachable by the getters.
     */
    private static final String CONTAINER_TO_USER_NAME = "CONTAINER_TO_USER_NAME";
    private static final String CONTAINER_TO_DEFAULT_USER_NAME = "CONTAINER_TO_DEFAULT_USER_NAME";
    private static final String CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME = "CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME";
    private static final String IS_KNOWN_TO_IDENTITY_AGENT = "IS_KNOWN_TO_IDENTITY_AGENT";

    /**
     * Maintains the map representation of the stored users information with specified identity names that
     * users have informed us of.
     *
     */
    private static class UserSpecifiedIdentityMap extends HashMap<String, UserSpecifiedIdentity>
    {
        /**
         * Must stay fixed: a different value makes data stored earlier fail to deserialize, and
         * loading then ends with an empty map.
         */
        private static final long serialVersionUID = -7301210172030320133L;

        /**
         * Creates the entry only when the name is absent, so an existing identity and its flag are
         * left untouched; the outer addIdentity is what updates the flag.
         */
        private void addIdentity(String identityName, boolean isKnownToIdentityAgent)
        {
            if (containsKey(identityName) == false)
            {
                UserSpecifiedIdentity identityMap = new UserSpecifiedIdentity();
                identityMap.addIsKnownToIdentityAgent(isKnownToIdentityAgent);
                put(identityName, identityMap);
            }
        }

        public UserSpecifiedIdentity getIdentity(String identityName)
        {
            return get(identityName);
        }

        public void removeIdentity(String identityName)
        {
            remove(identityName);
        }
    }

    /**
     * The attributes of one identity, keyed by attribute category.
     *
     * The mapping getters create an empty mapping on first use and otherwise return the stored instance,
     * so changing the returned mapping works directly on the values stored in this map.
     * Container names are stored in lowercase.
     *
     */
    private static class UserSpecifiedIdentity extends HashMap<String, UserSpecifiedIdentityAttributes>
    {
        /**
         * Same rule as the outer map's serialVersionUID: every nested class in the stored graph
         * must keep its value for old data to load.
         */
        private static final long serialVersionUID = -7901659932650183781L;

        /**
         * Lowercasing with Locale.ENGLISH makes keys independent of the device locale; for example
         * "SIM" and "sim" both land on "sim", and the later call overwrites the earlier name.
         */
        private void addContainerNameMapping(String container, String userSpecifiedName)
        {
            getContainerNameMapping().put(container.toLowerCase(Locale.ENGLISH), userSpecifiedName);
        }
        private void addContainerDefaultNameMapping(String container, String defaultUserName)
        {
            getDefaultContainerNameMapping().put(container.toLowerCase(Locale.ENGLISH), defaultUserName);
        }
        private void addContainerKeyChainInternalNameMapping(String container, String keyChainInternalName)
        {
            getKeyChainInternalNameMapping().put(container.toLowerCase(Locale.ENGLISH), keyChainInternalName);
        }
        private void addIsKnownToIdentityAgent(boolean isKnownToIdentityAgent)
        {
            UserSpecifiedIdentityAttributes isKnownToIdentityAgentMap = new UserSpecifiedIdentityAttributes();
            // Stored as the text "true" or "false" because attribute maps hold only strings;
            // getIsKnownToIdentityAgent parses it back.
            isKnownToIdentityAgentMap.put("isKnown", Boolean.toString(isKnownToIdentityAgent).toString());
            put(IS_KNOWN_TO_IDENTITY_AGENT, isKnownToIdentityAgentMap);
        }
        private UserSpecifiedIdentityAttributes getContainerNameMapping()
        {
            // A read also creates and stores an empty category, so merely calling a getter adds a
            // key to the identity, and that key appears in the next serialized form.
            UserSpecifiedIdentityAttributes containerNameMap = get(CONTAINER_TO_USER_NAME);
            if (containerNameMap == null)
            {
                containerNameMap = new UserSpecifiedIdentityAttributes();
                put(CONTAINER_TO_USER_NAME, containerNameMap);
            }
            return containerNameMap;
        }
        private UserSpecifiedIdentityAttributes getDefaultContainerNameMapping()
        {
            UserSpecifiedIdentityAttributes defaultContainerNameMap = get(CONTAINER_TO_DEFAULT_USER_NAME);
            if (defaultContainerNameMap == null)
            {
                defaultContainerNameMap = new UserSpecifiedIdentityAttributes();
                put(CONTAINER_TO_DEFAULT_USER_NAME, defaultContainerNameMap);
            }
            return defaultContainerNameMap;
        }
        private boolean getIsKnownToIdentityAgent()
        {
            UserSpecifiedIdentityAttributes identityAgentMap = get(IS_KNOWN_TO_IDENTITY_AGENT);
            // A missing category or missing "isKnown" value yields false, because
            // Boolean.valueOf(null) is false; any text other than "true" (in any case) also gives
            // false.
            return identityAgentMap == null ? false : Boolean.valueOf(identityAgentMap.get("isKnown")).booleanValue();
        }
        private UserSpecifiedIdentityAttributes getKeyChainInternalNameMapping()
        {
            UserSpecifiedIdentityAttributes containerKeyChainInternalNameMap = get(CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME);
            if (containerKeyChainInternalNameMap == null)
            {
                containerKeyChainInternalNameMap = new UserSpecifiedIdentityAttributes();
                put(CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME, containerKeyChainInternalNameMap);
            }
            return containerKeyChainInternalNameMap;
        }
        private void removeIsKnownToIdentityAgent()
        {
            remove(IS_KNOWN_TO_IDENTITY_AGENT);
        }
    }

    /**
     * Key/value strings for one attribute category of an identity,
     * e.g. container name : mapped name.
     *
     */
    private static class UserSpecifiedIdentityAttributes extends HashMap<String, String>
    {
        private static final long serialVersionUID = 6956147266622646554L;
    }

    /**
     * Starts empty and stays empty when nothing valid is loaded; read and initWithSerializedData
     * replace the whole instance rather than merging into it.
     */
    private UserSpecifiedIdentityMap identities = new UserSpecifiedIdentityMap();

    /**
     * Any load failure is only logged, leaving an empty set of identities.
     */
    public UserSpecifiedIdentities()
    {
        read();
    }

    /**
     * Expects the Base64 bytes produced by getSerializedData; null, empty or unreadable input
     * gives an empty set of identities, and the success flag from initWithSerializedData is not
     * passed on.
     */
    public UserSpecifiedIdentities(byte[] serializedData)
    {
        initWithSerializedData(serializedData);
    }

    /**
     * Returns false and creates nothing when the identity is unknown, unlike addUserSpecifiedName,
     * so addIdentity must come first.
     */
    public boolean addDefaultUserSpecifiedName(String identity, String container, String defaultName)
    {
        boolean result = false;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap != null)
        {
            identityMap.addContainerDefaultNameMapping(container, defaultName);
            result = true;
        }
        return result;
    }

    /**
     * For an existing identity only the agent flag is replaced; its container name mappings are
     * kept.
     */
    public void addIdentity(String identity, boolean isKnownToIdentityAgent)
    {
        if (identities.containsKey(identity) == false)
        {
            identities.addIdentity(identity, isKnownToIdentityAgent);
        }
        else
        {
            UserSpecifiedIdentity identityMap = identities.get(identity);
            identityMap.removeIsKnownToIdentityAgent();
            identityMap.addIsKnownToIdentityAgent(isKnownToIdentityAgent);
        }
    }

    public boolean addKeyChainInternalName(String identity, String container, String keyChainInternalName)
    {
        boolean result = false;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap != null)
        {
            identityMap.addContainerKeyChainInternalNameMapping(container, keyChainInternalName);
            result = true;
        }
        return result;
    }

    /**
     * A missing identity is created with the agent flag false, so this returns true whenever the
     * container is non-null; a null container throws from toLowerCase.
     */
    public boolean addUserSpecifiedName(String identity, String container, String userSpecifiedName)
    {
        boolean result = false;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap == null)
        {
            identities.addIdentity(identity, false);
            identityMap = getIdentity(identity);
        }
        if (identityMap != null)
        {
            identityMap.addContainerNameMapping(container, userSpecifiedName);
            result = true;
        }
        return  result;
    }

    public boolean doesIdentityExist(String identity)
    {
        return getIdentity(identity) != null;
    }

    /**
     * Returns null for an unknown identity; for a known one it returns the live map keyed by
     * lowercase container name, created empty on first request.
     */
    public Map<String, String> getDefaultNames(String identity)
    {
        Map<String, String> result = null;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap != null)
        {
            result = identityMap.getDefaultContainerNameMapping();
        }
        return result;
    }

    public Map<String, String> getKeyChainInternalNames(String identity)
    {
        Map<String, String> result = null;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap != null)
        {
            result = identityMap.getKeyChainInternalNameMapping();
        }
        return result;
    }

    /**
     * Serializes the whole map and Base64-encodes it, which is the same format
     * initWithSerializedData accepts; returns null if serialization throws.
     */
    public byte[] getSerializedData()
    {
        byte [] serialisedObject = null;
        try
        {
            // 2 KB is only the starting capacity; the stream grows for larger maps.
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream(2 * 1024);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bytesOutputStream);
            objectOutputStream.writeObject(identities);

            byte [] serialisedlXml = bytesOutputStream.toByteArray();
            serialisedObject = Base64.encode(serialisedlXml, Base64.DEFAULT);
        }
        catch (Exception exception)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getSerializedData throws exception: " + exception.toString());
        }
        return serialisedObject;
    }

    /**
     * Lookups in the returned map must use lowercase container names, since every add method
     * lowercases them.
     */
    public Map<String, String> getSpecifiedNames(String identity)
    {
        Map<String, String> result = null;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap != null)
        {
            result = identityMap.getContainerNameMapping();
        }
        return result;
    }

    /**
     * The returned set is the map's live key view, so removing a name from it removes that
     * identity and all its mappings.
     */
    public Set<String> identityNames()
    {
        return identities.keySet();
    }

    /**
     * False both for an unknown identity and for one stored with the flag false.
     */
    public boolean isIdentityKnownToIdentityAgent(String identity)
    {
        boolean result = false;
        UserSpecifiedIdentity identityMap = getIdentity(identity);
        if (identityMap != null)
        {
            result = identityMap.getIsKnownToIdentityAgent();
        }
        return result;
    }

    public int numberOfIdentities()
    {
        return identities.size();
    }

    /**
     * Serializes the same way as getSerializedData but passes the Base64 text to
     * ExternalStorage.writeData as a String; exceptions are logged and not reported to the caller.
     */
    public void write()
    {
        ExternalStorage externalStorage = new ExternalStorage();
        if (identities == null || identities.isEmpty())
        {
            externalStorage.writeData ("");
        }

        try
        {
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream(2 * 1024);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bytesOutputStream);
            objectOutputStream.writeObject(identities);

            externalStorage.writeData(Base64.encodeToString(bytesOutputStream.toByteArray(), Base64.DEFAULT));
        }
        catch (Exception exception)
        {
            Log.e("myidSecurityLibrary", "Set Identity Map throws exception: " + exception.toString());
        }
    }

    /**
     * Returns null when the name is absent; every public lookup treats that null as an unknown
     * identity.
     */
    private UserSpecifiedIdentity getIdentity(String identity)
    {
        UserSpecifiedIdentity result = null;
        if (identities.containsKey(identity))
        {
            result = identities.get(identity);
        }
        return result;
    }

    private void read()
    {
        ExternalStorage externalStorage = new ExternalStorage();
        String data = externalStorage.readData();

        // With nothing stored, identities stays the empty map created at field initialisation.
        if ((data == null) || data.isEmpty())
        {
            // Do Nothing.
        }
        else
        {
            try
            {
                byte [] back = Base64.decode(data, Base64.DEFAULT);
                ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(back));

                Object deserialisedObject = objectInputStream.readObject();
                Class<?> deserialisedType = deserialisedObject.getClass();
                // Only an object of exactly this class is adopted; any other object read is
                // ignored and the map stays empty, while decode or deserialization errors are
                // logged.
                if (deserialisedType == UserSpecifiedIdentityMap.class)
                {
                    identities = (UserSpecifiedIdentityMap)deserialisedObject;
                }
            }
            catch (Exception exception)
            {
                Log.e("myidSecurityLibrary", "UserSpecifiedIdentities.read throws exception: " + exception.toString());
            }
        }
    }

    /**
     * Null or empty input skips decoding and returns true with the map unchanged; any failure
     * leaves an empty map and returns false.
     */
    private Boolean initWithSerializedData(byte[] serializedData)
    {
        if (serializedData != null && serializedData.length != 0)
        {
            try
            {
                byte [] back = Base64.decode (serializedData, Base64.DEFAULT);
                ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(back));

                Object deserialisedObject = objectInputStream.readObject();
                // A stored object of another type throws ClassCastException here, and the catch
                // below turns that into an empty map and a false result.
                identities = (UserSpecifiedIdentityMap)deserialisedObject;
            }
            catch (Exception exception)
            {
                if (exception.getClass() == ClassNotFoundException.class)
                {
                    Log.e("myidSecurityLibrary", "initWithSerializedData throws ClassNotFoundException");
                }
                else
                {
                    Log.e("myidSecurityLibrary", "initWithSerializedData throws exception: " + exception.toString());
                }

                identities = new UserSpecifiedIdentityMap();
                return Boolean.valueOf(false);
            }
        }
        return Boolean.valueOf(true);
    }
}
