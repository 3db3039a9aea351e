/*
 * Keeps an in-memory index from identity names to the item IDs of their stored certificates,
 * private keys, carrier data, PIN policy, card layout and provisioning flag. The index is a
 * three-level HashMap: Identities maps a name to an Identity, an Identity maps a section key to
 * IdentityAttributes, and IdentityAttributes maps a container ID or fixed key to an item ID. Each
 * public method reaches the inherited mSerializeableMap, casts it to Identities, and reads,
 * replaces or deletes entries in one section. Deleting methods only drop the index entries and
 * hand back the removed item IDs so the caller can delete the items themselves. Per-device data
 * lives under an identity named IDENTITY_AGENT_ID followed by a serial number.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
final class SoftCertIdentitiesMap extends SoftCertSerializeableMap 
{
	final static String MOBILE_IRON_PREFIX = "MI";
	final static String ANDROID_KEY_CHAIN_PREFIX = "AKC";
	final static String ANDROID_WORK_PROFILE_PREFIX = "AWP";
	final static String ANDROID_WORK_PROFILE_WIFI_PREFIX = "AWIFI";

	/**
	 * Prefixed to a serial number to name the agent identity holding carrier, PIN policy and
	 * provisioning data; for serial "123" the name is "MyIDIdentityAgent.123". Bulk deletion and
	 * findFirstIdentityWithPrivateKeyContainerID skip names carrying this text.
	 */
	public final static String IDENTITY_AGENT_ID = "MyIDIdentityAgent.";
	
	/**
	 * Section keys used inside an Identity; each names one IdentityAttributes map.
	 */
	private final static String CERTIFICATES = "CERTIFICATES";
	private final static String POLICIES = "POLICIES";
	private final static String PRIVATE_KEYS = "PRIVATE_KEYS";

	/**
	 * CARRIER_ID is the entry key inside the CARRIER_ID_DATA section, and CARRIER_KEY is the
	 * container key for the carrier key inside PRIVATE_KEYS.
	 */
	private final static String CARRIER_ID = "CARRIER_ID";
	private final static String CARRIER_KEY = "CARRIER_KEY";
	private final static String CARRIER_ID_DATA = "CARRIER_ID_DATA";
	
	/**
	 * The card layout is kept as a single entry keyed ALL_BADGES inside the CARD_LAYOUT_DATA
	 * section.
	 */
	private final static String CARD_LAYOUT_DATA = "CARD_LAYOUT_DATA";
	private final static String ALL_BADGES = "ALL_BADGES";

	private final static String PIN_POLICY = "PIN_POLICY";
	private final static String PIN_POLICY_DATA = "PIN_POLICY_DATA";

	/**
	 * Provisioning is recorded only by whether HAS_BEEN_PROVISIONED exists in its section; the
	 * stored value is not read.
	 */
	private final static String HAS_BEEN_PROVISIONED = "HAS_BEEN_PROVISIONED";
	private final static String HAS_BEEN_PROVISIONED_DATA = "HAS_BEEN_PROVISIONED_DATA";
	
	/**
	 * Starts with an empty index; every method casts mSerializeableMap back to Identities, so it
	 * must always hold that type.
	 */
	public SoftCertIdentitiesMap()
	{
		mSerializeableMap = new Identities();
	}
	
	/*
		This class is a HashMap which contains one HashMap for each identity;
		an instance of a HashMap A for an identity has the following structure:
		
		A["CERTIFICATES"] is a HashMap B. For each certificate, B has an entry B[<cert container ID>] = <certificate item ID>.
		A["PRIVATE_KEYS"] is a HashMap C. For each private key, C has an entry C[<private key container ID>] = <private key item ID>.
		
		Additionally, A["CARRIER_ID_DATA"]["CARRIER_ID"] = CARRIER item ID, if carrier information has been saved.
		Additionally, A["PRIVATE_KEYS"]["CARRIER_KEY"] = CARRIER_KEY item ID, if carrier private key has been saved.
	*/
	public static class Identities extends HashMap<String, Identity> 
	{
		private static final long serialVersionUID = 6935105083756418601L;

		public void addIdentity( String applicationID, Identity applicationMap )
		{
			this.put( applicationID, applicationMap);
		}

		/**
		 * Never returns null: a missing name gets a new Identity with empty CERTIFICATES and
		 * PRIVATE_KEYS maps, which is stored. Even lookups through this method therefore add the
		 * identity to the index.
		 */
		public Identity getIdentity( String applicationID )
		{
			Identity applicationMap = this.get( applicationID );
			if ( applicationMap == null ) 
			{
				applicationMap = new Identity();
				applicationMap.addCertificates( new IdentityAttributes() );
				applicationMap.addPrivateKeys(new IdentityAttributes());
				addIdentity( applicationID, applicationMap );
			}
			return applicationMap;
		}

		public boolean hasIdentity( String applicationID )
		{
			// True only when the name maps to a non-null value; unlike getIdentity, this never
			// adds an entry, so callers check it first to avoid creating identities they are about
			// to delete from.
			return this.get( applicationID ) != null;
		}
					
		public void removeIdentity( String applicationID )
		{
			this.remove(applicationID);
		}
	}
	
	public static class IdentityAttributes extends HashMap<String, String> 
	{
		private static final long serialVersionUID = 8179601057597674326L;
	}

	public static class Identity extends HashMap<String, IdentityAttributes> 
	{
		private static final long serialVersionUID = 8878903139521293314L;

		public void addCertificates( IdentityAttributes cerificatesMap )
		{
			this.put(CERTIFICATES,cerificatesMap);
		}
		
		/**
		 * Creates and stores an empty certificates map on first access, so reads through this
		 * getter can add a section.
		 */
		public IdentityAttributes getCertificates( )
		{
			IdentityAttributes cerificatesMap = this.get(CERTIFICATES);
			if ( cerificatesMap == null )
			{
				cerificatesMap = new IdentityAttributes();
				addCertificates(cerificatesMap);
			}
			return cerificatesMap;
		}
		
		public void addPrivateKeys( IdentityAttributes privateKeysMap )
		{
			this.put( PRIVATE_KEYS, privateKeysMap);
		}

		public IdentityAttributes getPrivateKeys()
		{
			IdentityAttributes privateKeysMap = this.get(PRIVATE_KEYS);
			if ( privateKeysMap == null )
			{
				privateKeysMap = new IdentityAttributes();
				addPrivateKeys( privateKeysMap );
			}
			return privateKeysMap;
		}

		/**
		 * Policies are stored under PIN_POLICY_DATA, the same section that
		 * getPinPolicyKeyItemIDForSerialNum and replacePinPolicyKeyItemIDForSerialNum use.
		 */
		public void addPolicies( IdentityAttributes policiesMap )
		{
			this.put(PIN_POLICY_DATA, policiesMap);
		}

		public IdentityAttributes getPolicies( )
		{
			IdentityAttributes policiesMap = this.get(PIN_POLICY_DATA);
			if ( policiesMap == null )
			{
				policiesMap = new IdentityAttributes();
				addPolicies( policiesMap );
			}
			return policiesMap;
		}
		
		public void addCarriers( IdentityAttributes carriersMap )
		{
			this.put(CARRIER_ID_DATA, carriersMap);
		}
		
		public void removeCarriers()
		{
			this.remove( CARRIER_ID_DATA );
		}
		
		public void addCardLayouts( IdentityAttributes cardLayoutsMap )
		{
			this.put(CARD_LAYOUT_DATA, cardLayoutsMap);
		}
				
		public IdentityAttributes getCardLayouts()
		{
			IdentityAttributes cardLayoutsMap = this.get(CARD_LAYOUT_DATA);
			if ( cardLayoutsMap == null )
			{
				cardLayoutsMap = new IdentityAttributes();
				addCardLayouts( cardLayoutsMap );
			}
			return cardLayoutsMap;
		}
		
		public void removeCardLayouts()
		{
			this.remove( CARD_LAYOUT_DATA );
		}
		
		/**
		 * Stores the section that readHasBeenProvisioned checks for the HAS_BEEN_PROVISIONED
		 * entry.
		 */
		public void addProvisionedData( IdentityAttributes provisionMap )
		{
			this.put(HAS_BEEN_PROVISIONED_DATA, provisionMap);
		}
		
		public void removePolicies()
		{
			this.remove( PIN_POLICY_DATA );
		}
	}
	
	/**
	 * Collects every non-empty item ID in the mapKey section into keystoreIds, then swaps in a new
	 * empty map, so the section remains present but empty. The section must exist;
	 * getIdentity-created identities always have CERTIFICATES and PRIVATE_KEYS.
	 */
	private void deleteFromIdentityAllContentsForMapKeyReturningItemIDs( Identity applicationMap, String mapKey, List<String> keystoreIds )
	{
		IdentityAttributes theMap = applicationMap.get(mapKey);
		
		// Delete contents of the specified map from this identity
		for ( String containerName : theMap.keySet() )
		{
			String value = theMap.get( containerName );
			if ( value != null && value.length() != 0 )
			{
				keystoreIds.add(value);
			}			
		}
		
		// Replacing rather than clearing leaves the old map object untouched; anyone still holding
		// it keeps the old entries.
		applicationMap.put(mapKey,new IdentityAttributes());
	}	

	/**
	 * Removes one container's entry from the mapKey section and appends its item ID. An entry
	 * whose item ID is null or empty is neither reported nor removed.
	 */
	private void deleteFromIdentityContainerForMapKeyReturningItemIDs( Identity identityMap, String containerID, String mapKey, List<String> itemIDs )
	{
		IdentityAttributes theMap = identityMap.get(mapKey);
		if ( theMap != null )
		{
			String itemID = theMap.get(containerID);
			if ( itemID != null && itemID.length() != 0 )
			{
				itemIDs.add(itemID);
				theMap.remove( containerID );
			}
		}
		
	}
	
	/**
	 * Returns the item ID stored under containerID in the mapKey section, or null if the section
	 * or entry is missing. Because it goes through getIdentity, asking about an unknown name adds
	 * an empty identity.
	 */
	private String getItemIDForContainerIDMapKeyIdentityName( String containerID, String mapKey, String identityName )
	{
		Identity row = getMapForIdentityName( identityName );
		if ( row != null )
		{
			IdentityAttributes containerMap = row.get( mapKey );
			if ( containerMap != null )
			{
				// Check if the container exists in the the map and return item ID if it does
				return containerMap.get(containerID);
			}
		}
		return null;
	}
	
	/**
	 * Sets containerID to itemID in the mapKey section and returns the previous item ID, or null
	 * if there was none. If the section is missing nothing is stored and null is returned;
	 * operation only labels log messages.
	 */
	private String replaceItemIDForContainerIDMapKeyIdentityNameOperation( String itemID, String containerID, String mapKey, String identityName, String operation )
	{
		Identity row = getMapForIdentityName( identityName );
		if ( row != null )
		{
			IdentityAttributes containerMap = row.get( mapKey );
			if ( containerMap != null )
			{
				// Check if we're overwriting an existing certificate or key
				String existingItemID = containerMap.get(containerID);
				if ( existingItemID != null )
				{
					// Writing the same item ID again is logged as an error and returns null
					// without storing, so a null result does not by itself mean nothing was there
					// before.
					if ( existingItemID.equals(itemID))
					{
						MyIDSecurityLibraryPrivate.log(Log.ERROR,operation + ": item ID already set to " + itemID);
						return null;
					}
					else
					{
						MyIDSecurityLibraryPrivate.log(Log.DEBUG,operation + ": overwriting previous item ID!");
					}					
				}
				containerMap.put(containerID,itemID);
				return existingItemID;
			}
		}
		return null;
	}
	
	/**
	 * Returns null only if the index itself is null; otherwise it creates the identity when
	 * missing.
	 */
	private Identity getMapForIdentityName( String identityName )
	{
		Identity identityMap = null;
		Identities identities = (Identities) mSerializeableMap; 
		if ( identities != null )
		{
			identityMap = identities.getIdentity(identityName);
		}
		return identityMap;
	}
	
	/**
	 * Returns null if the identity is unknown, otherwise an array, possibly empty, listing
	 * certificate item IDs before private key item IDs. Both sections are left present and empty.
	 */
	public String[] deleteAllCertificatesAndPrivateKeysForIdentityName( String identityName )
	{
		String[] itemIDs = null;
		Identities identities = (Identities) mSerializeableMap; 
		if ( identities != null && identities.hasIdentity(identityName))
		{
			Identity applicationMap = identities.getIdentity( identityName );
			List<String> keystoreIdsList = new ArrayList<String>();
			deleteFromIdentityAllContentsForMapKeyReturningItemIDs( applicationMap,CERTIFICATES,keystoreIdsList);
			deleteFromIdentityAllContentsForMapKeyReturningItemIDs( applicationMap,PRIVATE_KEYS,keystoreIdsList);
			itemIDs = keystoreIdsList.toArray(new String[0]);
		}		
		return itemIDs;
	}
	
	/**
	 * Clears certificates and private keys of every identity except agent identities, so carrier
	 * keys under "MyIDIdentityAgent." names survive. Returns null only when the index is null.
	 */
	public String[] deleteAllCertificatesAndPrivateKeys()
	{
		String[] itemIDs = null;
		Identities identities = (Identities) mSerializeableMap;		 
		if ( identities != null )
		{				
			List<String> keystoreIdsList = new ArrayList<String>();
			Set<String> applicationIDs = identities.keySet();			
			for ( String identityName : applicationIDs )
			{
				// Uses contains, so a name with the agent text anywhere in it is skipped, not just
				// one starting with it.
				if ( !identityName.contains(IDENTITY_AGENT_ID))
				{					
					// The name is already a key, so getIdentity adds no key while the key set is
					// being iterated.
					Identity applicationMap = identities.getIdentity( identityName );
					deleteFromIdentityAllContentsForMapKeyReturningItemIDs( applicationMap,CERTIFICATES,keystoreIdsList);					
					deleteFromIdentityAllContentsForMapKeyReturningItemIDs( applicationMap,PRIVATE_KEYS,keystoreIdsList);
				}
			}			
			itemIDs = keystoreIdsList.toArray(new String[0]);
		}		
		return itemIDs;
	}

	/**
	 * Removes containerID from both the certificate and private key sections of one identity and
	 * returns their item IDs, certificate first. Returns null if the identity is unknown and an
	 * empty array if neither entry held a non-empty item ID.
	 */
	public String[] deleteCertificatesAndPrivateKeysForContainerIdentityName( String containerID, String applicationID )
	{
		String[] itemIDs = null;
		Identities identities = (Identities) mSerializeableMap; 
		if ( identities != null && identities.hasIdentity(applicationID))
		{
			Identity identityMap = identities.getIdentity( applicationID );
			List<String> keystoreIdsList = new ArrayList<String>();
			deleteFromIdentityContainerForMapKeyReturningItemIDs( identityMap, containerID, CERTIFICATES,keystoreIdsList);
			deleteFromIdentityContainerForMapKeyReturningItemIDs( identityMap, containerID, PRIVATE_KEYS,keystoreIdsList);
			itemIDs = keystoreIdsList.toArray(new String[0]);
		}		
		return itemIDs;
	}
	
	/**
	 * Returns the name of an identity whose PRIVATE_KEYS section holds containerID, or null.
	 * HashMap iteration order is unspecified, so with several matches any one may be returned.
	 */
	public String findFirstIdentityWithPrivateKeyContainerID( String containerID )
	{
		Iterator<String> identityIterator = getAllIdenties().iterator( );
		while ( identityIterator.hasNext() )
		{
			String applicationID = identityIterator.next( );			
			// Skips names that start with IDENTITY_AGENT_ID; the regionMatches call compares the
			// prefix only.
			if ( !applicationID.regionMatches(0, IDENTITY_AGENT_ID, 0, IDENTITY_AGENT_ID.length()))
			{
				Identity identityAttributes = getMapForIdentityName( applicationID );
				if ( identityAttributes != null )
				{
					// getPrivateKeys creates the section when absent, so this scan can add empty
					// sections.
					IdentityAttributes privateKeysMap = identityAttributes.getPrivateKeys();
					if ( privateKeysMap != null && privateKeysMap.containsKey(containerID) )
					{
						return applicationID;							
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the live key set of the index, not a copy; removing from it removes identities, and
	 * adding identities while iterating it breaks the iteration.
	 */
	public Set<String> getAllIdenties( )
	{
		Set<String> applicationIds = null;		
		Identities applicationMap = (Identities) mSerializeableMap;
		if ( applicationMap != null )
		{
			applicationIds = applicationMap.keySet();
		}		
		return applicationIds;		
	}
	
	/**
	 * Reads the single ALL_BADGES entry; null means no card layout item is recorded.
	 */
	public String getCardLayoutItemIDForIdentityName( String applicationID )
	{
		return getItemIDForContainerIDMapKeyIdentityName(ALL_BADGES,CARD_LAYOUT_DATA,applicationID);
	}
	
	/**
	 * The serial number selects the agent identity, for example "123" gives
	 * "MyIDIdentityAgent.123".
	 */
	public String getCarrierIdKeyItemIDForSerialNum( String serialNum )
	{
		return getItemIDForContainerIDMapKeyIdentityName(CARRIER_ID,CARRIER_ID_DATA,IDENTITY_AGENT_ID + serialNum );
	}
	
	public String getCarrierPrivateKeyItemIDForSerialNum( String serialNum )
	{
		return getItemIDForContainerIDMapKeyIdentityName(CARRIER_KEY,PRIVATE_KEYS,IDENTITY_AGENT_ID + serialNum);
	}
	
	public String getCertificateItemIDForContainerIDIdentityName( String containerID, String identityName )
	{
		return getItemIDForContainerIDMapKeyIdentityName( containerID, CERTIFICATES, identityName);
	}
	
	public String getPinPolicyKeyItemIDForSerialNum( String serialNum )
	{
		return getItemIDForContainerIDMapKeyIdentityName(PIN_POLICY, PIN_POLICY_DATA, IDENTITY_AGENT_ID + serialNum);
	}

	public String getPrivateKeyItemIDForContainerIDIdentityName( String containerID, String identityName )
	{
		return getItemIDForContainerIDMapKeyIdentityName( containerID, PRIVATE_KEYS, identityName );
	}
		
	/**
	 * True once writeHasBeenProvisioned has run for this serial number; asking for an unknown
	 * serial adds an empty agent identity.
	 */
	public boolean readHasBeenProvisioned( String serialNum )
	{
		return getItemIDForContainerIDMapKeyIdentityName(HAS_BEEN_PROVISIONED,HAS_BEEN_PROVISIONED_DATA, IDENTITY_AGENT_ID + serialNum) != null;
	}

	/**
	 * Drops the whole CARD_LAYOUT_DATA section and returns its ALL_BADGES item ID. Returns null if
	 * the identity is unknown, has no section, or the section had no ALL_BADGES entry.
	 */
	public String deleteCardLayoutItemIDForIdentityName( String applicationID )
	{
		String deletedItemID = null;
		Identities applicationMaps = (Identities) mSerializeableMap;
		if ( applicationMaps != null && applicationMaps.hasIdentity(applicationID))
		{
			Identity applicationMap = applicationMaps.getIdentity(applicationID);
			if ( applicationMap != null )
			{
				IdentityAttributes containerMap = applicationMap.get(CARD_LAYOUT_DATA);
				if ( containerMap != null)
				{
					// Remove the card layout				
					deletedItemID = containerMap.get(ALL_BADGES);
					applicationMap.removeCardLayouts();
				}
			}
		}		
		return deletedItemID;
	}
	
	
	/**
	 * Removes the card layout section from every identity and returns one entry per removed
	 * section, which may be null when a section had no ALL_BADGES entry. Returns null only when
	 * the index is null.
	 */
	public List<String> deleteCardLayoutItemIDsForAllIdentities( )
	{
		List<String> deletedItemIDs = null;
		Identities applicationMaps = (Identities) mSerializeableMap;
		if ( applicationMaps != null )
		{
			deletedItemIDs = new ArrayList<String>();
			Set<String> keys = applicationMaps.keySet();
			Iterator<String> i = keys.iterator( );
			while ( i.hasNext() )
			{
				String applicationID = i.next( );						
				// getIdentity on a key taken from the set adds no key, so the iterator stays
				// valid.
				Identity applicationMap = applicationMaps.getIdentity(applicationID);
				if ( applicationMap != null )
				{
					IdentityAttributes containerMap = applicationMap.get(CARD_LAYOUT_DATA);
					if ( containerMap != null)
					{
						// Remove the card layout				
						String deletedItemID = containerMap.get(ALL_BADGES);
						applicationMap.removeCardLayouts();
						deletedItemIDs.add(deletedItemID);
					}
				}
			}									
		}		
		return deletedItemIDs;
	}
	
	
	/**
	 * Puts itemID under mapKey in attrsMap and returns the previous value. Example: with
	 * ALL_BADGES mapped to "7", passing "9" stores "9" and returns "7", while passing "7" logs an
	 * error, changes nothing and returns null.
	 */
	public String replaceItemIdInMap( String itemID, IdentityAttributes attrsMap, String mapKey )
	{
		// Check if we're overwriting an existing certificate or key
		String existingItemID = attrsMap.get(mapKey);
		if ( existingItemID != null )
		{
			if ( existingItemID.equals(itemID))
			{
				MyIDSecurityLibraryPrivate.log(Log.ERROR,"replaceItemIDInMap: item ID already set to " + itemID);
				return null;
			}
			else
			{
				MyIDSecurityLibraryPrivate.log(Log.DEBUG,"replaceItemIDInMap: overwriting previous item ID!");
			}					
		}

		attrsMap.put(mapKey,itemID);
		
		return existingItemID;
	}
	
	/**
	 * Stores itemID as the identity's card layout and returns the replaced item ID. When the
	 * section does not exist yet it is created with this entry and null is returned, as for an
	 * unknown identity, which is created too.
	 */
	public String replaceCardLayoutItemIDForIdentityName( String itemID, String applicationID )
	{
		Identity applicationMap = getMapForIdentityName( applicationID );		
		if ( applicationMap != null )
		{	
			IdentityAttributes cardLayoutDataMap = applicationMap.get(CARD_LAYOUT_DATA);
			if ( cardLayoutDataMap != null )
			{
				return replaceItemIdInMap(itemID, cardLayoutDataMap, ALL_BADGES);
			}
			else
			{
				cardLayoutDataMap = new IdentityAttributes();
				cardLayoutDataMap.put(ALL_BADGES,itemID);
				applicationMap.addCardLayouts(cardLayoutDataMap);
			}
		}
		return null;
	}

	/**
	 * Same pattern as the card layout, applied to CARRIER_ID in the agent identity for this serial
	 * number.
	 */
	public String replaceCarrierIdItemIDForSerialNum( String itemID, String serialNum )
	{
		Identity applicationMap = getMapForIdentityName(IDENTITY_AGENT_ID + serialNum);		
		if ( applicationMap != null )
		{	
			IdentityAttributes carrierIDDataMap = applicationMap.get(CARRIER_ID_DATA);
			if ( carrierIDDataMap != null )
			{
				return replaceItemIdInMap(itemID, carrierIDDataMap, CARRIER_ID);
			}
			else
			{
				carrierIDDataMap = new IdentityAttributes();
				carrierIDDataMap.put(CARRIER_ID,itemID);
				applicationMap.addCarriers(carrierIDDataMap);
			}
		}
		return null;
	}
	
	/**
	 * The carrier key is kept in the agent identity's PRIVATE_KEYS section under CARRIER_KEY, so
	 * it shares that section with ordinary private keys.
	 */
	public String replaceCarrierPrivateKeyItemIDForSerialNum( String itemID, String serialNum )
	{
		return replaceItemIDForContainerIDMapKeyIdentityNameOperation( itemID,CARRIER_KEY,PRIVATE_KEYS,IDENTITY_AGENT_ID + serialNum, "replaceCarrierPrivateKeyItemIDForSerialNum" );
	}

	public String replaceCertificateItemIDForContainerIDIdentityName( String itemID, String containerID, String identityName )
	{
		return replaceItemIDForContainerIDMapKeyIdentityNameOperation( itemID,containerID,CERTIFICATES,identityName, "replaceCertificateItemIDForContainerIDIdentityName" );
	}
	
	/**
	 * Same pattern as the card layout, applied to PIN_POLICY in the agent identity's
	 * PIN_POLICY_DATA section.
	 */
	public String replacePinPolicyKeyItemIDForSerialNum( String itemID, String serialNum )
	{
		Identity applicationMap = getMapForIdentityName(IDENTITY_AGENT_ID + serialNum);		
		if ( applicationMap != null )
		{	
			IdentityAttributes pinPolicyDataMap = applicationMap.get(PIN_POLICY_DATA);
			if ( pinPolicyDataMap != null )
			{
				return replaceItemIdInMap(itemID, pinPolicyDataMap, PIN_POLICY);
			}
			else
			{
				pinPolicyDataMap = new IdentityAttributes();
				pinPolicyDataMap.put(PIN_POLICY, itemID);
				applicationMap.addPolicies(pinPolicyDataMap);
			}
		}
		return null;
	}

	public String replacePrivateKeyItemIDForContainerIDIdentityName(String itemID, String containerID, String identityName )
	{
		return replaceItemIDForContainerIDMapKeyIdentityNameOperation( itemID,containerID,PRIVATE_KEYS,identityName, "replacePrivateKeyItemIDForContainerIDIdentityName" );
	}

	/**
	 * Writes the flag only when the section is absent; once written it stays, and nothing in this
	 * class removes it.
	 */
	public void writeHasBeenProvisioned( String serialNum )
	{
		Identity applicationMap = getMapForIdentityName(IDENTITY_AGENT_ID + serialNum);		
		if ( applicationMap != null )
		{	
			IdentityAttributes provisionDataMap = applicationMap.get(HAS_BEEN_PROVISIONED_DATA);
			if ( provisionDataMap == null )
			{
				provisionDataMap = new IdentityAttributes();
				provisionDataMap.put(HAS_BEEN_PROVISIONED,"true");
				applicationMap.addProvisionedData(provisionDataMap);
			}
		}		
	}

	/**
	 * Sums certificate entries across all identities, agent ones included, counting entries whose
	 * item ID is empty as well.
	 */
	public int numberOfCertificates()
	{
		int numberInStorage = 0;
		Identities applicationMaps = (Identities) mSerializeableMap;
		if ( applicationMaps != null )
		{
			Set<String> keys = applicationMaps.keySet();
			Iterator<String> i = keys.iterator( );
			while ( i.hasNext() )
			{
				String applicationID = i.next( );						
				Identity applicationMap = applicationMaps.getIdentity(applicationID);
				if ( applicationMap != null )
				{
					IdentityAttributes container = applicationMap.get(CERTIFICATES);
					if ( container != null )
					{
						numberInStorage += container.size();
					}					
				}
			}
		}
		return numberInStorage;
	}
	
	/**
	 * Scans every PRIVATE_KEYS section and returns the first container ID whose item ID equals
	 * convertToString ignoring case. Returns an empty string, not null, when nothing matches; the
	 * string argument does not affect the result.
	 */
	public String getContainerName(String convertToString, String string) 
	{
		String containerName = "";
		String item_id;
		SoftCertIdentitiesMap itemMap = this;
		
		Identities applicationMaps = (Identities) itemMap.mSerializeableMap;
		if ( applicationMaps != null )
		{
			Set<String> keys = applicationMaps.keySet();
			Iterator<String> i = keys.iterator( );
			while ( i.hasNext() )
			{
				
				String applicationID = i.next( );						
				Identity applicationMap = applicationMaps.getIdentity(applicationID);
				if ( applicationMap != null )
				{
					IdentityAttributes container = applicationMap.get(PRIVATE_KEYS);
					if ( container != null )
					{
						Set<String> certsKeys = container.keySet();
						Iterator<String> certsKey = certsKeys.iterator( );
						while ( certsKey.hasNext() )
						{
							String container_id = certsKey.next();
							item_id = container.get( container_id );
							// Order across and within HashMaps is unspecified, so if two
							// containers share an item ID either may be returned.
							if (item_id.equalsIgnoreCase( convertToString ) )
							{
								return container_id;
							}						
						}					
					}
				}
			}
			
		}
		
		return containerName;
	}
	
	/**
	 * Output holder filled by getItemIDsForKeysAndCertificates; both arrays stay null unless that
	 * method sets them.
	 */
	public static class KeyAndCertificateItemIDs
	{
		String[] 		keyItemIDs;
		String[]		certificateItemIDs;
	}
	
	/**
	 * Gathers non-empty certificate item IDs and non-empty private key item IDs, excluding the
	 * carrier key, from all identities. Results are written into the holder only when both lists
	 * are non-empty; otherwise the holder keeps whatever it had.
	 */
	public void getItemIDsForKeysAndCertificates( KeyAndCertificateItemIDs keyAndCertificateItemIDs )
	{
		Identities applicationMaps = (Identities) mSerializeableMap;
		List<String> certificateIDs = null;
		List<String> keyItemIDs = null;
		if ( applicationMaps != null )
		{

			Set<String> keys = applicationMaps.keySet();
			Iterator<String> i = keys.iterator( );
			while ( i.hasNext() )
			{
				String applicationID = i.next( );						
				Identity applicationMap = applicationMaps.getIdentity(applicationID);
				if ( applicationMap != null )
				{
					// Uses getCertificates, which creates the section if absent, while private
					// keys below use a plain get that adds nothing.
					IdentityAttributes container = applicationMap.getCertificates();
					if ( container != null )
					{
						for ( Map.Entry<String, String> me : container.entrySet())
						{						    
							String value = me.getValue();
							if ( value != null && value.length() != 0)
							{							    
								if ( certificateIDs == null ) 
								{
									certificateIDs = new ArrayList<String>();
								}
								certificateIDs.add(value);
							}
						}
					}

					container = applicationMap.get(PRIVATE_KEYS);
					if ( container != null )
					{
						for ( String containerID : container.keySet())
						{						    
							// The carrier key is excluded, so only ordinary private key item IDs
							// are reported.
							if ( !containerID.equals(CARRIER_KEY))
							{
								String itemID = container.get(containerID);
								if ( itemID != null && itemID.length() != 0)
								{							    
									if ( keyItemIDs == null ) 
									{
										keyItemIDs = new ArrayList<String>();
									}
									keyItemIDs.add(itemID);
								}
							}
						}
					}
				}
			}
		}
		// If there are certificates but no keys, or the reverse, neither array is set.
		if ( certificateIDs != null &&  keyItemIDs != null )
		{
			keyAndCertificateItemIDs.certificateItemIDs = certificateIDs.toArray(new String[0]);			
			keyAndCertificateItemIDs.keyItemIDs = keyItemIDs.toArray(new String[0]);
		}
	}
	
	/**
	 * Lists certificate container IDs from every identity, agent ones included; a container ID
	 * used in two identities appears twice. Returns an empty list, never null.
	 */
	public List<String> getContainerIDsForAllCertificates()
	{
		List<String> containerIDs = new ArrayList<String>();
		Identities applicationMaps = (Identities) mSerializeableMap;		
		if ( applicationMaps != null )
		{
			for ( Map.Entry<String, Identity> me : applicationMaps.entrySet() )
			{
				Identity identityMap = me.getValue();				
				IdentityAttributes certificates = identityMap.get(CERTIFICATES);
				if ( certificates != null )
				{
					containerIDs.addAll( certificates.keySet() );
				}
			}
		}		
		return containerIDs;
	}

	/**
	 * Lists private key container IDs from every identity except the CARRIER_KEY entries; like the
	 * certificate version it can contain duplicates and is never null.
	 */
	public List<String> getContainerIDsForAllPrivateKeys()
	{
		List<String> containerIDs = new ArrayList<String>();
		Identities applicationMaps = (Identities) mSerializeableMap;		
		if ( applicationMaps != null )
		{
			for ( Map.Entry<String, Identity> me : applicationMaps.entrySet() )
			{
				Identity identityMap = me.getValue();				
				IdentityAttributes certificates = identityMap.get(PRIVATE_KEYS);
				if ( certificates != null )
				{
					for ( String containerID : certificates.keySet() )
					{						
						if ( !containerID.equals(CARRIER_KEY) )
						{
							containerIDs.add( containerID );
						}
					}
					
				}
			}
		}		
		return containerIDs;
	}
	
}
