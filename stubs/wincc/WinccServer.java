/*
 * Stand-in for the water utility's WinCC web service, which can't be had here. It serves, behind
 * HTTP Digest authentication (MD5, qop=auth), the paths and JSON replies that the app reads, taken
 * from a data file it loads; the alarms it is asked to mark received or acknowledged stay so while
 * it runs.
 *
 * Alone: java -cp <classpath> wincc.WinccServer [port, 8080] [data file, stubs/wincc/wincc-data.json]
 */
package wincc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinccServer {

    private static final String REALM = "WinCC";
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final String[] ALARM_FIELDS = {"ids", "id", "criticidades", "criticidad", "textos", "texto",
            "fechas", "fecha", "recibidas", "recibida", "acusadas", "acusada"};

    private final JSONObject data;
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * Loads the data file and starts serving on the loopback address; port 0 takes a free one.
     */
    public WinccServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                send(exchange, 500, e.getMessage());
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        WinccServer server = new WinccServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/wincc/wincc-data.json"));
        System.out.println("WinCC stand-in at " + server.getAddress());
    }

    /** The address the app's server_address_preference takes, as http://host:port. */
    public String getAddress() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) {
            String nonce = new BigInteger(64, random).toString(16);
            nonces.add(nonce);
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                    + nonce + "\", algorithm=MD5");
            send(exchange, 401, "Unauthorized");
            return;
        }
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getQuery() != null) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        JSONObject reply = new JSONObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/login":
                break;
            case "/Datos":
                JSONObject values = data.getJSONObject("datos").optJSONObject(String.valueOf(query.get("dato")));
                if (values == null) {
                    send(exchange, 404, "No data for " + query.get("dato"));
                    return;
                }
                reply = new JSONObject(values.toString());
                break;
            case "/HcoAlarmas":
                reply.put("service", "HcoAlarmas");
                JSONArray alarms = data.getJSONArray("alarmas");
                for (int f = 0; f < ALARM_FIELDS.length; f += 2) {
                    JSONArray column = new JSONArray();
                    for (int i = 0; i < alarms.length(); i++) {
                        column.put(alarms.getJSONObject(i).getString(ALARM_FIELDS[f + 1]));
                    }
                    reply.put(ALARM_FIELDS[f], column);
                }
                break;
            case "/AlarmaRecibida":
            case "/AcusarAlarma":
                JSONObject alarm = findAlarm(query.get("idAlarma"));
                if (alarm == null) {
                    send(exchange, 404, "No alarm " + query.get("idAlarma"));
                    return;
                }
                alarm.put(exchange.getRequestURI().getPath().equals("/AcusarAlarma") ? "acusada" : "recibida", "S");
                break;
            default:
                send(exchange, 404, "Unknown path");
                return;
        }
        reply.put("resp", "OK");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, reply.toString());
    }

    private JSONObject findAlarm(String id) throws JSONException {
        JSONArray alarms = data.getJSONArray("alarmas");
        for (int i = 0; i < alarms.length(); i++) {
            if (alarms.getJSONObject(i).getString("id").equals(id)) {
                return alarms.getJSONObject(i);
            }
        }
        return null;
    }

    /** Checks the Digest answer against the data file's user and password and a nonce this server gave. */
    private boolean authorized(HttpExchange exchange) throws JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(header);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String user = data.getString("usuario");
        String uri = exchange.getRequestURI().toString();
        String expected = md5(md5(user + ":" + REALM + ":" + data.getString("password")) + ":" + fields.get("nonce")
                + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + md5(exchange.getRequestMethod() + ":" + uri));
        return user.equals(fields.get("username")) && nonces.contains(fields.get("nonce"))
                && uri.equals(fields.get("uri")) && "auth".equals(fields.get("qop")) && expected.equals(fields.get("response"));
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
