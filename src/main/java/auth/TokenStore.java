/*
 * Contract for storing a keyed token, reading a token back, and registering token listeners.
 */
package auth;

import v3.i_2;

public interface TokenStore {
    i_2<String> tokenStream();
    void addListener(TokenListener listener);
    void storeToken(String key, String token);
    String getToken();

    interface TokenListener {
    }

}
