// Stand-in for the management server's privileged-access vault and device-admin password paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Account;
import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The vault a stand-in server holds: resources (servers), their accounts with passwords, the
 * users' checkouts, and the devices of users with their local admin accounts.
 * <pre>
 * VaultRoutes vault = server.vault();                    // installed on every server
 * vault.addServer("s1", "db01", "db01.example", "Unix");
 * vault.addAccount("a1", "s1", "root", "Naked");          // rights: "Naked" lets a user check it out
 * vault.checkouts()                                       // the open checkouts: {ID, PVID, UserID, LoanDate, DueDate, Password}
 * vault.password("a1")                                    // the account's current password (rotated on check-in)
 * vault.addDevice(user, "d1", "Laptop-7", "M", "Administrator");   // a device of the user (type "M": a Mac) with its admin account
 * </pre>
 * Paths (device paths need an enrolled device proving itself, otherwise 401; the user is the one
 * the device enrolled as):
 * <ul>
 * <li>{@code POST /RedRock/query} {"Script","Args"}: runs the client's SQL scripts on the vault
 * tables (Server, VaultAccount, VaultCheckout; the query's quoted values are read as its
 * parameters): resources by name, resources with the user's open checkout count, a resource's
 * accounts with the user's checkout, the user's checkouts, and an account's checkout id. Answer
 * {"success":true,"Result":{"Results":[{"Row":{...}}],"Count"}}; a script it doesn't know fails.</li>
 * <li>{@code POST /ServerManage/PreCheckout} {"PVID"}: Result {"Life": minutes}; refused for an
 * unknown account or one without checkout rights.</li>
 * <li>{@code POST /ServerManage/CheckoutPassword} {"ID"}: a vault account: checks it out to the user
 * (or returns the open checkout), Result {"Password","COID"}; a device's admin account (checkoutLAPM):
 * Result {"Password","COID"}.</li>
 * <li>{@code POST /ServerManage/ReturnPassword} {"ID": COID}: ends the checkout and rotates the
 * password. {@code POST /ServerManage/ExtendCheckout} {"ID": COID}: the due date moves on by one life.</li>
 * <li>{@code POST /ServerManage/CheckinPassword} {"ID": COID}: ends an admin-account checkout.</li>
 * <li>{@code GET /Mobile/GetMyDevices}: the user's devices; {@code GET /ServerManage/GetLapmAccount?deviceId=}:
 * the device's admin account {"PVID","User","IsAllowedToCheckout","IsCheckedOut","CheckoutId","LoanDate","DueDate"}
 * (refused for another user's device).</li>
 * </ul>
 */
public final class VaultRoutes {
    /** Checkout life in minutes. */
    public static final int LIFE = 60;

    private final StandInServer mServer;
    private final Map<String, JSONObject> mServers = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mCheckouts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mDevices = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private VaultRoutes(StandInServer server) {
        mServer = server;
    }

    public static VaultRoutes install(StandInServer server) {
        VaultRoutes vault = new VaultRoutes(server);
        server.route("/RedRock/query", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.query(device, request)));
        server.route("/ServerManage/PreCheckout", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.preCheckout(device, request)));
        server.route("/ServerManage/CheckoutPassword", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.checkout(device, request)));
        server.route("/ServerManage/ReturnPassword", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.checkin(device, request)));
        server.route("/ServerManage/CheckinPassword", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.checkin(device, request)));
        server.route("/ServerManage/ExtendCheckout", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.extend(device, request)));
        server.route("/Mobile/GetMyDevices", request -> EnrollRoutes.deviceOnly(server, request, vault::myDevices));
        server.route("/ServerManage/GetLapmAccount", request -> EnrollRoutes.deviceOnly(server, request, device -> vault.lapmAccount(device, request)));
        server.vault = vault;
        return vault;
    }

    public VaultRoutes addServer(String id, String name, String fqdn, String computerClass) throws Exception {
        mServers.put(id, new JSONObject().put("ID", id).put("Name", name).put("FQDN", fqdn).put("ComputerClass", computerClass)
                .put("SessionType", "Unix".equals(computerClass) ? "Ssh" : "Rdp").put("Port", JSONObject.NULL)
                .put("LastState", "Healthy").put("Reachable", true).put("Description", "").put("IsFavorite", false)
                .put("DefaultCheckoutTime", LIFE));
        return this;
    }

    public VaultRoutes addAccount(String id, String serverId, String user, String rights) throws Exception {
        mAccounts.put(id, new JSONObject().put("ID", id).put("Host", serverId).put("User", user).put("Rights", rights)
                .put("Password", newPassword()));
        return this;
    }

    /** A device of a user (by name) with its local admin account. */
    public VaultRoutes addDevice(String user, String deviceId, String name, String type, String adminUser) throws Exception {
        String accountId = "lapm-" + deviceId;
        mDevices.put(deviceId, new JSONObject().put("ID", deviceId).put("Name", name).put("Type", type).put("Owner", user)
                .put("LapmAccountID", accountId));
        mAccounts.put(accountId, new JSONObject().put("ID", accountId).put("Host", deviceId).put("User", adminUser)
                .put("Rights", "View").put("Password", newPassword()).put("Device", true));
        return this;
    }

    /** The open checkouts (copies). */
    public synchronized List<JSONObject> checkouts() {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject checkout : mCheckouts.values()) {
            try {
                result.add(new JSONObject(checkout.toString()));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** An account's current password. */
    public String password(String accountId) {
        return mAccounts.get(accountId).optString("Password");
    }

    private String newPassword() {
        StringBuilder password = new StringBuilder();
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%";
        for (int i = 0; i < 16; i++) {
            password.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return password.toString();
    }

    private String userId(Device device) {
        Account account = mServer.account(device.user);
        return account == null ? null : account.userId;
    }

    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");

    /** The quoted values of a script, in order, unescaped. */
    private static List<String> parameters(String script) {
        List<String> values = new ArrayList<>();
        Matcher m = LITERAL.matcher(script);
        while (m.find()) {
            values.add(m.group(1).replace("''", "'"));
        }
        return values;
    }

    private synchronized Response query(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        String script = body == null ? "" : body.optString("Script", "");
        String user = userId(device);
        List<String> values = parameters(script);
        String s = script.replaceAll("\\s+", " ");
        JSONArray rows = new JSONArray();
        if (s.contains("FROM Server WHERE Name LIKE")) {
            String like = values.get(0).replace("%", "").toLowerCase();
            for (JSONObject server : sortedServers()) {
                if (server.getString("Name").toLowerCase().contains(like)) {
                    rows.put(server(server, user, false));
                }
            }
        } else if (s.contains("AS TotalCheckoutsCount FROM Server ORDER BY")) {
            checkUser(values.get(0), user);
            for (JSONObject server : sortedServers()) {
                rows.put(server(server, values.get(0), true));
            }
        } else if (s.contains("FROM VaultAccount LEFT OUTER JOIN VaultCheckout") && s.contains("WHERE VaultAccount.HOST=")) {
            checkUser(values.get(0), user);
            for (JSONObject account : mAccounts.values()) {
                if (!account.optBoolean("Device") && account.getString("Host").equalsIgnoreCase(values.get(1))) {
                    JSONObject checkout = checkoutOf(account.getString("ID"), values.get(0));
                    rows.put(account(account, checkout));
                }
            }
        } else if (s.contains("FROM VaultCheckout LEFT OUTER JOIN VaultAccount") && s.contains("WHERE VaultCheckout.userid=")) {
            checkUser(values.get(0), user);
            for (JSONObject checkout : mCheckouts.values()) {
                JSONObject account = mAccounts.get(checkout.getString("PVID"));
                JSONObject server = account == null ? null : mServers.get(account.getString("Host"));
                if (checkout.getString("UserID").equals(values.get(0)) && server != null) {
                    rows.put(account(account, checkout).put("Name", server.getString("Name"))
                            .put("ComputerClass", server.getString("ComputerClass")));
                }
            }
        } else if (s.startsWith("SELECT Vaultcheckout.ID AS COID FROM VaultCheckout WHERE VaultCheckout.PVID=")) {
            JSONObject checkout = checkoutOf(values.get(0), user);
            if (checkout != null) {
                rows.put(new JSONObject().put("COID", checkout.getString("ID")));
            }
        } else {
            return Response.json(AuthenticatorRoutes.refusal("Unknown query."));
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            results.put(new JSONObject().put("Row", rows.get(i)));
        }
        return Response.json(new JSONObject().put("success", true)
                .put("Result", new JSONObject().put("Results", results).put("Count", results.length())));
    }

    /** Only the user's own data is queried. */
    private static void checkUser(String asked, String user) {
        if (user == null || !user.equalsIgnoreCase(asked)) {
            throw new IllegalArgumentException("Not the signed-in user's data");
        }
    }

    private List<JSONObject> sortedServers() {
        List<JSONObject> servers = new ArrayList<>(mServers.values());
        servers.sort((a, b) -> a.optString("Name").compareToIgnoreCase(b.optString("Name")));
        return servers;
    }

    private JSONObject server(JSONObject server, String user, boolean withCount) throws Exception {
        JSONObject row = new JSONObject(server.toString());
        int active = 0;
        int mine = 0;
        long now = System.currentTimeMillis();
        for (JSONObject checkout : mCheckouts.values()) {
            JSONObject account = mAccounts.get(checkout.getString("PVID"));
            if (account != null && account.getString("Host").equals(server.getString("ID"))) {
                active++;
            }
            if (checkout.getString("UserID").equals(user) && checkout.getLong("DueDate") > now) {
                mine++;
            }
        }
        row.put("ActiveCheckouts", active);
        if (withCount) {
            row.put("TotalCheckoutsCount", mine);
        }
        return row;
    }

    private JSONObject account(JSONObject account, JSONObject checkout) throws Exception {
        int active = 0;
        for (JSONObject c : mCheckouts.values()) {
            if (c.getString("PVID").equals(account.getString("ID"))) {
                active++;
            }
        }
        return new JSONObject().put("VaultAccountID", account.getString("ID")).put("VaultAccountUser", account.getString("User"))
                .put("ActiveCheckouts", active).put("Host", account.getString("Host")).put("Rights", account.getString("Rights"))
                .put("COID", checkout == null ? JSONObject.NULL : checkout.getString("ID"))
                .put("LoanDate", checkout == null ? JSONObject.NULL : "/Date(" + checkout.getLong("LoanDate") + ")/")
                .put("DueDate", checkout == null ? JSONObject.NULL : "/Date(" + checkout.getLong("DueDate") + ")/");
    }

    private JSONObject checkoutOf(String accountId, String user) throws Exception {
        for (JSONObject checkout : mCheckouts.values()) {
            if (checkout.getString("PVID").equals(accountId) && checkout.getString("UserID").equals(user)) {
                return checkout;
            }
        }
        return null;
    }

    private synchronized Response preCheckout(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        JSONObject account = body == null ? null : mAccounts.get(body.optString("PVID"));
        if (account == null || account.optBoolean("Device") || !account.getString("Rights").toLowerCase().contains("naked")) {
            return Response.json(AuthenticatorRoutes.refusal("You may not check out this account."));
        }
        return Response.json(new JSONObject().put("success", true).put("Result", new JSONObject().put("Life", LIFE)));
    }

    private synchronized Response checkout(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        JSONObject account = body == null ? null : mAccounts.get(body.optString("ID"));
        String user = userId(device);
        if (account == null) {
            return Response.json(AuthenticatorRoutes.refusal("No such account."));
        }
        if (account.optBoolean("Device")) {
            JSONObject owned = mDevices.get(account.getString("Host"));
            if (owned == null || !owned.getString("Owner").equalsIgnoreCase(device.user)) {
                return Response.json(AuthenticatorRoutes.refusal("Not your device."));
            }
        } else if (!account.getString("Rights").toLowerCase().contains("naked")) {
            return Response.json(AuthenticatorRoutes.refusal("You may not check out this account."));
        }
        JSONObject checkout = checkoutOf(account.getString("ID"), user);
        if (checkout == null) {
            long now = System.currentTimeMillis();
            checkout = new JSONObject().put("ID", UUID.randomUUID().toString()).put("PVID", account.getString("ID"))
                    .put("UserID", user).put("LoanDate", now).put("DueDate", now + LIFE * 60_000L);
            mCheckouts.put(checkout.getString("ID"), checkout);
        }
        return Response.json(new JSONObject().put("success", true).put("Result", new JSONObject()
                .put("Password", account.getString("Password")).put("COID", checkout.getString("ID"))));
    }

    private synchronized Response checkin(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        JSONObject checkout = body == null ? null : mCheckouts.get(body.optString("ID"));
        if (checkout == null || !checkout.getString("UserID").equals(userId(device))) {
            return Response.json(AuthenticatorRoutes.refusal("No such checkout."));
        }
        mCheckouts.remove(checkout.getString("ID"));
        mAccounts.get(checkout.getString("PVID")).put("Password", newPassword());
        return Response.json(new JSONObject().put("success", true).put("Result", JSONObject.NULL));
    }

    private synchronized Response extend(Device device, Request request) throws Exception {
        JSONObject body = request.json();
        JSONObject checkout = body == null ? null : mCheckouts.get(body.optString("ID"));
        if (checkout == null || !checkout.getString("UserID").equals(userId(device))) {
            return Response.json(AuthenticatorRoutes.refusal("No such checkout."));
        }
        checkout.put("DueDate", checkout.getLong("DueDate") + LIFE * 60_000L);
        return Response.json(new JSONObject().put("success", true).put("Result", JSONObject.NULL));
    }

    private synchronized Response myDevices(Device device) throws Exception {
        JSONArray results = new JSONArray();
        for (JSONObject owned : mDevices.values()) {
            if (owned.getString("Owner").equalsIgnoreCase(device.user)) {
                results.put(new JSONObject().put("Row", new JSONObject().put("DeviceID", owned.getString("ID"))
                        .put("Name", owned.getString("Name")).put("InternalDeviceType", owned.getString("Type"))
                        .put("DisplayState", "Online")));
            }
        }
        return Response.json(new JSONObject().put("success", true)
                .put("Result", new JSONObject().put("Results", results).put("Count", results.length())));
    }

    private synchronized Response lapmAccount(Device device, Request request) throws Exception {
        JSONObject owned = mDevices.get(String.valueOf(request.param("deviceId")));
        if (owned == null || !owned.getString("Owner").equalsIgnoreCase(device.user)) {
            return Response.json(AuthenticatorRoutes.refusal("Not your device."));
        }
        JSONObject account = mAccounts.get(owned.getString("LapmAccountID"));
        JSONObject checkout = checkoutOf(account.getString("ID"), userId(device));
        return Response.json(new JSONObject().put("success", true).put("Result", new JSONObject()
                .put("PVID", account.getString("ID")).put("User", account.getString("User"))
                .put("IsAllowedToCheckout", true).put("IsCheckedOut", checkout != null)
                .put("CheckoutId", checkout == null ? JSONObject.NULL : checkout.getString("ID"))
                .put("LoanDate", checkout == null ? JSONObject.NULL : "/Date(" + checkout.getLong("LoanDate") + ")/")
                .put("DueDate", checkout == null ? JSONObject.NULL : "/Date(" + checkout.getLong("DueDate") + ")/")));
    }
}
