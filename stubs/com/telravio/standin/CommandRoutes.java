// Stand-in for the management server's MDM commands (part of the server stand-in, see StandInServer): the commands it queues for a device, the profiles it wraps for InstallProfile, and the acks and profile statuses it gets back.
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The MDM commands of the stand-in. Each queue method puts one operation in the device's
 * {@link Device#commands} (handed out on its next {@code POST /ios/callback}, see EnrollRoutes) and
 * returns the command's id, the "cmdUid" the device acknowledges:
 * <pre>
 * String id = CommandRoutes.installProfile(device, profileJson);   // InstallProfile
 * CommandRoutes.removeProfile(device, "com.telravio.MDM");          // RemoveProfile (unenroll)
 * CommandRoutes.deviceLock(device); CommandRoutes.eraseDevice(device);
 * CommandRoutes.clearPasscode(device, null); CommandRoutes.enforcePasswordChange(device);
 * CommandRoutes.ack(device, id);                 // the device's answer to the command, or null
 * CommandRoutes.profileStatus(device, "com.telravio.mobile.passcode");   // from its latest report
 * </pre>
 * InstallProfile carries the profile as the client reads it: a CMS SignedData (signed with the
 * server's own profile-signing key) whose content is the profile's JSON property list in UTF-16LE,
 * Base64-encoded.
 */
public final class CommandRoutes {

    private static KeyPair sSigningKey;
    private static X509Certificate sSigningCert;

    private CommandRoutes() {
    }

    /** Queues InstallProfile with the profile (its JSON text) wrapped as the client reads it. */
    public static String installProfile(Device device, String profileJson) {
        return queue(device, "InstallProfile", "content", wrapProfile(profileJson));
    }

    /** Queues InstallProfile whose content is given as is (e.g. a malformed one). */
    public static String installRawProfile(Device device, String content) {
        return queue(device, "InstallProfile", "content", content);
    }

    public static String removeProfile(Device device, String identifier) {
        return queue(device, "RemoveProfile", "identifier", identifier);
    }

    public static String deviceLock(Device device) {
        return queue(device, "DeviceLock", null, null);
    }

    public static String eraseDevice(Device device) {
        return queue(device, "EraseDevice", null, null);
    }

    /** Queues ClearPasscode; a null password asks the device to clear it without setting a new one. */
    public static String clearPasscode(Device device, String password) {
        return queue(device, "ClearPasscode", "Password", password);
    }

    public static String enforcePasswordChange(Device device) {
        return queue(device, "EnforcePasswordChange", null, null);
    }

    /** Base64 of a CMS SignedData whose encapsulated content is the profile JSON in UTF-16LE. */
    public static String wrapProfile(String profileJson) {
        try {
            synchronized (CommandRoutes.class) {
                if (sSigningKey == null) {
                    KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
                    keys.initialize(2048);
                    KeyPair key = keys.generateKeyPair();
                    X500Name name = new X500Name("CN=Stand-in profile signing");
                    long now = System.currentTimeMillis();
                    ContentSigner self = new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
                    X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                            new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), name, key.getPublic()).build(self);
                    sSigningCert = new JcaX509CertificateConverter().getCertificate(holder);
                    sSigningKey = key;
                }
            }
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(sSigningKey.getPrivate());
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(signer, sSigningCert));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(sSigningCert)));
            byte[] content = profileJson.getBytes(StandardCharsets.UTF_16LE);
            byte[] cms = generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
            return Base64.getEncoder().encodeToString(cms);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot wrap the profile", e);
        }
    }

    /** The device's acknowledgement of a command (single or within an "ACKS" list), or null. */
    public static JSONObject ack(Device device, String cmdUid) {
        synchronized (device.acks) {
            for (JSONObject body : device.acks) {
                if (cmdUid.equals(body.optString("cmdUid"))) {
                    return body;
                }
                JSONArray list = body.optJSONArray("ACKS");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject one = list.optJSONObject(i);
                    if (one != null && cmdUid.equals(one.optString("cmdUid"))) {
                        return one;
                    }
                }
            }
        }
        return null;
    }

    /** The report of a profile in the device's latest report that lists its profiles, or null. */
    public static JSONObject profileStatus(Device device, String profileId) {
        synchronized (device.reports) {
            for (int i = device.reports.size() - 1; i >= 0; i--) {
                JSONObject profiles = device.reports.get(i).optJSONObject("ClientAppProfiles");
                if (profiles != null) {
                    return profiles.optJSONObject(profileId);
                }
            }
        }
        return null;
    }

    private static String queue(Device device, String operation, String key, String value) {
        String cmdUid = UUID.randomUUID().toString();
        try {
            JSONObject command = new JSONObject().put("cmdUid", cmdUid).put("operation", operation).put("UDID", device.udid);
            if (key != null && value != null) {
                command.put(key, value);
            }
            device.commands.add(command);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return cmdUid;
    }
}
