/*
 * Reads a previously stored sign-in account back out of a private shared-preferences file.
 * getInstance lazily creates one process-wide instance under a static lock, built from the
 * application context so it does not hold on to the caller's Activity. getSignInAccount does a
 * two-step lookup, first the default account id and then the record stored under a key derived
 * from that id, with every preference read going through getStoredString under a per-instance
 * lock.
 */
package signin;

import a3.n_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class GoogleSignInCache {
    private static final Lock instanceLock = new ReentrantLock();
    
    @GuardedBy("sLk")
    private static GoogleSignInCache instance;

    private final Lock prefsLock = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    
    GoogleSignInCache(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static GoogleSignInCache getInstance(Context context) {
        n_2.i(context);
        instanceLock.lock();
        try {
            if (instance == null)
                instance = new GoogleSignInCache(context.getApplicationContext());
            
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * For example, buildKey("googleSignInAccount", "abc") returns "googleSignInAccount:abc".
     */
    private static final String buildKey(String firstPart, String secondPart) {
        return firstPart + ":" + secondPart;
    }

    public GoogleSignInAccount getSignInAccount() {
        String accountId = getStoredString("defaultGoogleSignInAccount");
        GoogleSignInAccount signInAccount = null;
        
        // Returns null when no default id is stored or it is empty, when no record exists under
        // the derived key, or when reading the stored text raises a JSONException.
        if (!TextUtils.isEmpty(accountId)) {
            String jsonString = getStoredString(buildKey("googleSignInAccount", accountId));
            if (jsonString != null) {
                try {
                    signInAccount = GoogleSignInAccount.F(jsonString);
                } catch (JSONException ignore) { }
            }
        }

        return signInAccount;
    }

    protected final String getStoredString(String key) {
        prefsLock.lock();
        try {
            return prefs.getString(key, null);
        } finally {
            prefsLock.unlock();
        }
    }
}
