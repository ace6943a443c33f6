package com.valrafen.cyii.cyiiapp.Classes.Digest;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the HTTP Digest challenge of the WinCC web service (MD5 with qop=auth).
 */
public class HttpDigestAuth {

    /**
     * Matches key=value pairs, the value either quoted (no inner quotes) or bare up to a comma or
     * space. Example: realm="WinCC", nonce="ab12", qop=auth gives realm=WinCC, nonce=ab12,
     * qop=auth.
     */
    private static final Pattern CHALLENGE_FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    /**
     * Sends the request of the given connection. When the server answers 401 with a Digest
     * challenge, returns a new connection to the same URL, with the same method, request
     * properties and timeouts, that carries the Authorization header. Otherwise the given
     * connection is returned as it is, with its response ready to be read.
     */
    public HttpURLConnection tryAuth(HttpURLConnection connection, String username, String password) throws IOException {
        // Read before getResponseCode, because getRequestProperties throws IllegalStateException
        // once the connection is connected.
        Map<String, List<String>> properties = connection.getRequestProperties();
        // This call sends the first request, without credentials.
        String challenge = connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                ? connection.getHeaderField("WWW-Authenticate") : null;
        // The check is case-sensitive. With no header or a Basic challenge, the first connection
        // comes back untouched.
        if (challenge == null || !challenge.startsWith("Digest ")) {
            return connection;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = CHALLENGE_FIELD.matcher(challenge);
        while (matcher.find()) {
            // A repeated key keeps its last value.
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }

        URL url = connection.getURL();
        String method = connection.getRequestMethod();
        // Path plus query, e.g. "/HcoAlarmas?x=1". The same string goes into HA2 and into the uri
        // field.
        String uri = url.getFile();
        // Each call makes a new client nonce, so the count stays 1.
        String nonceCount = "00000001";
        String clientNonce = Long.toHexString(new SecureRandom().nextLong());
        String ha1 = md5(username + ":" + fields.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + uri);
        // Uses exactly the nonce, nc, cnonce and uri sent in the header below. Any difference
        // makes the server reject it.
        String response = md5(ha1 + ":" + fields.get("nonce") + ":" + nonceCount + ":" + clientNonce + ":auth:" + ha2);

        // A connection that has read its response cannot be sent again, so a fresh one is opened.
        HttpURLConnection authConnection = (HttpURLConnection) url.openConnection();
        authConnection.setRequestMethod(method);
        authConnection.setConnectTimeout(connection.getConnectTimeout());
        authConnection.setReadTimeout(connection.getReadTimeout());
        for (Map.Entry<String, List<String>> property : properties.entrySet()) {
            for (String value : property.getValue()) {
                authConnection.addRequestProperty(property.getKey(), value);
            }
        }
        // Replaces any Authorization header copied in the loop above.
        authConnection.setRequestProperty("Authorization", "Digest username=\"" + username
                + "\", realm=\"" + fields.get("realm") + "\", nonce=\"" + fields.get("nonce")
                + "\", uri=\"" + uri + "\", qop=auth, nc=" + nonceCount + ", cnonce=\"" + clientNonce
                + "\", response=\"" + response + "\", algorithm=MD5");
        return authConnection;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive. %032x puts back leading zeros, so a digest
            // starting 0x0a gives "0a…", always 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
