package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KSAccess {
    private Context context;

    // Shared Preferences file, key identifiers and default values
    private static final String SHAREDPREFSFILE = "secsettings";
    private static final String SOPIN = "SecurityKeyAccess";
    private static final String PIN = "PrivateKeyAccess";
    private static final String UNIQUE_ID = "uniqueID";
    private static final String IA_UNIQUE_ID = "IdentityAgentuniqueID";
    private static final String PIN_RETRY_COUNT = "PinRetryCount";
    private static final int DEFAULT_PIN_RETRY_COUNT = 5;
    private static final String IDENTITIES_MAP_IDENTIFIER = "IDENTITIES_MAP";
    private static final String CARD_LAYOUT_DATA = "CARD_LAYOUT_DATA";
    private static final String CERTIFICATE_MAP = "CERTIFICATE_MAP";
    private static final String CARRIER_PRIVATE_KEY = "carrierPrivateKey";

    private ArrayList<String> hashedPins = null;

    private static final String ANDROIDKEYSTORE = "AndroidKeyStore";
    private static final String ALL_BADGES = "AllBadges";
    
    private static class Identities extends HashMap<String,Identity> {
        
        /**
         * Changing this value makes previously stored maps fail to deserialize. getIdentitiesMap
         * then logs the error and returns an empty map.
         */
        private static final long serialVersionUID = -7301210172030320133L;
    
        /**
         * Add a new identity.
         * @param identityName
         * @param identity
         */
        public void addIdentity(String identityName, Identity identity) {
            this.put(identityName, identity);
        }
        
        /**
         * Get the Identity object for a specific identity.
         * If it does not exist it is created.
         * @param identityName
         */
        public Identity getIdentity(String identityName) {
            // Creates the identity in this in-memory map only. The change is stored only when the
            // caller passes the map to setIdentitiesMap.
            Identity identity = this.get(identityName);
            
            if (null == identity) {
                identity = new Identity();
                
                addIdentity(identityName, identity);
            }
            
            return identity;
        }
        
        /**
         * Does this identity exist in the map?
         * @param identityName
         */
        public boolean hasIdentity(String identityName) {
            return null != this.get(identityName);
        }
        
        /**
         * Removes specified identity.
         * @param identityName
         */
        public void removeIdentity(String identityName) {
            this.remove(identityName);
        }
        
    }

    
    /**
     * Holds at most two entries, keyed CARD_LAYOUT_DATA and CERTIFICATE_MAP.
     */
    private static class Identity extends HashMap<String,IdentityAttributes> {
        
        /**
         * Same rule as the Identities serialVersionUID.
         */
        private static final long serialVersionUID = -7901659932650183781L;

        /**
         * Adds a card layout to the identity.
         * @param layout
         */
        public void addCardLayouts(IdentityAttributes layout) {
            this.put(CARD_LAYOUT_DATA, layout);
        }
        
        /**
         * Sets the map of certificate names to keystore aliases.
         * @param container
         */
        public void addCertificates(IdentityAttributes container) {
            this.put(CERTIFICATE_MAP, container);
        }
        
        /**
         * Method to extract card layout map. Created if necessary.
         */
        public IdentityAttributes getCardLayouts() {
            IdentityAttributes layout = this.get(CARD_LAYOUT_DATA);
            
            if (null == layout) {
                layout = new IdentityAttributes();
                
                addCardLayouts(layout);
            }
            
            return layout;
        }
        
        /**
         * Method to extract certificate map. Created if necessary.
         */
        public IdentityAttributes getCertificates() {
            IdentityAttributes container = this.get(CERTIFICATE_MAP);
            
            if (null == container) {
                container = new IdentityAttributes();
                
                addCertificates(container);
            }
            
            return container;
        }
        
        /**
         * Removes card layout map.
         */
        public void removeCardLayouts() {
            this.remove(CARD_LAYOUT_DATA);
        }
        
    }
    
    /**
     * Maps a certificate name to a keystore alias, or ALL_BADGES to the layout text.
     */
    private static class IdentityAttributes extends HashMap<String,String> {
        
        /**
         * Same rule as the Identities serialVersionUID.
         */
        private static final long serialVersionUID = 6956147266622646554L;
        
    }

    public static class CardDataAndIdentityArrays
    {
    	public String[] cardLayoutData;
    	public String[] identity;
    }
    
    public static class CardDataAndIdentity
    {
    	public String cardData;
    	public String identity;
    }

    // Package context whose shared preferences are used, if set
    private static Context packageContext = null;

    public KSAccess(Context context) {
        this.context = context;
    }

    /**
     * Clears the saved PIN retry count (effectively resetting it to the default value)
     * @return always true
     */
    private boolean clearPinRetryCount()
    {
        // Removing the key makes getPinRetryCount fall back to the default and store it on the
        // next read.
        stringToSharedPreferences(PIN_RETRY_COUNT, null);
        return true;
    }

    /**
     * Decrements the PIN retry counter, if it is not already zero.
     */
    private void decrementPinRetryCount()
    {
        int retryCount = getPinRetryCount();
        // Stops at zero, so repeated failures never store a negative count.
        if (retryCount > 0)
        {
            retryCount--;
            setPinRetryCount(retryCount);
        }
    }

    /**
     * Function to hash a string using SHA-256 combined with unique per app salt
     * @param input String to be hashed
     * @return SHA-256 hashed input string
     */
    private String getHash(String input)
    {
        // The stored unique ID is prefixed as salt, so changing it with setUniqueID makes every
        // stored PIN, SOPIN and retry-count hash unmatchable.
        input = getUniqueID() + input;

        try
        {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            byte[] result = mDigest.digest(input.getBytes("US-ASCII"));

            StringBuilder sb = new StringBuilder();
            for (byte b : result) {

                // Masking turns the signed byte into 0 to 255, and single-digit values get a
                // leading zero: byte -1 gives "ff", byte 10 gives "0a". A successful hash is 64
                // lowercase hex characters.
                String hex = Integer.toHexString(0xFF & b);

                if (hex.length() == 1) {
                    sb.append("0");
                }

                sb.append(hex);
            }
            input = sb.toString();
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            // Callers receive null on failure.
            input = null;
            e.printStackTrace();
        }

        return input;
    }

    /**
     * Function to retrieve a hash table of hashed pins for reverse lookup
     * @return A populated ArrayList with hashed values of 0
     * thru to "DEFAULT_PIN_RETRY_COUNT"
     */
    private ArrayList<String> getHashedPins()
    {
        // Built from the unique ID current at first use, and again after setUniqueID. List
        // position equals the count, so six entries cover 0 to DEFAULT_PIN_RETRY_COUNT inclusive.
        if (hashedPins == null)
        {
            hashedPins = new ArrayList<>();

            for (Integer i = 0; i <= DEFAULT_PIN_RETRY_COUNT; i++)
            {
                String candidate = getHash(i.toString());
                hashedPins.add(candidate);
            }
        }

        return hashedPins;
    }

    /**
     * Retrieves the identity map from shared preferences.
     * @return Identity map, or an empty map if there is no map.
     */
    private Identities getIdentitiesMap() {
        Identities idMap = null;
        String idMapString = stringFromSharedPreferences(IDENTITIES_MAP_IDENTIFIER);
        if (null != idMapString && !idMapString.isEmpty()) {
            // Decode the Base64 string and deserialize the Identities map
            byte[] data = Base64.decode(idMapString, Base64.DEFAULT);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(data));
                Object o  = ois.readObject();
                // Exact class match: a subclass or any other object type is treated as foreign
                // data and erased.
                if (o.getClass() == Identities.class) {
                    idMap = (Identities)o;
                } else {
                    // Stored data is of an unexpected type, so erase it
                    setIdentitiesMap(null);
                }
            } catch (Exception e) {
                // Only a missing class erases the data. Other failures, such as a corrupt stream
                // or a serialVersionUID mismatch (InvalidClassException), are only logged: the
                // stored string is kept and an empty map is returned.
                if (e.getClass() == ClassNotFoundException.class) {
                    // Stored data is of an unknown class, so erase it
                    setIdentitiesMap(null);
                } else {
                    Log.e("myidSecurityLibrary", "KSAccess.getIdentitiesMap throws exception: " + e.toString());
                }
            }
        }
        
        if (null == idMap) {
            // Either we have failed to extract an encoded string, or we have failed to decode it.
            idMap = new Identities();
        }
        
        return idMap;
    }

    /**
     * @return The shared preferences stored by the Identity Agent
     */
    private SharedPreferences getSharedPreferences()
    {
        SharedPreferences shp = null;
        try {

            // Use the provided package context if possible, else fall back to the Identity Agent
            Context c = packageContext;
            // The static package context wins. Otherwise a context for the fallback package is
            // created on every call.
            if (c == null)
            {
                Log.w("myidSecurityLibrary", "No package context, defaulting to Identity Agent (com.mideria.mcm)");

                c = this.context.createPackageContext("com.mideria.mcm", Context.CONTEXT_IGNORE_SECURITY);
            }

            // MODE_MULTI_PROCESS makes the file be reloaded when another process has changed it.
            shp = c.getSharedPreferences(SHAREDPREFSFILE, Context.MODE_MULTI_PROCESS);

        } catch (Exception e) {
            Log.i("myidSecurityLibrary", "Unable to retrieve SharedPreferences: " + e.toString());
        } // package not found
        // Null when the package context cannot be created. Reads then return null and writes are
        // silently dropped.
        return shp;
    }

    /**
     * Install an entry from a p12 file.
     * @param certificateName
     * @param entry
     * @param identity
     * @return - boolean
     */
    private boolean installEntryFromP12(String certificateName, KeyStore.Entry entry, String identity) {
        boolean result = true;
        
        // The entry is stored in the Android keystore under a random UUID alias.
        // The identity map in the shared prefs file records which certificate name
        // belongs to that UUID.
        String uniqueID = UUID.randomUUID().toString();

        // The keystore write comes first, so the map never gains a name whose alias failed to
        // store. A failed write leaves the map unchanged.
        if (!setEntry(uniqueID, entry))
        {
            result = false;
        }
        else
        {
            Identities idMap = getIdentitiesMap();
            
            IdentityAttributes container = idMap.getIdentity(identity).getCertificates();
            container.put(certificateName, uniqueID);
            
            setIdentitiesMap(idMap);
        }
        return result;
    }

    private void logError(String message)
    {
        MyIDSecurityLibraryPrivate.log(Log.ERROR, message);
    }

    /**
     * Checks whether a non-empty string is contained in the set.
     * @param set
     * @param str
     */
    public static boolean setContains(Set<String> set, String str) {
        // False for a null set, a null or empty string, or no match. Null elements in the set are
        // skipped during the scan.
        boolean setIsValid = false;
        if (set == null) setIsValid = false;
        else {
            if (str == null) setIsValid = false;
            else {
                if (0 == str.length()) setIsValid = false;
                else {
                    Iterator<String> containerNamesIterator = set.iterator();
                    while (containerNamesIterator.hasNext()) {
                        String key = containerNamesIterator.next();
                        if (null != key) {
                            if (str.equals(key)) { setIsValid = true; break; }
                        } // if (null != key) {
                    } // while (containerNamesIterator.hasNext()) {
                }
            }
        }

        return setIsValid;
    }

    /**
     * Stores a key value pair into the keystore.
     * @param alias Key to use to store this entry as, not the key to store in the keystore.
     * @param entry Entry to store in the keystore.
     */
    private boolean setEntry(String alias, KeyStore.Entry entry)
    {
        boolean entrySet = false;

        try
        {
            KeyStore keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
            keyStore.deleteEntry(alias);
            keyStore.setEntry(alias, entry, null);

            entrySet = true;
        }
        catch (Exception e)
        {
            logError("Unable to set keystore entry: " + e.toString());
        }

        return entrySet;
    }

    /**
     * Sets the identity map to shared preferences.
     * @return if completed successfully.
     */
    private boolean setIdentitiesMap(Identities idMap) {
        boolean result = true;
        
        // An empty map removes the key rather than storing an empty serialized map.
        // getIdentitiesMap reads either case back as a new empty map.
        if (null == idMap || idMap.isEmpty()) {
            stringToSharedPreferences(IDENTITIES_MAP_IDENTIFIER, null);
        } else {
            // Write it out
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(idMap);
                stringToSharedPreferences(IDENTITIES_MAP_IDENTIFIER, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
            } catch (Exception e) {
                logError("Set Identity Map throws exception: " + e.toString());
                result = false;
            }
        }
        
        // Also true when shared preferences are unavailable, since stringToSharedPreferences then
        // drops the write.
        return result;
    }

    /**
     * Sets the package context, allowing a specific app to use other (i.e. Identity Agent) storage
     * @param context Package context to be set
     */
    public static void setPackageContext(Context context)
    {
        // Static, so it applies to every KSAccess instance from the next shared-preferences access
        // on.
        packageContext = context;
    }

    /**
     * Sets the remaining PIN retry count to the supplied integer
     * @param count Number of remaining retries following an unsuccessful attempt
     * @return always true
     */
    private boolean setPinRetryCount(Integer count)
    {
        clearPinRetryCount();
        // The count is stored only as a salted hash. Values outside 0 to 5 are written but read
        // back as -1.
        stringToSharedPreferences(PIN_RETRY_COUNT, getHash(count.toString()));
        return true;
    }
    
    /**
     * Retrieves a string from shared preferences.
     * @param key
     * @return the value.
     */
    private String stringFromSharedPreferences(String key) {
        SharedPreferences sharedPref = getSharedPreferences();
        if (null != sharedPref) {
            return sharedPref.getString(key, null);
        } else {
            return null;
        }
    }

    /**
     * Sets the value in shared preferences.
     * @param key
     * @param value to store, if null delete the key.
     */
    private void stringToSharedPreferences(String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences();
        if (null != sharedPref) {
            SharedPreferences.Editor prefseditor = sharedPref.edit();
            if (null == value) {
                // commit writes synchronously, so a following read in this or another instance
                // sees the change.
                prefseditor.remove(key).commit();
            } else {
                prefseditor.putString(key, value).commit();
            }
        }
    }

    public void clearAllCardLayoutData() {
        Identities idMap = getIdentitiesMap();
        if (null != idMap) {
            // Each call reads and saves the stored map on its own, so the local key set stays
            // unchanged during the loop.
            for (String identity : idMap.keySet()) {
                clearCardLayoutDataForIdentity(identity);
            }
        }
    }

    public boolean clearCardLayoutDataForIdentity(String identity) {
        boolean result = true;
        Identities idMap = getIdentitiesMap();
        if (idMap.hasIdentity(identity)) {
            idMap.getIdentity(identity).removeCardLayouts();
            result = setIdentitiesMap(idMap);
        }
        return result;
    }

    /**
     * Function to delete all certificates of an identity
     * @return false if the keystore could not be loaded, otherwise true.
     */
    public boolean clearEntry(String identity) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
        } catch (Exception e) {
            logError("Failed to load KeyStore: " + e.toString());
            return false;
        }

        Identities idMap = getIdentitiesMap();
       
        // getIdentity creates an empty entry for an unknown name, so clearing a missing identity
        // deletes nothing and still returns true.
        Identity idd = idMap.getIdentity(identity);
        Iterator<Map.Entry<String, String>> iterator = idd.getCertificates().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,String> entry = iterator.next();
            try {
                // A failed delete is logged and the loop goes on. The identity is removed from the
                // map regardless.
                keyStore.deleteEntry(entry.getValue());
            } catch (Exception ex) {
                logError("Failed to delete keystore entry: " + ex.toString());
            }
        }
        
        idMap.removeIdentity(identity);
        setIdentitiesMap(idMap);

        return true;
    }

    /**
     * Used to clear known certificates.
     */
    public void clearKnownCertificates() {
        Identities identities = getIdentitiesMap();

        // Iterates a local copy. Each clearEntry call reloads and rewrites the stored map itself,
        // so this iterator is not modified.
        Iterator<String> identityIterator = identities.keySet().iterator();
        while (identityIterator.hasNext()) {
            String identity = identityIterator.next();
            deleteAllCertificatesForIdentity(identity);
        }
    }

    /**
     * Clears saved data from the store.
     * @return Returns a boolean - was the operation successful or not.
     */
    public boolean clearStore() {
        boolean deletedAll = true;
        
        // Certificates are cleared before the identity map is removed, since their aliases are
        // only found through that map.
        try {
            // Clear the keystore contents
            clearKnownCertificates();
            // Clear the Shared Prefs keystore contents
            stringToSharedPreferences(SOPIN, null);
            stringToSharedPreferences(PIN, null);
            stringToSharedPreferences(UNIQUE_ID, null);
            stringToSharedPreferences(IA_UNIQUE_ID, null);
            stringToSharedPreferences(PIN_RETRY_COUNT, null);
            stringToSharedPreferences(IDENTITIES_MAP_IDENTIFIER, null);
            stringToSharedPreferences(CARRIER_PRIVATE_KEY, null);
        } catch (Exception e) {
            deletedAll = false;
        }
        return deletedAll;
    }
    
    public boolean deleteAllCertificatesForIdentity(String identity) {
        return clearEntry(identity);
    }

    /**
     * Delete the certificate and private key for an identity.
     * @param containerName
     * @return - boolean
     */
    public boolean deleteCertificate(String identity, String containerName) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);

            Identities idMap = getIdentitiesMap();
            if (null != idMap) {
                // getIdentity never returns null and may add an empty identity to this copy. That
                // copy is saved only when an alias is found.
                Identity idd = idMap.getIdentity(identity);
                if (null != idd) {
                    IdentityAttributes idAttributes = idd.getCertificates();
                    if (null != idAttributes) {
                        String alias = idAttributes.get(containerName);

                        if (alias != null) {
                            // Delete the keystore entry
                            keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
                            keyStore.load(null);

                            keyStore.deleteEntry(alias);

                            idAttributes.remove(containerName);

                            setIdentitiesMap(idMap);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logError("Failed to delete. " + ex.toString());
        }

        // False when the container name has no alias or when the keystore fails.
        return false;
    }
        

    /**
     *
     * @param binaryData - the certificate in p12 format
     * @param containerName - hopefully a guid
     * @param password - password of the p12 data
     * @param identity
     */
    public X509Certificate doInstallCertificate(byte[] binaryData, String containerName, String password, String identity) {
        InputStream is = new ByteArrayInputStream(binaryData);
        // A null password throws here, outside the try.
        char[] passwordChars = password.toCharArray();
        KeyStore keystoreToImport = null;
        KeyStore.Entry keyStoreNewEntry = null;
        // Just the certificate for this signature

        X509Certificate certificate = null;
        try {
            // Import data object
            keystoreToImport = KeyStore.getInstance("PKCS12");
            keystoreToImport.load(is, passwordChars);
            is.close();

            // Get an alias
            String alias = keystoreToImport.aliases().nextElement();
            // Only the first alias in the PKCS12 data is used. A missing certificate throws at the
            // probe below, so the entry is never read.
            certificate = (X509Certificate)keystoreToImport.getCertificate(alias);
            certificate.getSerialNumber(); // probe the certificate before reading the entry
            // Get PrivateKey
            keyStoreNewEntry = keystoreToImport.getEntry(alias, new KeyStore.PasswordProtection(passwordChars));

        } catch (Exception e) {
            String errstr = e.toString();
            // Toast.makeText needs a thread with a Looper. On failure a message is shown and the
            // entry stays null.
            Toast.makeText(this.context, errstr, Toast.LENGTH_SHORT).show();
        }
        // Runs even after a failed import. setEntry then fails on the null entry and logs, leaving
        // the map unchanged, and null is returned.
        if (!installEntryFromP12(containerName, keyStoreNewEntry, identity)) {
            certificate = null;
        }
        return certificate;
    }
    
    /**
     * @param isSOPIN Whether this is the SOPIN - the alternative is the PIN
     * @return Whether the required password has been created
     */
    public boolean existsPassword(boolean isSOPIN)
    {
        boolean existsPassword = true;
        
        String key;
        if (isSOPIN)
        {
            key = stringFromSharedPreferences(SOPIN);
        }
        else
        {
            key = stringFromSharedPreferences(PIN);
        }
        
        // Only presence is checked. The stored hash is not validated.
        if (key == null)
        {
            existsPassword = false;
        }

        return existsPassword;
    }
    
    /**
     * Retrieves the card layouts for ALL_BADGES from all identities.
     * @return every card layout for every identity.
     */
    public List<String> getAllCardLayouts() {
        List<String> badges = new ArrayList<String>();
        List<CardDataAndIdentity> badgesWithIdentities = getCardLayoutsForAllIdentities();
        for (CardDataAndIdentity badge: badgesWithIdentities) {
        	badges.add(badge.cardData);
        }
        return badges;
    }


    Map<String, Certificate> getAllKeyIDsAndCertData()
    {
        Map<String, Certificate> returnVal = new HashMap<>();
        KeyStore keyStore = null;

        try
        {
            keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return returnVal;
        }

        Identities idMap = getIdentitiesMap();
        if (null != idMap) {
            Collection<Identity> valueSet = idMap.values();
            Iterator<Identity> iter = valueSet.iterator();
            while(iter.hasNext()) {
                Identity idd = iter.next();
                Map<String, String> map = idd.getCertificates();
                Set<Map.Entry<String, String>> set = map.entrySet();
                Iterator<Map.Entry<String, String>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String,String> entry = iterator.next();
                    // Keys are keystore aliases, not certificate names. The value is null when the
                    // alias is no longer in the keystore.
                    String GUID = entry.getValue();
                    if (GUID != null)
                    {
                        try
                        {
                            Certificate certificate = keyStore.getCertificate(GUID);
                            returnVal.put(GUID, certificate);
                        }
                        catch (KeyStoreException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        
        return returnVal;
    }

    /**
     * Retrieves the card layouts for ALL_BADGES from the specified identity.
     * @param identity identity name to load from.
     * @return the card layout for the identity with name identity.
     */
    public String getCardLayoutDataForIdentity(String identity) {
        // Empty string when the identity is absent, but null when it exists without a stored
        // layout.
        String badge = "";
        Identities idMap = getIdentitiesMap();
        if (idMap.hasIdentity(identity)) {
            Identity idd = idMap.getIdentity(identity);
            IdentityAttributes attrs = idd.getCardLayouts();
            badge = attrs.get(ALL_BADGES);
        }
        return badge;
    }

    /**
     * Retrieves the card layouts for ALL_BADGES from all identities.
     * @return every card layout for every identity.
     */
    public List<CardDataAndIdentity> getCardLayoutsForAllIdentities() {
        List<CardDataAndIdentity> badgesWithIdentities = new ArrayList<CardDataAndIdentity>();
        Identities idMap = getIdentitiesMap();
        // Get list of identity names
        Set<String> identitySet = idMap.keySet();
        for (String identity : identitySet) {
        	String badge = getCardLayoutDataForIdentity(identity);
        	// Skips both the null and the empty results of getCardLayoutDataForIdentity.
        	if (null != badge && badge.length() > 0) {
        		CardDataAndIdentity cdi = new CardDataAndIdentity();
        		cdi.cardData = badge;
        		cdi.identity = identity;
        		badgesWithIdentities.add(cdi);
        	}
        }
        return badgesWithIdentities;
    }

    /**
     * Retrieves the card layouts for ALL_BADGES from the specified identity.
     * @return every card layout for an identity.
     */
    public List<String> getCardLayoutsForIdentity(String identity) {
        List<String> badges = new ArrayList<String>();

        Identities idMap = getIdentitiesMap();
        Identity idd = idMap.getIdentity(identity);
        IdentityAttributes attrs = idd.getCardLayouts();
        // Each layout in the list includes its closing cardLayout element
        String allLayouts = attrs.get(ALL_BADGES);
        if (allLayouts != null) {
            // Worked example:
            // "<cardLayouts><cardLayout>A</cardLayout><cardLayout>B</cardLayout></cardLayouts>" is
            // cut down to the two layout elements and split into "<cardLayout>A" and
            // "<cardLayout>B", with no trailing empty piece because split drops it. Each piece
            // then regains its closing tag. The search for "<cardLayout>" does not match
            // "<cardLayouts>". Both markers must be present, otherwise substring throws
            // StringIndexOutOfBoundsException.
            allLayouts = allLayouts.substring(allLayouts.indexOf("<cardLayout>"));
            // Keep only the text before the closing cardLayouts element
            allLayouts = allLayouts.substring(0, allLayouts.indexOf("</cardLayouts>"));
            for (String cardLayout : allLayouts.split("</cardLayout>")) {
                badges.add(cardLayout+"</cardLayout>");
            }
        }

        return badges;
    }

    /**
     *
     * @return the carrier private key
     */
    @SuppressWarnings("unused")
    public String getCarrierPrivateKey() {
        return stringFromSharedPreferences(CARRIER_PRIVATE_KEY);
    }

    /**
     * Retrieves a certificate from the Android Keystore, using the container name
     * @param containername The container name (keystore alias)
     * @return The certificate for the given container name
     */
    public Certificate getCert (String containername)
    {
        Certificate cert = null;

        KeyStore keyStore = null;

        try
        {
            keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
            cert = keyStore.getCertificate(containername);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * Retrieves a certificate map from the Android Keystore using a callers criteria
     * @param desiredCredentialTypeCode The caller may be looking for a single Key or Cert
     * @return The certificate map for the given container name
     */
    public Map<String, Certificate> getCerts (int desiredCredentialTypeCode)
    {
        Map<String, Certificate> cert = new HashMap<>();

        try
        {
            KeyStore keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
            int containerCount = keyStore.size();

            // Worked example with three aliases A, B, C enumerated in that order: ENCRYPT alone
            // returns B and C, SIGN alone returns A, and ENCRYPT with SIGN returns only B. With
            // exactly one alias nothing is skipped. Aliases come from the whole Android keystore,
            // not only those in the identity map.
            boolean isMultipleReturnRequired = true;
            boolean isSign = false;

            /*
             * Encryption requests skip the first container; signing requests
             * return only the first matching container.
             */

            if (0 != (((Credential.DesiredCredential.ENCRYPT.getValue()
                    | Credential.DesiredCredential.ENCRYPT_EMAIL.getValue())
                    & desiredCredentialTypeCode))
                    && 0 == (((Credential.DesiredCredential.ALL.getValue()
                    | Credential.DesiredCredential.VALID_TIME.getValue())
                    & desiredCredentialTypeCode)) && 1 !=
                    containerCount && 0 ==
                    (Credential.DesiredCredential.IGNORE_TYPE.getValue() & desiredCredentialTypeCode))
            {
                isMultipleReturnRequired = false;
            }

            if (0 != (((Credential.DesiredCredential.SIGN.getValue()
                    | Credential.DesiredCredential.SIGN_EMAIL.getValue())
                    & desiredCredentialTypeCode))
                    && 0 == (Credential.DesiredCredential.IGNORE_TYPE.getValue() & desiredCredentialTypeCode))
            {
                isSign = true;
            }

            Enumeration<String> kAlias = keyStore.aliases();

            while (kAlias.hasMoreElements())
            {
                String aliasName = kAlias.nextElement();

                // A one-entry keystore or the IGNORE_TYPE bit always takes the entry, whatever the
                // flags computed above.
                if (isMultipleReturnRequired ||
                        (1 == containerCount) ||
                        (0 != (Credential.DesiredCredential.IGNORE_TYPE.getValue() & desiredCredentialTypeCode)))
                {
                    cert.put(aliasName, keyStore.getCertificate(aliasName));

                    if (isSign)
                    {
                        break;
                    }
                }
                else
                {
                    isMultipleReturnRequired = true; // only the first container is skipped
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * Retrieves a KeyStore.Entry from the Android Keystore, using the alias
     * @param alias The alias pointing to a KeyStore.Entry
     * @return The KeyStore.Entry pointed to by the given alias
     */
    public KeyStore.Entry getEntry(String alias, KeyStore.ProtectionParameter protectionParam)
    {
        KeyStore.Entry entry = null;

        try
        {
            KeyStore keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
            entry = keyStore.getEntry(alias, null);
        }
        catch (Exception e)
        {
            logError("Unable to get keystore entry: " + e.toString());
        }

        return entry;
    }

    /**
     * Null when the container name is unmapped or the keystore fails. An unknown identity is added
     * only to the local copy, which is not saved.
     */
    public KeyStore.Entry getEntryUsingContainerName(String containerName, String identity) {
        KeyStore.Entry entry = null;

        try {
            String alias = null;
            KeyStore keyStore = KeyStore.getInstance(ANDROIDKEYSTORE);
            keyStore.load(null);
            
            Identities idMap = getIdentitiesMap();
            if (null != idMap) {
                Identity idd = idMap.getIdentity(identity);
                if (null != idd) {
                    IdentityAttributes idAttributes = idd.getCertificates();
                    if (null != idAttributes) {
                        alias = idAttributes.get(containerName);

                        if (alias != null) {
                            // Get entry
                            entry = keyStore.getEntry(alias, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logError("Unable to get keystore entry: " + e.toString());
        }

        return entry;
    }

    /**
     * @return an Identity Agent unique ID for broadcast messages - creating one if it doesn't yet exist
     */
    public String getIdentityAgentUniqueID()
    {
        String iaUniqueID = stringFromSharedPreferences(IA_UNIQUE_ID);

        // An empty stored value counts as missing. If shared preferences are unavailable the write
        // is dropped and each call returns a fresh random ID.
        if (iaUniqueID == null || iaUniqueID.length() < 1)
        {
            /*
             * No uniqueID exists, so we need to create one:
             */

            iaUniqueID = UUID.randomUUID().toString();
            stringToSharedPreferences(IA_UNIQUE_ID, iaUniqueID);
        }

        return iaUniqueID;
    }

    /**
     * @return The PIN retry count, or the DEFAULT if none is available
     */
    public int getPinRetryCount()
    {
        // Reading with nothing stored also writes the default, so this getter can change stored
        // state.
        int pinRetryCount = DEFAULT_PIN_RETRY_COUNT;

        String hash = stringFromSharedPreferences(PIN_RETRY_COUNT);

        if (hash != null)
        {
            // indexOf gives the count directly because the list holds the hashes of 0 to 5 in
            // order. A hash made under another unique ID is not found and yields -1, which
            // pinBlocked treats as blocked and remainingAttempts reports as "-1".
            pinRetryCount = getHashedPins().indexOf(hash);
        }
        else
        {
            // No count stored yet, so store the default
            setPinRetryCount(DEFAULT_PIN_RETRY_COUNT);
        }
        return pinRetryCount;
    }

    /**
     * @return the unique ID for this salt source
     */
    public String getUniqueID()
    {
        return stringFromSharedPreferences(UNIQUE_ID);
    }

    /**
     * @return Returns true if a valid 'PinRetryCount' is stored
     */
    public boolean hasPinRetryCount()
    {
        boolean hasPinRetryCount = false;

        String hash = stringFromSharedPreferences(PIN_RETRY_COUNT);
        if (hash != null)
        {
            hasPinRetryCount = getHashedPins().indexOf(hash) != -1;

            // Rebuild hashedPins and check again
            if (!hasPinRetryCount)
            {
                // A miss may mean the unique ID changed after the cache was built, so the cache is
                // rebuilt from the current ID before giving up.
                hashedPins = null;
                hasPinRetryCount = getHashedPins().indexOf(hash) != -1;
            }
        }

        return hasPinRetryCount;
    }

    /**
     * @param identity the name of the identity.
     * @return true if the identity is found in the keystore.
     */
    public boolean isIdentityPresent(String identity) {
        boolean present = false;
        Identities idd = getIdentitiesMap();
        if (null != idd) {
            present = idd.hasIdentity(identity);
        }
        return present;
    }
    
    /**
     * @return Integer number of identities stored in the system.
     */
    public int numberOfIdentities() {
        int number = -1;
        Identities idd = getIdentitiesMap();
        if (null != idd) {
            number = idd.keySet().size();
        }
        return number;
    }

    /**
     * Tests whether the PIN is blocked
     * @return Returns a boolean - Whether PIN retry count shows PIN blocked or not.
     */
    public boolean pinBlocked()
    {
        boolean pinIsBlocked = false;

        // A -1 from an unrecognised hash also counts as blocked.
        if (getPinRetryCount() <= 0)
        {
            pinIsBlocked = true;
        }

        return pinIsBlocked;
    }

    /**
     *
     * @return returns the number of remaining PIN attempts
     */
    public String remainingAttempts()
    {
        String remaining = Integer.valueOf(getPinRetryCount()).toString();
        return remaining;
    }
    
    /**
     * Sets card layout for the identity.
     * @param layout
     * @param identity identity name.
     * @return whether the identities map was stored successfully.
     */
    public boolean setCardLayoutDataForIdentity(String layout, String identity) {
        
        // Replaces the whole layout map of the identity, creating the identity if it is new.
        IdentityAttributes attrs = new IdentityAttributes();
        attrs.put(ALL_BADGES, layout);

        Identities idMap = getIdentitiesMap();
        Identity idd = idMap.getIdentity(identity);
        idd.addCardLayouts(attrs);

        return setIdentitiesMap(idMap);
    }

    /**
     * Stores the carrier private key
     */
    @SuppressWarnings("unused")
    public void setCarrierPrivateKey(String carrierPrivateKey)
    {
        stringToSharedPreferences(CARRIER_PRIVATE_KEY, carrierPrivateKey);
    }

    /**
     * Sets a password, hashed with SHA-256, salted by the unique ID for this system
     * @param password Password to be set
     * @param isSOPIN Whether this is the SOPIN - the alternative is the PIN
     */
    public void setPassword(String password, boolean isSOPIN)
    {
        // If hashing fails the hash is null and the stored key is removed, so existsPassword then
        // reports false.
        String hash = getHash(password);

        if (isSOPIN)
        {
            stringToSharedPreferences(SOPIN, hash);
        }
        else
        {
            stringToSharedPreferences(PIN, hash);
        }
        // Reset the retry count for the PIN only, not for the SOPIN
        if (!isSOPIN) {
            setPinRetryCount(DEFAULT_PIN_RETRY_COUNT);
        }
    }

    /**
     * Sets the uniqueID, replacing any existing one
     * @param uniqueID the uniqueID to set
     */
    public void setUniqueID(String uniqueID)
    {
        stringToSharedPreferences(UNIQUE_ID, uniqueID);
        // The cached retry-count hashes were salted with the old ID
        hashedPins = null;
    }

    /**
     * Function to verify a password
     * @param password Password to be verified
     * @param isSOPIN Whether this is the SOPIN - the alternative is the PIN
     * @return Returns a boolean - whether a password has been verified or not
     */
    public boolean verifyPassword(String password, boolean isSOPIN)
    {
        boolean verified;

        String hash = getHash(password);
        String key;

        if (isSOPIN)
        {
            if ((key = stringFromSharedPreferences(SOPIN)) == null)
            {
                key = getHash("12345678");
            }
        }
        else
        {
            key = stringFromSharedPreferences(PIN);
        }

        if (key == null)
        {
            verified = false;
        }
        else
        {
            verified = hash.equals(key);

            // Only the PIN touches the retry count. A correct PIN still returns true while blocked
            // but does not restore the count, so callers check pinBlocked separately.
            if (!isSOPIN)
            {
                if (!verified)
                {
                    decrementPinRetryCount();
                }
                else if (!pinBlocked())
                {
                    setPinRetryCount(DEFAULT_PIN_RETRY_COUNT);
                }
            }
        }

        return verified;
    }
}
