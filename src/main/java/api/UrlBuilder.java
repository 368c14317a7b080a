/*
 * Builds a URL string with OkHttp's HttpUrl.Builder, filling in defaults for any missing scheme,
 * host or port.
 */
package api;

import java.util.Map;

import okhttp3.HttpUrl;

public class UrlBuilder {

    public static String build(String scheme, String address, String path, int port, Map<String, String> parameters) {
        // Null scheme becomes https, null address becomes ServerConfig.getHost(), and port 0 or
        // below becomes 443. For example, (null, null, "a/b", 0, {q=1}) gives https, the
        // configured host, path a/b and query q=1.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme == null ? "https" : scheme)
                .host(address == null ? ServerConfig.getHost() : address)
                .port(port <= 0 ? 443 : port)
                .addPathSegments(path);

        if (parameters != null) {
            // Query parameters are added in the map's iteration order.
            for (String key : parameters.keySet()) {
                urlBuilder.addQueryParameter(key, parameters.get(key));
            }
        }

        return urlBuilder.build().toString();
    }
}
