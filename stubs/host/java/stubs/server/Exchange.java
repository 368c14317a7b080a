// Part of the local replacement backend (see StubServer): one request as a route handler sees it,
// with the ways to answer it.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class Exchange {
    private final HttpExchange exchange;
    private final Matcher matcher;
    private final Account account;
    private final byte[] body;
    private final Map<String, String> query = new HashMap<>();
    boolean sent;

    Exchange(HttpExchange exchange, Matcher matcher, Account account) throws IOException {
        this.exchange = exchange;
        this.matcher = matcher;
        this.account = account;
        body = exchange.getRequestBody().readAllBytes();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** Group {@code i} of the route's path pattern. */
    public String group(int i) {
        return matcher.group(i);
    }

    public Map<String, String> query() {
        return query;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] rawBody() {
        return body;
    }

    /** The body parsed as JSON, or null if it is empty. */
    public JsonNode jsonBody() throws IOException {
        return body.length == 0 ? null : StubServer.JSON.readTree(body);
    }

    /** The signed-in account of the bearer token, null for a public route or a client-credentials token. */
    public Account account() {
        return account;
    }

    public void json(int status, Object value) throws IOException {
        bytes(status, "application/json; charset=utf-8", StubServer.JSON.writeValueAsBytes(value));
    }

    public void empty(int status) throws IOException {
        bytes(status, null, new byte[0]);
    }

    public void bytes(int status, String contentType, byte[] data) throws IOException {
        sent = true;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Sends the browser to {@code location} (302). */
    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        empty(302);
    }

    public void error(int status, String code, String message) throws IOException {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("error", code);
        error.put("message", message);
        json(status, error);
    }
}
