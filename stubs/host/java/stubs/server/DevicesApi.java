// Part of the local replacement backend (see StubServer): the user's devices and their push tokens.
package stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DevicesApi {
    /** Push token per account id. */
    static final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        StubServer.Handler putToken = x -> {
            if (x.account() == null || x.jsonBody() == null || !x.jsonBody().hasNonNull("token")) {
                x.error(400, "invalid_request", "A signed-in user and a token are needed");
                return;
            }
            pushTokens.put(x.account().id, x.jsonBody().get("token").asText());
            x.empty(204);
        };
        s.on("PUT", "user-api/devices", putToken);
        s.on("PUT", "user-api/devices/with-os/ANDROID", putToken);
    }
}
