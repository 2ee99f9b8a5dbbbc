/*
 * Stand-in for the app's web service, whose server can't be had here: a small HTTP server on this
 * machine, on the port that res/values/strings.xml names. It answers dbt_service_url (form POSTs:
 * q=chkUser, regUser, chkReg, queryOrg, queryDetail, emoRating), dbt_reg_url (push registration),
 * app_version_url (the latest version) and app_regolamento_url (the rules page) from its own
 * state: the organisations, users and rules page of webservice.json beside it, and what the app
 * sends. QR codes are drawn with ZXing.
 */
package webservice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class WebService {

    public static final int PORT = 18080;

    private final HttpServer server;
    private final List<JSONObject> organizations = new ArrayList<>();
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Long> devices = new HashMap<>();
    private final List<JSONObject> ratings = new ArrayList<>();
    private final String regolamento;
    private long nextUserId = 1;
    private int latestVersion;

    /**
     * Starts answering at once; latestVersion is what app_version_url reports.
     */
    public WebService(int latestVersion) throws Exception {
        this.latestVersion = latestVersion;
        JSONObject data;
        try (InputStream in = WebService.class.getResourceAsStream("webservice.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray orgs = data.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) organizations.add(orgs.getJSONObject(i));
        JSONArray seeded = data.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) addUser(seeded.getJSONObject(i));
        regolamento = data.getString("regolamento");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        handle("/service", this::service);
        handle("/register", this::register);
        handle("/version", params -> new JSONObject().put("versionCode", this.latestVersion).toString());
        handle("/regolamento", params -> regolamento);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setLatestVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    public List<JSONObject> getRatings() {
        return ratings;
    }

    public List<JSONObject> getOrganizations() {
        return organizations;
    }

    /**
     * The QR code the service gives user id: Base64 of the PNG bytes.
     */
    public String qrCode(long id) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("APPGO:" + id, BarcodeFormat.QR_CODE, 240, 240), "PNG", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private interface Answer {
        String apply(Map<String, List<String>> params) throws Exception;
    }

    private void handle(String path, Answer answer) {
        server.createContext(path, exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = answer.apply(form(exchange)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/regolamento") ? "text/html; charset=utf-8" : "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Form fields by name, in the order sent: queryOrg sends "d" twice.
     */
    private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) return params;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? "" : values.get(values.size() - 1);
    }

    private JSONObject addUser(JSONObject user) throws Exception {
        long id = user.optLong("id", nextUserId);
        nextUserId = Math.max(nextUserId, id + 1);
        user.put("id", id);
        if (!user.has("credits")) user.put("credits", new JSONObject());
        users.put(id, user);
        return user;
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private JSONObject user(String id) {
        try {
            return users.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject organization(String id) {
        for (JSONObject org : organizations) {
            if (org.optString("id").equals(id)) return org;
        }
        return null;
    }

    private static JSONObject errno(int errno, String msg) throws Exception {
        JSONObject reply = new JSONObject().put("errno", errno);
        return msg == null ? reply : reply.put("msg", msg);
    }

    private String service(Map<String, List<String>> params) throws Exception {
        Function<String, String> v = name -> param(params, name);
        JSONObject user = user(v.apply("id"));
        switch (v.apply("q")) {
            case "chkUser": {
                JSONObject known = userByEmail(v.apply("v2"));
                if (known == null) return errno(2, "Utente non registrato").toString();
                if (!known.getString("password").equals(v.apply("v1"))) return errno(1, "Password errata").toString();
                return errno(0, null).put("qrcode", qrCode(known.getLong("id"))).put("id", known.getString("id")).toString();
            }
            case "regUser": {
                // v6 (gender) comes only when one is chosen; v12 (Facebook token) may be empty.
                for (int i = 1; i <= 11; i++) {
                    if (v.apply("v" + i).trim().isEmpty()) return errno(0, "Dato mancante (v" + i + "). ").put("result", 0).toString();
                }
                if (userByEmail(v.apply("v2")) != null) return errno(0, "E-mail già registrata. ").put("result", 0).toString();
                JSONObject added = new JSONObject();
                String[] fields = {"password", "email", "tel", "nome", "cognome", "sesso", "nato_a", "nato_a_prov", "nato_il", "citta", "prov", "fb_token"};
                for (int i = 0; i < fields.length; i++) added.put(fields[i], v.apply("v" + (i + 1)));
                return errno(0, null).put("result", 1).put("id", addUser(added).getString("id")).toString();
            }
            case "chkReg":
                if (user == null) return errno(0, null).put("result", 0).toString();
                return errno(0, null).put("result", 1).put("qrcode", qrCode(user.getLong("id"))).toString();
            case "queryOrg": {
                if (!v.apply("o").equals("0")) {
                    JSONObject org = organization(v.apply("o"));
                    if (org == null) return errno(1, "Azienda non trovata").toString();
                    return errno(0, null).put("result", 1).put("html", org.getString("html")).toString();
                }
                // Bounds: latitude a..b, longitude c..d ("d" is sent twice, the bound last).
                double a = Double.parseDouble(v.apply("a")), b = Double.parseDouble(v.apply("b"));
                double c = Double.parseDouble(v.apply("c")), d = Double.parseDouble(v.apply("d"));
                JSONArray resultSet = new JSONArray();
                for (JSONObject org : organizations) {
                    double lat = org.getDouble("lat"), lon = org.getDouble("lon");
                    if (lat < a || lat > b || lon < c || lon > d) continue;
                    String credit = user == null ? "0.00" : user.getJSONObject("credits").optString(org.getString("id"), "0.00");
                    resultSet.put(new JSONObject().put("id", org.getLong("id")).put("ragsoc", org.getString("ragsoc"))
                            .put("tel", org.getString("tel")).put("lat", lat).put("lon", lon)
                            .put("credito", credit).put("tag-sconto", org.getString("tag-sconto")));
                }
                return errno(0, null).put("result", resultSet.length()).put("resultSet", resultSet).toString();
            }
            case "queryDetail": {
                if (user == null) return errno(0, null).put("result", 0).toString();
                JSONArray resultSet = new JSONArray();
                JSONObject credits = user.getJSONObject("credits");
                for (JSONObject org : organizations) {
                    if (!credits.has(org.getString("id"))) continue;
                    resultSet.put(new JSONObject().put("id", org.getLong("id")).put("ragsoc", org.getString("ragsoc"))
                            .put("tot", credits.getString(org.getString("id"))));
                }
                return errno(0, null).put("result", 1).put("resultSet", resultSet).toString();
            }
            case "emoRating":
                ratings.add(new JSONObject().put("id", v.apply("id")).put("o", v.apply("o")).put("n", v.apply("n")).put("p", v.apply("p")));
                return errno(0, null).put("result", 1).toString();
            default:
                return errno(9, "Richiesta sconosciuta").toString();
        }
    }

    /**
     * The push registration: a device keeps its ID when it registers again.
     */
    private String register(Map<String, List<String>> params) throws Exception {
        String registrationId = param(params, "registrationId");
        if (registrationId.isEmpty()) return new JSONObject().put("result", 0).toString();
        Long id = devices.get(registrationId);
        if (id == null) {
            id = (long) devices.size() + 1;
            devices.put(registrationId, id);
        }
        return new JSONObject().put("result", 1).put("ID", id).toString();
    }
}
