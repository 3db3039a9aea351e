// Stand-in for the management server's derived credentials (issued by its CA for the device's keys) paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Hex;

/**
 * The derived credentials a stand-in server asks its devices for and issues with its CA
 * ({@link StandInServer#ca()}), for a server of version 18.2 (client commands).
 * <pre>
 * DerivedCredentialRoutes dc = server.derivedCredentials();       // installed on every server
 * Map&lt;String, String&gt; push = dc.ask(udid, "Wi-Fi", "CN=alice,O=Example", "RSA", 2048, "SHA256withRSA", false);
 *                                     // queues the client command (CSR form; true: the two-step form), returns its push
 * dc.revoke(udid, "Wi-Fi");           // the credentials of that name are revoked
 * </pre>
 * Asking queues the client command (see ClientCommandRoutes) SendCsrForDerivedCreds {"RequestId",
 * "Subject","KeyAlgorithm","KeyBitsLength","SignatureAlgorithm"} or SendPublicKeyForDerivedCreds
 * {"RequestId","KeyAlgorithm","KeyBitsLength"}, and returns the push that makes the device fetch it
 * (ClientCommandRoutes.push). Paths (from an enrolled device proving itself, otherwise
 * 401); a request id must be one asked of that device and not issued yet, otherwise the answer is
 * {"success":false,"Message"}:
 * <ul>
 * <li>{@code POST /IosAppRest/SubmitDerivedCredentialCsr} {"RequestId","Base64EncodedCsr"}: a PKCS#10
 * request whose signature verifies with its own key; the CA issues the certificate for that key with
 * the subject asked. {"success":true}.</li>
 * <li>{@code POST /IosAppRest/SubmitDerivedCredsPublicKeyAndGetDataToSign} {"RequestId","PublicKey"}
 * (Base64 X.509 key): Result {"DataToSign" (Base64 DER of the PKCS#10 request info: the subject asked,
 * that key),"KeyAndSignatureAlgorithm" (the signature algorithm asked),"ServerContext"}.</li>
 * <li>{@code POST /IosAppRest/SubmitDerivedCredsCsrSignature} {"RequestId","ServerContext","CsrSignature"}:
 * the signature over that data must verify with the key; then the CA issues the certificate for it.</li>
 * <li>{@code GET /IosAppRest/GetDerivedCredentials}: Result [{"RequestId","Thumbprint" (SHA-1 of the
 * DER, hex),"SerialNumber","DisplayName","Subject","Issuer","CertData" (Base64 DER)}] of the device's
 * issued credentials that are not revoked.</li>
 * <li>Report answers (UpdateDevSettings, ObtainDevSettings): "DerivedCredsData" [{"RequestId",
 * "Thumbprint"}] of the same, and [{"RequestId"}] of those asked and not issued yet.</li>
 * </ul>
 */
public final class DerivedCredentialRoutes {
    /** One credential asked of a device. */
    private static final class Credential {
        String requestId;
        String name;
        String subject;
        String signatureAlgorithm;
        volatile X509Certificate certificate;
        /** SHA-1 of the certificate's DER, hex; null until issued. */
        volatile String thumbprint;
        volatile boolean revoked;
    }

    private final StandInServer mServer;
    /** By udid, in order of asking. */
    private final Map<String, List<Credential>> mCredentials = new ConcurrentHashMap<>();
    /** ServerContext of a two-step request to the request info the device is to sign. */
    private final Map<String, CertificationRequestInfo> mToSign = new ConcurrentHashMap<>();

    private DerivedCredentialRoutes(StandInServer server) {
        mServer = server;
    }

    public static DerivedCredentialRoutes install(StandInServer server) {
        DerivedCredentialRoutes routes = new DerivedCredentialRoutes(server);
        server.route("/IosAppRest/SubmitDerivedCredentialCsr", request -> EnrollRoutes.deviceOnly(server, request,
                device -> routes.submitCsr(device, request.json())));
        server.route("/IosAppRest/SubmitDerivedCredsPublicKeyAndGetDataToSign", request -> EnrollRoutes.deviceOnly(server, request,
                device -> routes.submitPublicKey(device, request.json())));
        server.route("/IosAppRest/SubmitDerivedCredsCsrSignature", request -> EnrollRoutes.deviceOnly(server, request,
                device -> routes.submitSignature(device, request.json())));
        server.route("/IosAppRest/GetDerivedCredentials", request -> EnrollRoutes.deviceOnly(server, request,
                device -> Response.json(new JSONObject().put("success", true).put("Result", routes.issued(device)))));
        server.derivedCredentials = routes;
        return routes;
    }

