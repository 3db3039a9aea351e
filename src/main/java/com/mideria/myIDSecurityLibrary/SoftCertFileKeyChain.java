package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Key chain kept in one file at KeystoreLocation.getKeystoreLocation(). Each item is a byte array
 * under a string ID. The items are held as given: callers encrypt secrets (private keys, PIN
 * protected keys) before storing them. Every change rewrites the whole file through a temporary
 * file, so a failed write leaves the previous contents in place.
 */
final class SoftCertFileKeyChain
{
    private static final int ITEM_ID_LENGTH = 20;
    /**
     * Generated IDs use lower case letters and digits only, so they never begin with the upper
     * case prefixes (AKC, AWP, AWIFI, MI) that mark certificates held outside this file.
     */
    private static final String ITEM_ID_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static SoftCertFileKeyChain sKeyChain;

    private final File mFile;
    private final HashMap<String, byte[]> mItems;
    private final SecureRandom mRandom = new SecureRandom();

    private SoftCertFileKeyChain(File file, HashMap<String, byte[]> items)
    {
        mFile = file;
        mItems = items;
    }

    /**
     * One instance per key chain location, shared by all callers. Returns null when the location's
     * folder cannot be created or the existing file cannot be read, so unreadable data is never
     * overwritten.
     */
    static synchronized SoftCertFileKeyChain getSoftCertFileKeyChain()
    {
        File file = new File(KeystoreLocation.getKeystoreLocation());
        if ((sKeyChain != null) && sKeyChain.mFile.equals(file))
        {
            return sKeyChain;
        }

        sKeyChain = null;
        File folder = file.getParentFile();
        if ((folder != null) && !folder.exists() && !folder.mkdirs())
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getSoftCertFileKeyChain: Unable to create key chain folder");
            return null;
        }

        HashMap<String, byte[]> items = file.exists() ? readItems(file) : new HashMap<String, byte[]>();
        if (items != null)
        {
            sKeyChain = new SoftCertFileKeyChain(file, items);
        }
        return sKeyChain;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, byte[]> readItems(File file)
    {
        HashMap<String, byte[]> items = null;
        try (FileInputStream fileIn = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fileIn))
        {
            items = (HashMap<String, byte[]>) in.readObject();
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertFileKeyChain: Failed to read key chain: " + e.toString());
        }
        return items;
    }

    private boolean writeItems()
    {
        File temporary = new File(mFile.getPath() + ".tmp");
        try (FileOutputStream fileOut = new FileOutputStream(temporary);
             ObjectOutputStream out = new ObjectOutputStream(fileOut))
        {
            out.writeObject(mItems);
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertFileKeyChain: Failed to write key chain: " + e.toString());
            temporary.delete();
            return false;
        }

        if (!temporary.renameTo(mFile))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertFileKeyChain: Failed to replace key chain file");
            temporary.delete();
            return false;
        }
        return true;
    }

    /**
     * Returns a copy of the item, or null when the ID is null or no such item exists.
     */
    synchronized byte[] getKeyChainItemForID(String itemID)
    {
        byte[] data = (itemID == null) ? null : mItems.get(itemID);
        return (data == null) ? null : data.clone();
    }

    synchronized boolean hasKeyChainItemForID(String itemID)
    {
        return (itemID != null) && mItems.containsKey(itemID);
    }

    /**
     * Adds a new item. Fails if an item with this ID already exists.
     */
    synchronized boolean createKeyChainItemForID(String itemID, byte[] data)
    {
        if ((itemID == null) || (data == null) || mItems.containsKey(itemID))
        {
            return false;
        }
        return storeItem(itemID, data);
    }

    /**
     * Adds the data under a newly generated ID and returns that ID, or null if the write fails.
     */
    synchronized String createKeyChainItemForData(byte[] data)
    {
        if (data == null)
        {
            return null;
        }

        String itemID;
        do
        {
            StringBuilder builder = new StringBuilder(ITEM_ID_LENGTH);
            for (int i = 0; i < ITEM_ID_LENGTH; i++)
            {
                builder.append(ITEM_ID_CHARACTERS.charAt(mRandom.nextInt(ITEM_ID_CHARACTERS.length())));
            }
            itemID = builder.toString();
        } while (mItems.containsKey(itemID));

        return storeItem(itemID, data) ? itemID : null;
    }

    /**
     * Creates the item or replaces its data.
     */
    synchronized boolean updateKeyChainItemForID(String itemID, byte[] data)
    {
        if ((itemID == null) || (data == null))
        {
            return false;
        }
        return storeItem(itemID, data);
    }

    /**
     * True once no item has this ID, including when there was none. A null ID fails.
     */
    synchronized boolean deleteKeyChainItemForID(String itemID)
    {
        if (itemID == null)
        {
            return false;
        }

        byte[] previous = mItems.remove(itemID);
        if (previous == null)
        {
            return true;
        }

        if (!writeItems())
        {
            mItems.put(itemID, previous);
            return false;
        }
        return true;
    }

    private boolean storeItem(String itemID, byte[] data)
    {
        byte[] previous = mItems.put(itemID, data.clone());
        if (!writeItems())
        {
            // Keep memory in step with the file
            if (previous == null)
            {
                mItems.remove(itemID);
            }
            else
            {
                mItems.put(itemID, previous);
            }
            return false;
        }
        return true;
    }
}
