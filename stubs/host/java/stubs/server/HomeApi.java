// Part of the local replacement backend (see StubServer): the messages of the day, each in the
// languages it is written in and served in the language the request asks for, and the logout that
// ends the caller's access token.
package stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeApi {
    /** A message of the day: its text by language code ("fi", "sv", "en"); Finnish is the default. */
    public record Motd(String id, long date, Map<String, String> texts) {
    }

    /** The published messages of the day, oldest first (tests add and remove them). */
    public static final List<Motd> motds = new CopyOnWriteArrayList<>();

    static void register(StubServer s) {
        s.on("GET", "content-api/content/motds/", x -> {
            String language = x.header("Accept-Language");
            x.json(200, motds.stream().map(m -> Map.of("id", m.id(), "date", m.date(),
                    "text", m.texts().getOrDefault(language, m.texts().get("fi")))).toList());
        });
        s.on("DELETE", "user-api/oauth/token", x -> {
            s.revokeToken(x.header("Authorization").substring("Bearer ".length()));
            x.empty(204);
        });
    }
}