    /**
     * Asks the device for a derived credential named name: queues the client command and returns
     * the push that tells the device to fetch it.
     */
    public Map<String, String> ask(String udid, String name, String subject, String keyAlgorithm, int keySize,
                                   String signatureAlgorithm, boolean twoStep) throws Exception {
        Credential credential = new Credential();
        credential.requestId = UUID.randomUUID().toString();
        credential.name = name;
        credential.subject = subject;
        credential.signatureAlgorithm = signatureAlgorithm;
        mCredentials.computeIfAbsent(udid, u -> new CopyOnWriteArrayList<>()).add(credential);
        JSONObject content = new JSONObject().put("RequestId", credential.requestId)
                .put("KeyAlgorithm", keyAlgorithm).put("KeyBitsLength", keySize);
        if (!twoStep) {
            content.put("Subject", subject).put("SignatureAlgorithm", signatureAlgorithm);
        }
        String key = twoStep ? "SendPublicKeyForDerivedCreds" : "SendCsrForDerivedCreds";
        return ClientCommandRoutes.push(mServer.device(udid), key, content);
    }

    /** Revokes the device's credentials of that name: they are no longer listed. */
    public void revoke(String udid, String name) {
        for (Credential credential : mCredentials.getOrDefault(udid, new ArrayList<>())) {
            if (credential.name.equals(name)) {
                credential.revoked = true;
            }
        }
    }

    /** Puts the device's DerivedCredsData into a report answer. */
    void putData(Device device, JSONObject answer) throws JSONException {
        JSONArray data = new JSONArray();
        for (Credential credential : mCredentials.getOrDefault(device.udid, new ArrayList<>())) {
            if (!credential.revoked) {
                data.put(new JSONObject().put("RequestId", credential.requestId).putOpt("Thumbprint", credential.thumbprint));
            }
        }
        answer.put("DerivedCredsData", data);
    }

    /** The device's issued credentials that are not revoked, as GetDerivedCredentials lists them. */
    private JSONArray issued(Device device) throws Exception {
        JSONArray result = new JSONArray();
        for (Credential credential : mCredentials.getOrDefault(device.udid, new ArrayList<>())) {
            X509Certificate cert = credential.certificate;
            if (cert != null && !credential.revoked) {
                result.put(new JSONObject().put("RequestId", credential.requestId).put("Thumbprint", credential.thumbprint)
                        .put("SerialNumber", cert.getSerialNumber().toString(16).toUpperCase()).put("DisplayName", credential.name)
                        .put("Subject", X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString())
                        .put("Issuer", X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString())
                        .put("CertData", Base64.getEncoder().encodeToString(cert.getEncoded())));
            }
        }
        return result;
    }

    /** The credential of this request id asked of the device and not issued yet, or null. */
    private Credential open(Device device, JSONObject body) {
        String requestId = body == null ? null : body.optString("RequestId");
        for (Credential credential : mCredentials.getOrDefault(device.udid, new ArrayList<>())) {
            if (credential.requestId.equals(requestId) && credential.certificate == null && !credential.revoked) {
                return credential;
            }
        }
        return null;
    }

    private Response submitCsr(Device device, JSONObject body) throws Exception {
        Credential credential = open(device, body);
        if (credential == null) {
            return Response.json(AuthenticatorRoutes.refusal("Unknown request."));
        }
        return issue(credential, new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(body.getString("Base64EncodedCsr"))));
    }

    private Response submitPublicKey(Device device, JSONObject body) throws Exception {
        Credential credential = open(device, body);
        if (credential == null) {
            return Response.json(AuthenticatorRoutes.refusal("Unknown request."));
        }
        SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(Base64.getMimeDecoder().decode(body.getString("PublicKey")));
        CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(credential.subject), key, new DERSet());
        String context = UUID.randomUUID().toString();
        mToSign.put(context, info);
        return Response.json(new JSONObject().put("success", true).put("Result", new JSONObject()
                .put("DataToSign", Base64.getEncoder().encodeToString(info.getEncoded()))
                .put("KeyAndSignatureAlgorithm", credential.signatureAlgorithm)
                .put("ServerContext", context)));
    }

    private Response submitSignature(Device device, JSONObject body) throws Exception {
        Credential credential = open(device, body);
        CertificationRequestInfo info = body == null ? null : mToSign.remove(body.optString("ServerContext"));
        if (credential == null || info == null) {
            return Response.json(AuthenticatorRoutes.refusal("Unknown request."));
        }
        return issue(credential, new PKCS10CertificationRequest(new CertificationRequest(info,
                new DefaultSignatureAlgorithmIdentifierFinder().find(credential.signatureAlgorithm),
                new DERBitString(Base64.getMimeDecoder().decode(body.getString("CsrSignature"))))));
    }

    /** Issues the certificate for the request's key when its signature verifies with that key. */
    private Response issue(Credential credential, PKCS10CertificationRequest csr) throws Exception {
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("SC").build(csr.getSubjectPublicKeyInfo()))) {
            return Response.json(AuthenticatorRoutes.refusal("The request's signature does not verify."));
        }
        X509Certificate cert = mServer.ca().issue(new X500Name(credential.subject), csr.getSubjectPublicKeyInfo());
        credential.thumbprint = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).toUpperCase();
        credential.certificate = cert;
        return Response.json(new JSONObject().put("success", true));
    }
}
