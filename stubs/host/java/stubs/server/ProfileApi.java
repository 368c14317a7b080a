// Part of the local replacement backend (see StubServer): the user's and family members' contact
// details and approvals (such as the insurance terms), profile delete, family members added through
// a parent authorization, and Kela card image ids. The authorization service (Suomi.fi
// e-authorization, a sign-in service) is a plain stand-in here: its page lets the user name the
// child and sends the browser back to the redirect URL with a code, which the app exchanges for the
// new family member.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileApi {
    static final String CLIENT_ID = "stub-parent-authorization";
    private static final String[] DETAILS = {"phoneNumber", "email", "streetAddress", "postalCode", "city"};

    /** An issued authorization code: who authorized and the child's name. */
    private record Grant(String user, String name) {
    }

    /** Profile details (a JSON object's fields) by account or member id. */
    private static final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>();
    /** Family members ({id, name, nameless}) by member id, per account id. */
    private static final Map<String, Map<String, Map<String, Object>>> families = new ConcurrentHashMap<>();
    /** Kela card image ids by account or member id. */
    private static final Map<String, List<String>> cards = new ConcurrentHashMap<>();
    /** Approvals (type to value) by account or member id. */
    private static final Map<String, Map<String, Boolean>> approvals = new ConcurrentHashMap<>();
    /** Open authorization sessions: account id by session id. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.on("GET", "user-api/profile/details(?:/([^/]+))?", x -> {
            String id = profileId(x, x.group(1));
            if (id != null) {
                x.json(200, profile(x.account(), id));
            }
        });
        s.on("POST", "user-api/profile/details(?:/([^/]+))?", x -> {
            String id = profileId(x, x.group(1));
            JsonNode body = x.jsonBody();
            if (id != null && body != null) {
                Map<String, Object> profile = profile(x.account(), id);
                for (String field : DETAILS) {
                    if (body.hasNonNull(field)) {
                        profile.put(field, body.get(field).asText());
                    }
                }
                x.empty(204);
            }
        });
        s.on("DELETE", "user-api/profile", x -> {
            String account = x.account().id;
            for (String member : family(account).keySet()) {
                removeMember(account, member);
            }
            removeMember(account, account);
            s.deleteAccount(x.account());
            x.empty(204);
        });
        s.on("GET", "user-api/profile/(?:([^/]+)/)?social-insurance-card", x -> {
            String id = profileId(x, x.group(1));
            if (id != null && cards.containsKey(id)) {
                x.json(200, Map.of("imageIds", cards.get(id)));
            } else if (id != null) {
                x.empty(204);
            }
        });
        s.on("PUT", "user-api/profile/(?:([^/]+)/)?social-insurance-card", x -> {
            String id = profileId(x, x.group(1));
            JsonNode ids = x.jsonBody() == null ? null : x.jsonBody().get("imageIds");
            List<String> card = new ArrayList<>();
            for (JsonNode image : ids != null && ids.isArray() && ids.size() == 2 ? ids : StubServer.JSON.createArrayNode()) {
                if (!image.isNull() && ImagesApi.image(image.asText()) == null) {
                    break;
                }
                card.add(image.isNull() ? null : image.asText());
            }
            if (id != null && card.size() != 2) {
                x.error(400, "invalid_request", "Two ids of uploaded images (or nulls) are needed");
            } else if (id != null) {
                cards.put(id, card);
                x.json(200, Map.of("imageIds", card));
            }
        });
        s.on("GET", "user-api/profile/(?:([^/]+)/)?approvals/search", x -> {
            String id = profileId(x, x.group(1));
            if (id != null) {
                Map<String, Boolean> given = approvals(id);
                x.json(200, List.of(x.query().getOrDefault("types", "").split(",")).stream().filter(given::containsKey)
                        .map(type -> Map.of("type", type, "value", given.get(type))).toList());
            }
        });
        s.on("POST", "user-api/profile/(?:([^/]+)/)?approvals", x -> {
            String id = profileId(x, x.group(1));
            JsonNode body = x.jsonBody();
            if (id != null && (body == null || !body.hasNonNull("type") || !body.path("value").isBoolean())) {
                x.error(400, "invalid_request", "A type and a boolean value are needed");
            } else if (id != null) {
                approvals(id).put(body.get("type").asText(), body.get("value").asBoolean());
                x.empty(204);
            }
        });
        s.on("GET", "user-api/family", x -> x.json(200, new ArrayList<>(family(x.account().id).values())));
        s.on("DELETE", "user-api/family/([^/]+)", x -> {
            if (profileId(x, x.group(1)) != null) {
                removeMember(x.account().id, x.group(1));
                x.empty(204);
            }
        });
        s.on("GET", "user-api/registration/authorize-parent", x -> {
            String session = UUID.randomUUID().toString();
            sessions.put(session, x.account().id);
            x.json(200, Map.of("clientId", CLIENT_ID, "delegateId", x.account().id, "sessionId", session,
                    "redirectUrl", "https://" + x.header("Host") + "/user-api/registration/authorize-parent/return"));
        });
        s.on("POST", "user-api/registration/authorize-parent", x -> {
            JsonNode body = x.jsonBody();
            String session = body == null ? "" : body.path("sessionId").asText();
            Grant grant = codes.remove(body == null ? "" : body.path("code").asText());
            if (grant == null || !x.account().id.equals(sessions.remove(session)) || !grant.user().equals(x.account().id)) {
                x.error(400, "invalid_grant", "Unknown session or code");
                return;
            }
            x.json(200, family(x.account().id).get(addMember(x.account(), grant.name())));
        });
        // The stand-in authorization service's pages (opened in the app's WebView, no token).
        s.onPublic("GET", "oauth/authorize", x -> {
            Map<String, String> q = x.query();
            if (!CLIENT_ID.equals(q.get("client_id")) || q.get("redirect_uri") == null || q.get("user") == null) {
                x.error(400, "invalid_request", "Unknown client or missing redirect_uri or user");
                return;
            }
            String page = "<html><body><h1>E-authorization (stand-in)</h1>"
                    + "<form action=\"/oauth/authorize/grant\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(q.get("redirect_uri")) + "\">"
                    + "<input type=\"hidden\" name=\"user\" value=\"" + html(q.get("user")) + "\">"
                    + "<p>Child's name: <input name=\"name\"></p><button>Authorize</button></form>"
                    + "<p><a href=\"" + html(q.get("redirect_uri")) + "?error=access_denied\">Cancel</a></p></body></html>";
            x.bytes(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        s.onPublic("GET", "oauth/authorize/grant", x -> {
            String code = UUID.randomUUID().toString();
            codes.put(code, new Grant(x.query().getOrDefault("user", ""), x.query().getOrDefault("name", "").trim()));
            x.redirect(x.query().get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
        });
    }

    /**
     * The profile id an account may use: its own for null, else one of its family members' ids.
     * Answers 404 and gives null for any other id.
     */
    private static String profileId(Exchange x, String memberId) throws Exception {
        if (memberId == null || family(x.account().id).containsKey(memberId)) {
            return memberId == null ? x.account().id : memberId;
        }
        x.error(404, "not_found", "No such family member");
        return null;
    }

    /** The profile's details; an account's own start with its names, a member's with its name. */
    private static Map<String, Object> profile(Account account, String id) {
        return profiles.computeIfAbsent(id, k -> {
            Map<String, Object> profile = new ConcurrentHashMap<>();
            Object name = id.equals(account.id) ? account.firstName : family(account.id).get(id).get("name");
            profile.put("firstNames", List.of(name));
            if (id.equals(account.id)) {
                profile.put("lastName", account.lastName);
            }
            return profile;
        });
    }

    /** Adds a family member to the account, as a parent authorization does (also a test hook); gives its id. */
    public static String addMember(Account account, String name) {
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("id", UUID.randomUUID().toString());
        member.put("name", name);
        member.put("nameless", name.isBlank());
        family(account.id).put((String) member.get("id"), member);
        return (String) member.get("id");
    }

    /** The approvals (type to value) of an account or member id; a test hook too. */
    public static Map<String, Boolean> approvals(String id) {
        return approvals.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
    }

    static Map<String, Map<String, Object>> family(String account) {
        return families.computeIfAbsent(account, k -> new ConcurrentHashMap<>());
    }

    private static void removeMember(String account, String id) {
        family(account).remove(id);
        profiles.remove(id);
        cards.remove(id);
        approvals.remove(id);
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
