// Stand-in for the management server (the cloud the client enrolls with and reports to): an HTTPS server on 127.0.0.1 that reads the client's requests and answers them from its own state.
package com.telravio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The management-server stand-in.
 * <pre>
 * StandInServer server = new StandInServer().addAccount("alice", "secret");
 * server.start();                 // HTTPS on 127.0.0.1, a free port, fresh self-signed CA
 * server.url();                   // "https://127.0.0.1:PORT" (the client's LOGINURL)
 * server.host();                  // "127.0.0.1:PORT"         (a PodFqdn)
 * server.route("/IosAppRest/GetAllApps", request -> Response.json(...));   // add or replace a path
 * server.requests("/IosAppRest/UpdateDevSettings");                       // what arrived
 * server.device(udid).commands.add(command);                              // queue an MDM command
 * server.stop();
 * </pre>
 * <b>Routes.</b> {@link #route(String, Handler)} maps a path (matched without regard to case; the
 * query is not part of it) to a {@link Handler}, which reads the {@link Request} and returns a
 * {@link Response}. A new server carries every path the client calls: those of {@link EnrollRoutes}
 * (with LicenseRoutes), {@link ReportRoutes}, {@link AnnouncementRoutes}, {@link AppsRoutes},
 * {@link VaultRoutes}, {@link AuthenticatorRoutes}, {@link AfwRoutes}, {@link UpdateRoutes},
 * {@link ClientCommandRoutes}, {@link PasswordRoutes}, {@link InvitationRoutes} and
 * {@link DerivedCredentialRoutes}; the state these answer from is {@link #apps()}, {@link #vault()},
 * {@link #authenticator()}, {@link #afw()}, {@link #updates()}, {@link #invitations()} and
 * {@link #derivedCredentials()}. An unknown path answers 404 (and is recorded too). A handler that
 * throws answers 500.
 * <p>
 * <b>Records.</b> Every request is recorded, in order of arrival, with method, path, query,
 * headers, body and the device it came from ({@link Request#deviceId()}); see {@link #requests()},
 * {@link #requests(String)}, {@link #awaitRequest(String, Predicate, long)} and each
 * {@link Device#requests}.
 * <p>
 * <b>Devices.</b> {@link #device(String)} is the server's record of a device (created on first use):
 * the user it enrolled as, whether it is enrolled, the MDM commands queued for it
 * ({@link Device#commands}, handed out on its next /ios/callback), the acknowledgements it sent
 * ({@link Device#acks}), the reports it sent ({@link Device#reports}), and the settings the server
 * holds for it ({@link Device#settings}, merged into its UpdateDevSettings/ObtainDevSettings answers).
 * <p>
 * <b>Who a request comes from.</b> The client names itself in the X-TELRAVIO-CLIENT-INFO header
 * ("DeviceId") and, once enrolled, proves it with the clientIdentity header (CMS signed with the
 * certificate this server issued) or the .ASPXAUTH session cookie this server set;
 * {@link Request#identity()} is the udid so proven (null if none), which device paths require
 * (see {@link EnrollRoutes#deviceOnly}).
 */
public class StandInServer {
    /** Answers one request. Runs on a server thread. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** An account the server knows: user name, password, and enrollment answer fields. */
    public static final class Account {
        public final String user;
        public volatile String password;
        public final String userId = UUID.randomUUID().toString();
        /** Extra fields of the enrollment answer's Result (e.g. "WelcomePageInfo", "UseTelravioMDM"). */
        public final JSONObject enrollOptions = new JSONObject();
        /**
         * The account may have a work profile (Android for Work managed profile): its devices get
         * the work-profile policy (com.telravio.mobile.androidforwork, EnableManagedProfiles).
         */
        public volatile boolean workProfile;

        Account(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /** The server's record of one device. Lists are safe to read from any thread. */
    public static final class Device {
        public final String udid;
        public volatile String user;
        public volatile boolean enrolled;
        /** Commands waiting for the device's next /ios/callback, in order (JSON objects of one operation). */
        public final LinkedBlockingDeque<JSONObject> commands = new LinkedBlockingDeque<>();
        /** Every /ios/callback body that answered commands (Status other than Idle). */
        public final List<JSONObject> acks = Collections.synchronizedList(new ArrayList<>());
        /** Every report (UpdateDevSettings body) the device sent. */
        public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
        /** Every request that came from this device. */
        public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
        /** Client commands pending for the device's HandleClientAppCommands, by cmdUid in order of queueing (each stays until acknowledged; see ClientCommandRoutes). */
        public final Map<String, JSONObject> clientCommands = Collections.synchronizedMap(new LinkedHashMap<>());
        /** Every acknowledgement of a client command the device sent. */
        public final List<JSONObject> clientAcks = Collections.synchronizedList(new ArrayList<>());
        /** Settings the server holds for the device: merged into its report answers (synchronize on it to change it). */
        public final JSONObject settings = new JSONObject();

        Device(String udid) {
            this.udid = udid;
        }
    }

    /** One received request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        /** Header names in lower case. */
        public final Map<String, List<String>> headers;
        public final String body;
        public final long receivedAt = System.currentTimeMillis();
        volatile String deviceId;
        volatile String identity;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** A query parameter, or a field of a form-encoded body. */
        public String param(String name) {
            String value = decodeForm(query).get(name);
            if (value == null && String.valueOf(header("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                value = decodeForm(body).get(name);
            }
            return value;
        }

        /** The body as a JSON object, or null when it is not one. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }

        /** The device the request names (client-info header, or the body's/query's udid). */
        public String deviceId() {
            return deviceId;
        }

        /** The udid the request proves (clientIdentity CMS or session cookie), or null. */
        public String identity() {
            return identity;
        }

        /** A cookie the request carries, or null. */
        public String cookie(String name) {
            List<String> values = headers.get("cookie");
            if (values != null) {
                for (String line : values) {
                    for (String part : line.split(";")) {
                        String[] pair = part.trim().split("=", 2);
                        if (pair.length == 2 && pair[0].equals(name)) {
                            return pair[1];
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    /** An answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(JSONObject json) {
            return text(200, "application/json; charset=utf-8", json.toString());
        }

        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response html(String html) {
            return text(200, "text/html; charset=utf-8", html);
        }

        public static Response status(int status, String message) {
            return text(status, "text/plain; charset=utf-8", message);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static final String SESSION_COOKIE = ".ASPXAUTH";

    private final Map<String, Handler> mRoutes = new ConcurrentHashMap<>();
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, Device> mDevices = new ConcurrentHashMap<>();
    /** Login session token (the "Auth" the login page hands over) to user name. */
    final Map<String, String> loginTokens = new ConcurrentHashMap<>();
    /** .ASPXAUTH cookie value to device udid. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** One-time passwords issued (/security/GetOneTimePassword, invitations), to the user they were issued for; each is good for one use. */
    final Map<String, String> oneTimePasswords = new ConcurrentHashMap<>();
    volatile AppsRoutes apps;
    volatile VaultRoutes vault;
    volatile AuthenticatorRoutes authenticator;
    volatile AfwRoutes afw;
    volatile UpdateRoutes updates;
    volatile InvitationRoutes invitations;
    volatile DerivedCredentialRoutes derivedCredentials;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final String mTenantId = UUID.randomUUID().toString();
    private HttpsServer mServer;
    private ExecutorService mExecutor;
    private StandInCa mCa;

    public StandInServer() {
        EnrollRoutes.install(this);
        ReportRoutes.install(this);
        AnnouncementRoutes.install(this);
        AppsRoutes.install(this);
        VaultRoutes.install(this);
        AuthenticatorRoutes.install(this);
        AfwRoutes.install(this);
        UpdateRoutes.install(this);
        ClientCommandRoutes.install(this);
        DerivedCredentialRoutes.install(this);
        PasswordRoutes.install(this);
        InvitationRoutes.install(this);
    }

    /** The apps the server offers (the latest installed AppsRoutes). */
    public AppsRoutes apps() {
        return apps;
    }

    /** The vault: resources, accounts, the users' devices (the latest installed VaultRoutes). */
    public VaultRoutes vault() {
        return vault;
    }

    /** The devices' authenticator profiles (the latest installed AuthenticatorRoutes). */
    public AuthenticatorRoutes authenticator() {
        return authenticator;
    }

    /** The AFW setup (the latest installed AfwRoutes). */
    public AfwRoutes afw() {
        return afw;
    }

    /** The client build offered (the latest installed UpdateRoutes). */
    public UpdateRoutes updates() {
        return updates;
    }

    /** Enrollment invitations and browser sign-in sessions (the latest installed InvitationRoutes). */
    public InvitationRoutes invitations() {
        return invitations;
    }

    /** The derived credentials asked of the devices and issued (the latest installed DerivedCredentialRoutes). */
    public DerivedCredentialRoutes derivedCredentials() {
        return derivedCredentials;
    }

    /** Adds (or replaces) an account. Returns this server, so calls chain. */
    public StandInServer addAccount(String user, String password) {
        mAccounts.put(user.toLowerCase(Locale.ROOT), new Account(user, password));
        return this;
    }

    /** The account of a user name (any case), or null. */
    public Account account(String user) {
        return user == null ? null : mAccounts.get(user.toLowerCase(Locale.ROOT));
    }

    public String tenantId() {
        return mTenantId;
    }

    /** Adds or replaces the handler of a path (matched without regard to case). */
    public StandInServer route(String path, Handler handler) {
        mRoutes.put(normalize(path), handler);
        return this;
    }

    public synchronized StandInServer start() throws IOException {
        if (mServer != null) {
            return this;
        }
        try {
            mCa = new StandInCa();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(mCa.serverKeyStore(), "standin".toCharArray());
            // The default TLS provider: under Robolectric that is Conscrypt, as for the client.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot set up the stand-in's TLS", e);
        }
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** "https://127.0.0.1:PORT". */
    public String url() {
        return "https://" + host();
    }

    /** "127.0.0.1:PORT". */
    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public StandInCa ca() {
        return mCa;
    }

    /** The record of a device, made on first use. */
    public Device device(String udid) {
        return mDevices.computeIfAbsent(udid, Device::new);
    }

    /** The devices that are enrolled (in no order). */
    public List<Device> enrolledDevices() {
        List<Device> result = new ArrayList<>();
        for (Device device : mDevices.values()) {
            if (device.enrolled) {
                result.add(device);
            }
        }
        return result;
    }

    /** Every request received, in order. */
    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The requests received on a path (any case), in order. */
    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests()) {
            if (normalize(request.path).equals(normalize(path))) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * Waits until a request on path matching the predicate (null: any) has arrived, and returns it;
     * null after timeoutMillis. Doesn't run the client's main looper or jobs: tests on the main
     * thread use StandInDevice.awaitRequest instead.
     */
    public Request awaitRequest(String path, Predicate<Request> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Request request : requests(path)) {
                if (match == null || match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Starts a session for a device: the value of the .ASPXAUTH cookie to set. */
    String newSession(String udid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, udid);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, body);
            identify(request);
            mRequests.add(request);
            if (request.deviceId != null) {
                device(request.deviceId).requests.add(request);
            }

            Handler handler = mRoutes.get(normalize(request.path));
            Response response;
            if (handler == null) {
                response = Response.status(404, "No such path on the stand-in: " + request.path);
            } else {
                try {
                    response = handler.handle(request);
                } catch (Exception e) {
                    response = Response.status(500, String.valueOf(e));
                }
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            for (Map.Entry<String, String> e : response.headers.entrySet()) {
                exchange.getResponseHeaders().add(e.getKey(), e.getValue());
            }
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            if (response.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Fills the request's device (named) and identity (proven). */
    private void identify(Request request) {
        String named = null;
        String info = request.header("X-TELRAVIO-CLIENT-INFO");
        if (info != null) {
            try {
                named = new JSONObject(info).optString("DeviceId", null);
            } catch (JSONException ignored) {
                // not named there
            }
        }
        if (named == null) {
            named = request.param("udid");
        }
        if (named == null) {
            JSONObject json = request.json();
            if (json != null) {
                named = json.optString("udid", json.optString("UDID", json.optString("DeviceID", null)));
            }
        }
        request.deviceId = named;

        String identity = null;
        String cms = request.header("clientIdentity");
        if (cms != null && mCa != null) {
            try {
                identity = mCa.verifyIdentity(java.util.Base64.getMimeDecoder().decode(cms));
            } catch (IllegalArgumentException ignored) {
                // not Base64: no identity
            }
        }
        if (identity == null) {
            String session = request.cookie(SESSION_COOKIE);
            if (session != null) {
                identity = sessions.get(session);
            }
        }
        request.identity = identity;
    }

    private static String normalize(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                result.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException ignored) {
                // skipped
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
