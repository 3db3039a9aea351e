// Stand-in for the management server's authenticator (OATH profile) paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Account;
import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OATH (authenticator) profiles a stand-in server keeps for each device, and the paths the
 * client calls on them. Device paths need an enrolled device proving itself, otherwise 401.
 * <pre>
 * AuthenticatorRoutes otp = server.authenticator();   // installed on every server
 * otp.profiles(udid)                    // the device's profiles, in order of adding (server format)
 * otp.submitted()                       // every code submission: {"Path","Uuid","Code","Valid"}
 * Map&lt;String, String&gt; push = otp.mfaRequest(udid, "Payroll");   // an MFA request: the push data to deliver
 * Map&lt;String, String&gt; note = otp.message(udid, "Hello");         // a message notification's push data
 *                                       // (each also queued as a client command, see ClientCommandRoutes)
 * otp.answers()                         // the device's answers to MFA requests: {"ChallengeAnswer","UserAccepted","Valid"}
 * otp.responses()                       // SubmitGenericMobileNotificationUserResponse bodies
 * AuthenticatorRoutes.totp(base32, "Sha1", 6, 30, millis)   // the code the server expects
 * otp.challengeSaves(true)              // from now on a save (and a password change) must pass an MFA challenge first
 * otp.addProfile(user, "Example", "ann@example.test", base32)   // an account the user's devices get (TOTP, SHA-1, 6 digits, 30 s)
 * </pre>
 * Each device has the user's mobile authenticator profile (IsCma true, a secret made by the server)
 * and the user's accounts added with {@link #addProfile} besides the profiles it saved; MFA
 * requests are answered with the former's code.
 * <ul>
 * <li>{@code GET /oath/GetProfileListForDevice}: {"success":true,"Result":{"Results":[{"Row":{Uuid,
 * Issuer, AccountName, Base32Secret, Base64Secret, Algorithm, Digits, Period, Type, Version,
 * AuthEndPointUrl}}]}}.</li>
 * <li>{@code POST /oath/SaveProfile} (JSON profile; with a Uuid it updates that profile): checks the
 * profile (a secret that isn't Base32, an unknown algorithm or type, digits outside 6..8 or a period
 * under 1 are refused with success false and a Message; an unknown Uuid too), keeps it and answers
 * Result = the kept profile (Issuer, AccountName, Period, Digits, Algorithm, Type, Uuid, Version).
 * When told to ({@link #challengeSaves}), a save needs the id of a completed challenge in the
 * X-CFY-CHALLENGEID header: without one it is refused with {"success":false,"ErrorID":
 * "ChallengeRequired","Message","Result":{"ChallengeId"}}, with one that isn't completed (or was
 * used) with success false and a Message.</li>
 * <li>{@code GET /security/challenge?challengeId=}: the page of an issued challenge. It has no factor
 * to answer: showing it completes the challenge, and its link goes back to the app,
 * {@code com.telravio.directcontrol://challenge?challengeId=<id>}. An unknown id answers 404.</li>
 * <li>{@code POST /oath/DeleteProfiles} {"Uuids":[...]}: removes them; unknown ones are refused.</li>
 * <li>{@code GET /IosAppRest/SubmitOtpCode} (otpCode, otpTimestamp, otpCodeExpiryInterval,
 * oathProfileUuid, userAccepted, challengeAnswer): success when the code is the profile's TOTP at
 * the timestamp (and, with a challengeAnswer, the challenge is one sent to the device and still
 * open: the answer is recorded and the challenge closed); an unknown profile fails with
 * Result.ErrorCode 2 (the client reloads its list).</li>
 * <li>{@code POST /IosAppRest/SubmitGenericMobileNotificationUserResponse}: records the body.</li>
 * <li>{@code GET /security/SubmitOathOtpCode?userUuid=&otpCode=}: success when the code is the
 * current (or previous) TOTP of a profile of that user's devices.</li>
 * </ul>
 */
public final class AuthenticatorRoutes {
    private final StandInServer mServer;
    /** Profiles by device udid, each by uuid in order of adding. */
    private final Map<String, Map<String, JSONObject>> mProfiles = new ConcurrentHashMap<>();
    private final List<JSONObject> mSubmitted = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> mAnswers = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> mResponses = Collections.synchronizedList(new ArrayList<>());
    /** Open MFA challenges (ChallengeAnswer) by device udid. */
    private final Map<String, java.util.Set<String>> mChallenges = new ConcurrentHashMap<>();
    private volatile boolean mChallengeSaves;
    /** Save challenges issued, by id: the device udid; and those completed on their page. */
    private final Map<String, String> mSaveChallenges = new ConcurrentHashMap<>();
    private final java.util.Set<String> mCompleted = ConcurrentHashMap.newKeySet();
    /** Accounts of each user (user name in lower case), which each device of the user starts with. */
    private final Map<String, List<JSONObject>> mUserProfiles = new ConcurrentHashMap<>();

    private AuthenticatorRoutes(StandInServer server) {
        mServer = server;
    }

    public static AuthenticatorRoutes install(StandInServer server) {
        AuthenticatorRoutes otp = new AuthenticatorRoutes(server);
        server.route("/oath/GetProfileListForDevice", request -> EnrollRoutes.deviceOnly(server, request, otp::list));
        server.route("/oath/SaveProfile", request -> EnrollRoutes.deviceOnly(server, request, device -> otp.save(device, request)));
        server.route("/oath/DeleteProfiles", request -> EnrollRoutes.deviceOnly(server, request, device -> otp.delete(device, request)));
        server.route("/IosAppRest/SubmitOtpCode", request -> EnrollRoutes.deviceOnly(server, request, device -> otp.submit(device, request)));
        server.route("/security/SubmitOathOtpCode", otp::submitOath);
        server.route("/security/challenge", otp::challengePage);
        server.route("/IosAppRest/SubmitGenericMobileNotificationUserResponse", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            otp.mResponses.add(request.json() == null ? new JSONObject() : request.json());
            return Response.json(new JSONObject().put("success", true));
        }));
        server.authenticator = otp;
        return otp;
    }

    /** An authenticator account of a user (TOTP, SHA-1, 6 digits, 30 s): the user's devices list it. */
    public AuthenticatorRoutes addProfile(String user, String issuer, String accountName, String base32Secret) throws Exception {
        mUserProfiles.computeIfAbsent(user.toLowerCase(Locale.ROOT), u -> Collections.synchronizedList(new ArrayList<>()))
                .add(new JSONObject().put("Issuer", issuer).put("AccountName", accountName).put("Base32Secret", base32Secret)
                        .put("Base64Secret", Base64.getEncoder().encodeToString(new Base32().decode(clean(base32Secret))))
                        .put("Algorithm", "Sha1").put("Digits", 6).put("Period", 30).put("Type", "Totp").put("AuthEndPointUrl", ""));
        return this;
    }

    /** Whether a save must pass an MFA challenge first. */
    public void challengeSaves(boolean required) {
        mChallengeSaves = required;
    }

    /** The device's profiles (copies, in order of adding). */
    public List<JSONObject> profiles(String udid) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (this) {
            for (JSONObject profile : profilesOf(udid).values()) {
                result.add(copy(profile));
            }
        }
        return result;
    }

    /** Every code submitted on either submit path: {"Path","Uuid","Code","Valid"}. */
    public List<JSONObject> submitted() {
        synchronized (mSubmitted) {
            return new ArrayList<>(mSubmitted);
        }
    }

    /** The device's answers to MFA requests: {"ChallengeAnswer","UserAccepted","Valid"}. */
    public List<JSONObject> answers() {
        synchronized (mAnswers) {
            return new ArrayList<>(mAnswers);
        }
    }

    /** Every SubmitGenericMobileNotificationUserResponse body. */
    public List<JSONObject> responses() {
        synchronized (mResponses) {
            return new ArrayList<>(mResponses);
        }
    }

    /**
     * Opens an MFA request (a sign-in to appName waiting for the device's approval) and returns the
     * push the server sends for it: {"data_key":"SendCmaChallenge","data_value" (URL-encoded JSON),
     * "notify_time"}.
     */
    public Map<String, String> mfaRequest(String udid, String appName) throws Exception {
        String challenge = UUID.randomUUID().toString();
        mChallenges.computeIfAbsent(udid, u -> ConcurrentHashMap.newKeySet()).add(challenge);
        JSONObject content = new JSONObject()
                .put("CommandUuid", UUID.randomUUID().toString())
                .put("UDID", udid)
                .put("Title", "Sign-in request")
                .put("Message", "Approve the sign-in to " + appName + "?")
                .put("AppName", appName)
                .put("LoginType", "AppLogin")
                .put("ChallengeAnswer", challenge)
                .put("AuthRequestDate", ClientCommandRoutes.time(System.currentTimeMillis()))
                .put("ExpiryDate", ClientCommandRoutes.time(System.currentTimeMillis() + 5 * 60_000L));
        return ClientCommandRoutes.push(mServer.device(udid), "SendCmaChallenge", content);
    }

    /** The push of a message notification from the administrator. */
    public Map<String, String> message(String udid, String text) throws Exception {
        return ClientCommandRoutes.push(mServer.device(udid), "SendMessageNotification", new JSONObject()
                .put("CommandUuid", UUID.randomUUID().toString())
                .put("UDID", udid)
                .put("AdminEmail", "admin@standin.test")
                .put("Message", text));
    }

    /** The device's profiles; the first time, with the user's mobile authenticator profile. */
    private Map<String, JSONObject> profilesOf(String udid) {
        return mProfiles.computeIfAbsent(udid, u -> {
            Map<String, JSONObject> profiles = Collections.synchronizedMap(new LinkedHashMap<>());
            byte[] key = new byte[20];
            new java.security.SecureRandom().nextBytes(key);
            String uuid = UUID.randomUUID().toString();
            try {
                profiles.put(uuid, new JSONObject().put("Uuid", uuid).put("Version", 0).put("IsCma", true)
                        .put("Issuer", "Telravio").put("AccountName", String.valueOf(mServer.device(udid).user))
                        .put("Base32Secret", new Base32().encodeAsString(key).replace("=", ""))
                        .put("Base64Secret", Base64.getEncoder().encodeToString(key))
                        .put("Algorithm", "Sha1").put("Digits", 6).put("Period", 30).put("Type", "Totp")
                        .put("AuthEndPointUrl", ""));
                String user = mServer.device(udid).user;
                for (JSONObject account : mUserProfiles.getOrDefault(user == null ? "" : user.toLowerCase(Locale.ROOT), List.of())) {
                    String id = UUID.randomUUID().toString();
                    profiles.put(id, copy(account).put("Uuid", id).put("Version", 0));
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return profiles;
        });
    }

    private synchronized Response list(Device device) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject profile : profilesOf(device.udid).values()) {
            rows.put(new JSONObject().put("Row", copy(profile)));
        }
        return Response.json(new JSONObject().put("success", true)
                .put("Result", new JSONObject().put("Results", rows).put("Count", rows.length())));
    }

    private synchronized Response save(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        if (body == null) {
            return Response.json(refusal("The profile is missing."));
        }
        JSONObject refused = challenge(device, request, "Saving the account needs a second factor.");
        if (refused != null) {
            return Response.json(refused);
        }
        String problem = check(body);
        if (problem != null) {
            return Response.json(refusal(problem));
        }
        Map<String, JSONObject> profiles = profilesOf(device.udid);
        String uuid = body.optString("Uuid", "");
        JSONObject profile;
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            profile = new JSONObject().put("Uuid", uuid).put("Version", 0);
        } else {
            profile = profiles.get(uuid);
            if (profile == null) {
                return Response.json(refusal("No such profile: " + uuid));
            }
            profile.put("Version", profile.optInt("Version") + (profile.optString("Base32Secret").equals(body.getString("Base32Secret")) ? 0 : 1));
        }
        byte[] key = new Base32().decode(clean(body.getString("Base32Secret")));
        profile.put("Issuer", body.optString("Issuer", ""))
                .put("AccountName", body.getString("AccountName"))
                .put("Base32Secret", body.getString("Base32Secret"))
                .put("Base64Secret", Base64.getEncoder().encodeToString(key))
                .put("Algorithm", body.getString("Algorithm"))
                .put("Digits", body.getInt("Digits"))
                .put("Period", body.getInt("Period"))
                .put("Type", body.getString("Type"))
                .put("AuthEndPointUrl", body.optString("AuthEndPointUrl", ""));
        profiles.put(uuid, profile);
        JSONObject result = copy(profile);
        result.remove("Base32Secret");
        result.remove("Base64Secret");
        return Response.json(new JSONObject().put("success", true).put("Result", result));
    }

    /**
     * When saves need a challenge ({@link #challengeSaves}; PasswordRoutes' password changes too):
     * the refusal that asks for one (no X-CFY-CHALLENGEID), or that the one named isn't the
     * device's completed challenge; otherwise null, the challenge spent.
     */
    JSONObject challenge(Device device, Request request, String message) throws org.json.JSONException {
        if (!mChallengeSaves) {
            return null;
        }
        String challenge = request.header("X-CFY-CHALLENGEID");
        if (challenge == null || challenge.isEmpty()) {
            challenge = UUID.randomUUID().toString();
            mSaveChallenges.put(challenge, device.udid);
            return refusal(message).put("ErrorID", "ChallengeRequired")
                    .put("Result", new JSONObject().put("ChallengeId", challenge));
        }
        if (!device.udid.equals(mSaveChallenges.get(challenge)) || !mCompleted.remove(challenge)) {
            return refusal("The challenge is not completed: " + challenge);
        }
        mSaveChallenges.remove(challenge);
        return null;
    }

    private synchronized Response delete(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        JSONArray uuids = body == null ? null : body.optJSONArray("Uuids");
        if (uuids == null || uuids.length() == 0) {
            return Response.json(refusal("No profiles named."));
        }
        Map<String, JSONObject> profiles = profilesOf(device.udid);
        for (int i = 0; i < uuids.length(); i++) {
            if (!profiles.containsKey(uuids.optString(i))) {
                return Response.json(refusal("No such profile: " + uuids.optString(i)));
            }
        }
        for (int i = 0; i < uuids.length(); i++) {
            profiles.remove(uuids.optString(i));
        }
        return Response.json(new JSONObject().put("success", true).put("Result", JSONObject.NULL));
    }

    private Response submit(Device device, Request request) throws Exception {
        String uuid = request.param("oathProfileUuid");
        String code = request.param("otpCode");
        JSONObject profile;
        synchronized (this) {
            profile = uuid == null ? null : profilesOf(device.udid).get(uuid);
        }
        if (profile == null) {
            record("/IosAppRest/SubmitOtpCode", uuid, code, false);
            return Response.json(new JSONObject().put("success", false).put("Message", "Unknown profile.")
                    .put("Result", new JSONObject().put("ErrorCode", 2)));
        }
        long timestamp = Long.parseLong(String.valueOf(request.param("otpTimestamp")));
        boolean valid = totp(profile, timestamp).equals(code);
        record("/IosAppRest/SubmitOtpCode", uuid, code, valid);
        String challenge = request.param("challengeAnswer");
        if (challenge != null) {
            java.util.Set<String> open = mChallenges.get(device.udid);
            valid &= open != null && open.remove(challenge);
            mAnswers.add(new JSONObject().put("ChallengeAnswer", challenge)
                    .put("UserAccepted", Boolean.parseBoolean(request.param("userAccepted"))).put("Valid", valid));
        }
        return Response.json(valid ? new JSONObject().put("success", true)
                : new JSONObject().put("success", false).put("Message", "The code is not valid.")
                .put("Result", new JSONObject().put("ErrorCode", 1)));
    }

    private Response challengePage(Request request) {
        String challenge = request.param("challengeId");
        if (challenge == null || !mSaveChallenges.containsKey(challenge)) {
            return Response.status(404, "No such challenge.");
        }
        mCompleted.add(challenge);
        String back = "com.telravio.directcontrol://challenge?challengeId=" + challenge;
        return Response.html("<!DOCTYPE html><html><head><title>Verify it's you</title></head><body>"
                + "<p>Verified.</p><a id=\"done\" href=\"" + back + "\">Continue</a>"
                + "<script>location.href = document.getElementById('done').href;</script></body></html>");
    }

    private Response submitOath(Request request) throws Exception {
        String userUuid = request.param("userUuid");
        String code = request.param("otpCode");
        long now = System.currentTimeMillis();
        for (Device device : mServer.enrolledDevices()) {
            Account account = mServer.account(device.user);
            if (account == null || !account.userId.equalsIgnoreCase(String.valueOf(userUuid))) {
                continue;
            }
            for (JSONObject profile : profiles(device.udid)) {
                long step = profile.getInt("Period") * 1000L;
                if (totp(profile, now).equals(code) || totp(profile, now - step).equals(code)) {
                    record("/security/SubmitOathOtpCode", profile.getString("Uuid"), code, true);
                    return Response.json(new JSONObject().put("success", true));
                }
            }
        }
        record("/security/SubmitOathOtpCode", null, code, false);
        return Response.json(refusal("The code is not valid."));
    }

    private void record(String path, String uuid, String code, boolean valid) throws Exception {
        mSubmitted.add(new JSONObject().put("Path", path).put("Uuid", uuid == null ? JSONObject.NULL : uuid)
                .put("Code", code == null ? JSONObject.NULL : code).put("Valid", valid));
    }

    /** Why the server refuses the profile, or null. */
    private static String check(JSONObject profile) {
        if (profile.optString("AccountName", "").trim().isEmpty()) {
            return "The account name is missing.";
        }
        String secret = clean(profile.optString("Base32Secret", ""));
        if (secret.isEmpty() || !secret.matches("[A-Z2-7]+") || !new Base32().isInAlphabet(secret)) {
            return "The secret key is not valid Base32.";
        }
        if (mac(profile.optString("Algorithm", "")) == null) {
            return "Unknown algorithm: " + profile.optString("Algorithm", "");
        }
        if (!"Totp".equalsIgnoreCase(profile.optString("Type", ""))) {
            return "Unsupported type: " + profile.optString("Type", "");
        }
        int digits = profile.optInt("Digits", -1);
        if (digits < 6 || digits > 8) {
            return "Digits must be 6 to 8.";
        }
        if (profile.optInt("Period", 0) < 1) {
            return "The period must be positive.";
        }
        return null;
    }

    private static String clean(String secret) {
        return secret.replaceAll("[\\s-]+", "").replaceAll("=+$", "").toUpperCase(Locale.US);
    }

    private static String mac(String algorithm) {
        switch (algorithm.toLowerCase(Locale.ROOT)) {
            case "sha1": return "HmacSHA1";
            case "sha256": return "HmacSHA256";
            case "sha512": return "HmacSHA512";
            case "md5": return "HmacMD5";
            default: return null;
        }
    }

    private static String totp(JSONObject profile, long millis) throws Exception {
        return totp(profile.getString("Base32Secret"), profile.getString("Algorithm"), profile.getInt("Digits"),
                profile.getInt("Period"), millis);
    }

    /** RFC 6238: the TOTP of a Base32 secret at a time. */
    public static String totp(String base32Secret, String algorithm, int digits, int period, long millis) throws Exception {
        Mac mac = Mac.getInstance(mac(algorithm));
        mac.init(new SecretKeySpec(new Base32().decode(clean(base32Secret)), "RAW"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000L / period).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        StringBuilder code = new StringBuilder(Integer.toString(binary % (int) Math.pow(10, digits)));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject refusal(String message) throws org.json.JSONException {
        return new JSONObject().put("success", false).put("Message", message).put("Result", JSONObject.NULL);
    }
}
