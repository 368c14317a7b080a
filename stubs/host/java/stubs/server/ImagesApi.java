// Part of the local replacement backend (see StubServer): image upload (multipart part "image") and
// thumbnails, which give back the stored bytes.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImagesApi {
    /** An uploaded image. */
    public record Image(String name, String type, byte[] data) {
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");

    /** Images by id. */
    static final Map<String, Image> images = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.on("POST", "content-api/images/upload", ImagesApi::upload);
        s.on("GET", "content-api/images/thumbnail/([^/]+)", x -> {
            Image image = images.get(x.group(1));
            if (image == null) {
                x.error(404, "not_found", "No such image");
            } else {
                x.bytes(200, image.type(), image.data());
            }
        });
    }

    /** The uploaded image with the id, or null. */
    public static Image image(String id) {
        return images.get(id);
    }

    private static void upload(Exchange x) throws Exception {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(x.header("Content-Type")));
        if (boundary.find()) {
            // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged.
            String body = new String(x.rawBody(), StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(end < 0 ? "" : part.substring(0, end));
                if (name.find() && name.group(1).equals("image") && part.endsWith("\r\n")) {
                    String headers = part.substring(0, end);
                    Matcher file = FILE_NAME.matcher(headers);
                    Matcher type = PART_TYPE.matcher(headers);
                    Image image = new Image(file.find() ? file.group(1) : "image",
                            type.find() ? type.group(1) : "application/octet-stream",
                            part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    String id = UUID.randomUUID().toString();
                    images.put(id, image);
                    x.json(200, Map.of("id", id, "name", image.name(), "type", image.type()));
                    return;
                }
            }
        }
        x.error(400, "invalid_request", "A multipart part named \"image\" is needed");
    }
}
