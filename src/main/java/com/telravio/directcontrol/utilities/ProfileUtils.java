/*
 * Stores profile dictionaries as binary property list files in an app-private "profiles"
 * directory, one file per profile. Each file is named by the Base64 form of the profile
 * identifier, with '/' swapped for '_'. saveProfile replaces any file with that name, and
 * removeProfile deletes one by identifier. getAllProfiles parses every file back through readFile.
 * decodeBase64 reverses the name encoding, so a file from getProfileFile can be mapped back to its
 * identifier.
 */
package com.telravio.directcontrol.utilities;

import android.content.Context;
import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ProfileInfo;
import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ProfileUtils {

    private static final String TAG = "ProfileUtils";

    private static final String FOLDER = "profiles";

    private ProfileUtils() {
    }

    /**
     * Any file already stored under the same encoded identifier is deleted first, so saving an
     * identifier again overwrites rather than duplicates. A write failure is only logged, and the
     * method returns normally.
     */
    public static void saveProfile(Context context, NSDictionary profile){
        ProfileInfo pi = new ProfileInfo(profile);
        LogUtil.info(TAG, "Save profile to local: " + pi.getIdentifier());
        
        File path = context.getDir(FOLDER, Context.MODE_PRIVATE);

        // the file name is the Base64 form of the profile identifier
        String identifier = encodeBase64(pi.getIdentifier());
        File file = new File(path, identifier);
        if(file.exists()){
            file.delete();
        }
        file.setLastModified(System.currentTimeMillis());
        
        try {
            BinaryPropertyListWriter.write(file, profile);
        } catch (IOException e) {
            LogUtil.warning(TAG, "Write profile error", e);
        }
    }
    
    /**
     * Pass the raw identifier, not a file name: it is encoded here the same way saveProfile
     * encodes it. If no file exists under that name, nothing happens.
     */
    public static void removeProfile(Context context, String identifier){
        LogUtil.info(TAG, "Remove profile from local: " + identifier);
        
        File path = context.getDir(FOLDER, Context.MODE_PRIVATE);
        identifier = encodeBase64(identifier);
        File file = new File(path, identifier);
        if(file.exists()){
            file.delete();
        }
    }
    
    public static void removeAllProfiles(Context context){
        LogUtil.info(TAG, "Remove all profiles from local");
        
        File path = context.getDir(FOLDER, Context.MODE_PRIVATE);
        File[] list = path.listFiles();
        for(File file : list){
            file.delete();
        }
    }


    /**
     * A file that cannot be read or parsed gives null from readFile and is skipped, so the list
     * can be shorter than the number of files.
     */
    public static List<NSDictionary> getAllProfiles(Context context){
        File path = context.getDir(FOLDER, Context.MODE_PRIVATE);
        File[] list = path.listFiles();
        List<NSDictionary> results = new ArrayList<NSDictionary>();
        for(File file : list){
            NSDictionary profile = readFile(file.getAbsolutePath());
            if(profile != null){
                results.add(profile);
            }
        }
        
        return results;
    }

    /**
     * Returns the raw files, whose names are encoded identifiers that decodeBase64 can turn back
     * into identifiers.
     */
    public static File[] getProfileFile(Context context){
        File path = context.getDir(FOLDER, Context.MODE_PRIVATE);
        return path.listFiles();
    }

    /**
     * Reads the file into a buffer sized to its length and parses it as a binary property list.
     * Any exception, including a root that is not a dictionary failing the cast, is logged and
     * yields null. The stream is closed in every case.
     */
    public static NSDictionary readFile(String fileName) {
        NSDictionary data = null;
        FileInputStream fis = null;
        File mFile = new File(fileName);
        try {
            byte lb[] = new byte[(int) mFile.length()];
            fis = new FileInputStream(mFile);
            int len = fis.read(lb);
            LogUtil.debug(TAG, "readLen="+len);
            data = (NSDictionary) BinaryPropertyListParser.parse(lb);
        } catch (Exception e) {
            LogUtil.debug(TAG, e);
            e.printStackTrace();
        }finally{
            IOUtils.closeSilently(fis);
        }
        return data;
    }
    
    /**
     * Undoes encodeBase64 by turning '_' back into '/' before decoding and reading the bytes as
     * UTF-8. For example, the file name "YWJj\n" gives "abc".
     */
    public static String decodeBase64(String data){
        byte[] bytes = Base64.decode(data.replace('_', '/'), Base64.DEFAULT);
        String value = null;
        try {
            value = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.error(TAG, e);
        }
        
        return value;
    }
    
    private static String encodeBase64(String value){
        // Base64.DEFAULT wraps long output and ends it with a newline, so "abc" becomes "YWJj\n"
        // and that newline is part of every file name.
        // A '/' would make the name a path, so it is written as '_' (not in the Base64 alphabet).
        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT).replace('/', '_');
    }
}
