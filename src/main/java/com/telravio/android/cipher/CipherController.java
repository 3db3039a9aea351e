/*
 * Wraps string encryption by packing the ciphertext and the id of the manager that produced it
 * into a small JSON object, and reverses that on read. encrypt takes the OS-appropriate manager
 * from CipherFactory and switches to a second manager when the first returns null. decrypt reads
 * the stored type back to pick the same manager. init must run with an Application context before
 * getInstance is first called.
 */
package com.telravio.android.cipher;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CipherController {
    private static final String TAG = "CipherController";

    public static final String ENCRYPTED_TYPE = "EncryptedType";
    public static final String ENCRYPTED_TEXT = "EncryptedText";

    /**
     * Static so getInstance can build the instance from the context init stored; while it is null,
     * the constructor throws.
     */
    private static Context mAppContext = null;
    private static volatile CipherController mInstance = null;

    private CipherController(Context context){
        if(context == null){
            throw new RuntimeException("you must init CipherController");
        }
        if(!(context instanceof Application)){
            throw new RuntimeException("must use an ApplicationContext");
        }
        mAppContext = context;
    }

    public static CipherController getInstance(){
        if(mInstance == null){
            synchronized (CipherController.class){
                if(mInstance == null){
                    mInstance = new CipherController(mAppContext);
                }
            }
        }
        return mInstance;
    }

    public static void init(@NonNull Context context){
        mInstance = new CipherController(context);
    }

    public String encrypt(String textToEncrypt){
        StringBuilder sb = new StringBuilder();
        int type = encrypt(textToEncrypt, sb);
        // Any type id of 0 or more means success; -1 means blank input or a JSON error, and the
        // input is returned as-is.
        if(type >= 0){//success to encrypt and return the value.
            return sb.toString();
        }else{
            return textToEncrypt;
        }
    }

    private int encrypt(String text, @NonNull StringBuilder encryptedJson){
        if(StringUtils.isNoneBlank(text)){
            CipherManager manager = CipherFactory.getManager(mAppContext);
            String encryptedHex = manager.encrypt(text);
            if(encryptedHex == null){
                // type 0 selects the default manager
                manager = CipherFactory.getManager(mAppContext, CipherManagerDefault.ENCRYPT_TYPE_ID);
                encryptedHex = manager.encrypt(text);
            }
            JSONObject json = new JSONObject();
            try {
                json.put(ENCRYPTED_TEXT, encryptedHex);
                json.put(ENCRYPTED_TYPE, manager.getEncryptType());
                encryptedJson.append(json.toString());
                return manager.getEncryptType();
            } catch (JSONException e) {
                LogUtil.error(TAG,"encrypt failed:", e );
            }
        }
        return -1;
    }

    public String decrypt(String textToDecrypt){
        if(StringUtils.isNoneBlank(textToDecrypt)) {
            try {
                JSONObject json = new JSONObject(textToDecrypt);
                // Text that is not JSON with both fields, such as a value stored before this
                // format, raises JSONException and comes back unchanged; CipherManagerM.decrypt
                // can still return null on a cipher error.
                String encryptedHex = json.getString(ENCRYPTED_TEXT);
                int type = json.getInt(ENCRYPTED_TYPE);
                CipherManager manager = CipherFactory.getManager(mAppContext, type);
                return manager.decrypt(encryptedHex);
            } catch (JSONException e) {
                LogUtil.error(TAG,"decrypt failed as it's in old format", e );
            }
        }
        return textToDecrypt;
    }
}
