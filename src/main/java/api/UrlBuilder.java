package api;

import java.util.Map;

import l7.t_2;

public class UrlBuilder {

    /**
     * A null scheme gives https, a null address gives ServerConfig.getHost(), and a port of zero
     * or below gives 443.
     */
    public static String build(String scheme, String address, String path, int port, Map<String, String> parameters) {
        t_2.a_2 urlBuilder = new t_2.a_2()
                .t(scheme == null ? "https" : scheme)
                .h(address == null ? ServerConfig.getHost() : address)
                .o(port <= 0 ? 443 : port)
                .a(path);

        if (parameters != null) {
            for (String key : parameters.keySet()) {
                urlBuilder.c(key, parameters.get(key));
            }
        }

        return urlBuilder.d().toString();
    }
}
