// The local replacement for the provider's backend, which can't be had here: an HTTPS server
// (TLS 1.2, on the address the system property "api.host" names, 127.0.0.1 by default; certificate from stubs/tls) with the core user-api endpoints; each area adds its
// endpoints in its own class. All state is kept in memory.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class StubServer {
    public interface Handler {
        void handle(Exchange x) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler, boolean open) {
    }

    static final ObjectMapper JSON = new ObjectMapper();
    /** Stands for "no account" in the token map: client-credentials tokens. */
    private static final Account CLIENT = new Account(null, null, null, null, null);
    private static StubServer running;

    private final HttpsServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private volatile String minimumVersion = "0";

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("Stub backend listening on https://" + s.server.getAddress().getHostString() + ":" + s.server.getAddress().getPort());
        Thread.currentThread().join();
    }

    private StubServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(System.getProperty("api.host", "127.0.0.1"), Integer.getInteger("stub.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::dispatch);
        registerApis();
        server.start();
    }

    /** The core endpoints, then each area's, one line each. */
    private void registerApis() {
        onPublic("POST", "user-api/oauth/token", this::token);
        onPublic("GET", "user-api/version", x -> x.json(200,
                Map.of("versionAllowed", compareVersions(x.query().getOrDefault("version", "0"), minimumVersion) >= 0)));
        DevicesApi.register(this);
        ImagesApi.register(this);
        PaymentApi.register(this);
        ReservationApi.register(this);
        ProfileApi.register(this);
        RegistrationApi.register(this);
        ChatApi.register(this);
        HomeApi.register(this);
    }

    /** Adds a route that needs a known bearer token; {@code pathRegex} matches the path without the leading "/". */
    public void on(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler, false));
    }

    /** Adds a route that needs no token. */
    public void onPublic(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler, true));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            Route route = null;
            Matcher matcher = null;
            for (Route r : routes) {
                Matcher m = r.path().matcher(path);
                if (r.method().equals(exchange.getRequestMethod()) && m.matches()) {
                    route = r;
                    matcher = m;
                    break;
                }
            }
            Account account = null;
            if (route == null || !route.open()) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                account = auth != null && auth.startsWith("Bearer ") ? tokenAccount(auth.substring(7)) : null;
                if (account == null) {
                    new Exchange(exchange, matcher, null).error(401, "invalid_token", "Missing, unknown or expired token");
                    return;
                }
            }
            Exchange x = new Exchange(exchange, matcher, account == CLIENT ? null : account);
            if (account != null && account.disabled) {
                x.error(403, "forbidden", "The account is disabled");
                return;
            }
            if (route == null) {
                x.error(404, "not_found", "No such endpoint: " + exchange.getRequestMethod() + " /" + path);
                return;
            }
            try {
                route.handler().handle(x);
                if (!x.sent) {
                    x.empty(204);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!x.sent) {
                    x.error(500, "server_error", String.valueOf(e));
                }
            }
        }
    }

    private void token(Exchange x) throws IOException {
        JsonNode body = x.jsonBody();
        if (body == null) {
            body = JSON.createObjectNode();
        }
        String grant = body.path("grant_type").asText();
        Account account = null;
        if (!grant.equals("client_credentials")) {
            account = account(body.path("username").asText());
            if (!grant.equals("password") || account == null || !account.password.equals(body.path("password").asText())) {
                x.error(400, "invalid_grant", "Wrong username or password");
                return;
            }
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("accessToken", issueToken(account));
        token.put("userId", account == null ? null : account.id);
        token.put("firstName", account == null ? null : account.firstName);
        token.put("lastName", account == null ? null : account.lastName);
        x.json(200, token);
    }

    /** Compares dotted numeric versions part by part; a part's trailing non-digits are ignored, missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] p = a.split("\\.");
        String[] q = b.split("\\.");
        for (int i = 0; i < Math.max(p.length, q.length); i++) {
            int c = Long.compare(versionPart(p, i), versionPart(q, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Test hook: versions below this are refused by user-api/version. */
    public void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /** Creates an account with a random username and password (neither contains '@'). */
    public Account createAccount(String firstName, String lastName) {
        return createAccount(randomText(), firstName, lastName);
    }

    /** Creates an account with the given username, such as an e-mail address, and a random password. */
    public synchronized Account createAccount(String username, String firstName, String lastName) {
        Account a = new Account(UUID.randomUUID().toString(), username, randomText(), firstName, lastName);
        accounts.put(a.username, a);
        return a;
    }

    /** The push token the app last sent for the account, or null. */
    public String pushToken(Account account) {
        return DevicesApi.pushToken(account);
    }

    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    /** Removes the account and its tokens: its username and password no longer sign in. */
    public synchronized void deleteAccount(Account account) {
        accounts.remove(account.username);
        tokens.values().removeIf(a -> a == account);
    }

    /** Issues a token for the account, or a client-credentials token for null. */
    public synchronized String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account == null ? CLIENT : account);
        return token;
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** Makes every issued token unknown, so the app has to refresh its token. */
    public synchronized void expireAllTokens() {
        tokens.clear();
    }

    /** The account of an issued token that has not ended, or null. */
    public synchronized Account tokenAccount(String token) {
        return tokens.get(token);
    }

    private static String randomText() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
