// Part of the local replacement backend (see StubServer): registration through the bank sign-in
// service (ISB). Serves the bank list with its logos (stubs/banks/), starts a sign-in, stands in
// for the bank's sign-in page, and exchanges the code that page hands back for a new user, with
// its generated username and password, and a new device.
package stubs.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationApi {
    private static final List<String> BANKS = List.of("op", "nordea", "danske", "spankki");
    private static final Path LOGOS = Path.of(System.getProperty("stub.banks", "stubs/banks"));
    /** The person the stand-in bank identifies. */
    private static final List<String> FIRST_NAMES = List.of("Matti", "Juhani");
    private static final String LAST_NAME = "Virtanen";

    /** A sign-in the app started: its provider, state and the code the bank hands back. */
    private record SignIn(String provider, String state, String code) {
    }

    /** Sign-ins by state, until the page is shown; then by code, until the code is used. */
    private static final Map<String, SignIn> byState = new ConcurrentHashMap<>();
    private static final Map<String, SignIn> byCode = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.on("GET", "user-api/registration/isb/banks", RegistrationApi::banks);
        s.onPublic("GET", "user-api/registration/isb/banks/(\\w+)/logo", x -> {
            Path logo = LOGOS.resolve(x.group(1) + ".svg");
            if (BANKS.contains(x.group(1)) && Files.exists(logo)) {
                x.bytes(200, "image/svg+xml", Files.readAllBytes(logo));
            } else {
                x.error(404, "not_found", "No such logo");
            }
        });
        s.on("GET", "user-api/registration/isb", RegistrationApi::start);
        s.onPublic("GET", "isb/signin", RegistrationApi::signInPage);
        s.on("POST", "user-api/registration/isb", x -> exchange(s, x));
    }

    private static void banks(Exchange x) throws Exception {
        List<Map<String, String>> banks = new ArrayList<>();
        for (String id : BANKS) {
            banks.add(Map.of("providerId", id,
                    "logoUrl", "https://" + x.header("Host") + "/user-api/registration/isb/banks/" + id + "/logo"));
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("title", "Identify yourself");
        list.put("body", "Choose your bank. After identifying you choose a PIN for this app.");
        list.put("banks", banks);
        x.json(200, list);
    }

    private static void start(Exchange x) throws Exception {
        String provider = x.query().get("idpId");
        if (!BANKS.contains(provider)) {
            x.error(400, "unknown_provider", "No such identity provider");
            return;
        }
        SignIn signIn = new SignIn(provider, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        byState.put(signIn.state(), signIn);
        x.json(200, Map.of("url", "https://" + x.header("Host") + "/isb/signin?state=" + signIn.state()));
    }

    /** The bank's page: the user is identified at once, and sent back with the sign-in's code. */
    private static void signInPage(Exchange x) throws Exception {
        SignIn signIn = byState.remove(x.query().getOrDefault("state", ""));
        String back = "https://" + x.header("Host") + "/potedigi-api?";
        if (signIn == null) {
            x.redirect(back + "error=invalid_request");
            return;
        }
        byCode.put(signIn.code(), signIn);
        x.redirect(back + "code=" + signIn.code() + "&state=" + signIn.state());
    }

    /** Only a code this server issued, once, for the same provider and state. */
    private static void exchange(StubServer s, Exchange x) throws Exception {
        var body = x.jsonBody();
        SignIn signIn = body == null ? null : byCode.remove(body.path("code").asText());
        if (signIn == null || !signIn.provider().equals(body.path("provider").asText())
                || !signIn.state().equals(body.path("state").asText())) {
            x.error(400, "invalid_grant", "Unknown or used code");
            return;
        }
        Account account = s.createAccount(FIRST_NAMES.get(0), LAST_NAME);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("firstNames", FIRST_NAMES);
        user.put("lastName", LAST_NAME);
        user.put("userId", account.id);
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("username", account.username);
        registration.put("password", account.password);
        registration.put("device", Map.of("deviceId", DevicesApi.addDevice(account), "disabled", false));
        registration.put("user", user);
        x.json(200, registration);
    }
}
