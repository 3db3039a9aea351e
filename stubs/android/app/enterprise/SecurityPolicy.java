// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificates, credential storage and encryption settings of one scope (the device, or one
 * container), kept in memory. Certificates are parsed for real: "CERT" is X.509 data, "PKCS12" a
 * key store opened with the given password; data that doesn't parse is refused.
 */
public class SecurityPolicy {
    /** Credential storage status: unlocked and usable. */
    private static final int STORAGE_NO_ERROR = 1;
    /** Credential storage status: never unlocked (or reset since). */
    private static final int STORAGE_UNINITIALIZED = 3;

    /** Certificates by store ("USRCERT_", "CACERT_" or "keystore" + number), then by name. */
    private static final Map<String, Map<String, Certificate>> sStores = new HashMap<>();
    private static final Map<String, Boolean> sSettings = new HashMap<>();
    private static final Map<Integer, Integer> sStorageStatus = new HashMap<>();
    /** Password, message and callable numbers of the device lockout; null while not locked out. */
    private static Object[] sLockout;

    private final Context mContext;
    private final int mScope;

    public SecurityPolicy(Context context, int scope) {
        mContext = context;
        mScope = scope;
    }

    private Map<String, Certificate> store(String name) {
        String key = mScope + "/" + name;
        Map<String, Certificate> store = sStores.get(key);
        if (store == null) {
            store = new LinkedHashMap<>();
            sStores.put(key, store);
        }
        return store;
    }

    private static Certificate parse(String type, byte[] data, String password) throws Exception {
        if ("PKCS12".equals(type)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            return aliases.hasMoreElements() ? keyStore.getCertificate(aliases.nextElement()) : null;
        }
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    private boolean install(String store, String type, byte[] data, String name, String password) {
        try {
            Certificate certificate = parse(type, data, password);
            if (certificate == null || name == null) {
                return false;
            }
            store(store).put(name, certificate);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** "PKCS12" data goes to the user certificates, anything else to the CA certificates. */
    public boolean installCertificate(String type, byte[] data, String name, String password) {
        synchronized (SecurityPolicy.class) {
            return install("PKCS12".equals(type) ? "USRCERT_" : "CACERT_", type, data, name, password);
        }
    }

    public boolean installCertificateToKeystore(String type, byte[] data, String name,
            String password, int keystore) {
        synchronized (SecurityPolicy.class) {
            return install("keystore" + keystore, type, data, name, password);
        }
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo info, int keystore) {
        synchronized (SecurityPolicy.class) {
            return info != null && store("keystore" + keystore).values().remove(info.getCertificate());
        }
    }

    public List<String> getInstalledCertificateNames(String prefix) {
        synchronized (SecurityPolicy.class) {
            return new ArrayList<>(store(prefix).keySet());
        }
    }

    /** Looks in the user certificates first, then in the CA certificates. */
    public CertificateInfo getInstalledCertificate(String name) {
        synchronized (SecurityPolicy.class) {
            Certificate certificate = store("USRCERT_").get(name);
            if (certificate == null) {
                certificate = store("CACERT_").get(name);
            }
            return certificate == null ? null : new CertificateInfo(certificate);
        }
    }

    public boolean removeCertificate(String name, String prefix) {
        synchronized (SecurityPolicy.class) {
            return store(prefix).remove(name) != null;
        }
    }

    public int getCredentialStorageStatus() {
        synchronized (SecurityPolicy.class) {
            Integer status = sStorageStatus.get(mScope);
            return status == null ? STORAGE_UNINITIALIZED : status;
        }
    }

    public void unlockCredentialStorage(String password) {
        synchronized (SecurityPolicy.class) {
            sStorageStatus.put(mScope, STORAGE_NO_ERROR);
        }
    }

    /** Drops every certificate of this scope and leaves the storage uninitialized. */
    public void resetCredentialStorage() {
        synchronized (SecurityPolicy.class) {
            for (String key : new ArrayList<>(sStores.keySet())) {
                if (key.startsWith(mScope + "/")) {
                    sStores.remove(key);
                }
            }
            sStorageStatus.remove(mScope);
        }
    }

    private boolean set(String key, boolean value) {
        sSettings.put(mScope + "/" + key, value);
        return true;
    }

    private boolean get(String key) {
        return Boolean.TRUE.equals(sSettings.get(mScope + "/" + key));
    }

    public void setRequireDeviceEncryption(ComponentName admin, boolean require) {
        synchronized (SecurityPolicy.class) {
            set("requireDeviceEncryption", require);
        }
    }

    public boolean getRequireDeviceEncryption(ComponentName admin) {
        synchronized (SecurityPolicy.class) {
            return get("requireDeviceEncryption");
        }
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        synchronized (SecurityPolicy.class) {
            set("requireStorageCardEncryption", require);
        }
    }

    public boolean getRequireStorageCardEncryption(ComponentName admin) {
        synchronized (SecurityPolicy.class) {
            return get("requireStorageCardEncryption");
        }
    }

    public void setInternalStorageEncryption(boolean encrypt) {
        synchronized (SecurityPolicy.class) {
            set("internalEncryption", encrypt);
        }
    }

    public boolean isInternalStorageEncrypted() {
        synchronized (SecurityPolicy.class) {
            return get("internalEncryption");
        }
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        synchronized (SecurityPolicy.class) {
            set("externalEncryption", encrypt);
        }
    }

    public boolean isExternalStorageEncrypted() {
        synchronized (SecurityPolicy.class) {
            return get("externalEncryption");
        }
    }

    public boolean enableRebootBanner(boolean enable) {
        synchronized (SecurityPolicy.class) {
            return set("rebootBanner", enable);
        }
    }

    public boolean isRebootBannerEnabled() {
        synchronized (SecurityPolicy.class) {
            return get("rebootBanner");
        }
    }

    /** Removes this app's accounts of the type; true when all of them went. */
    public boolean removeAccountsByType(String type) {
        AccountManager manager = AccountManager.get(mContext);
        boolean removed = true;
        try {
            for (android.accounts.Account account : manager.getAccountsByType(type)) {
                removed &= manager.removeAccountExplicitly(account);
            }
        } catch (SecurityException e) {
            removed = false;
        }
        return removed;
    }

    /** Records the lockout; refused without a password. */
    public boolean lockoutDevice(String password, String message, List<String> phoneNumbers) {
        synchronized (SecurityPolicy.class) {
            if (password == null) {
                return false;
            }
            sLockout = new Object[]{password, message, phoneNumbers == null ? null : new ArrayList<>(phoneNumbers)};
            return true;
        }
    }

    /** False when the device is not locked out. */
    public boolean removeDeviceLockout() {
        synchronized (SecurityPolicy.class) {
            boolean lockedOut = sLockout != null;
            sLockout = null;
            return lockedOut;
        }
    }

    /** A stand-in cannot wipe the device: refused. */
    public boolean wipeDevice(int flags) {
        return false;
    }

    /** A stand-in cannot power the device off: nothing happens. */
    public void powerOffDevice() {
    }
}
