/*
 * Reports whether any network known to the platform's connectivity service is currently connected.
 * A single shared instance is used.
 */
package api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.solrato.mobiili.android.main.PoTeApp;

public class NetworkChecker {
    private NetworkChecker() {

    }

    /**
     * The holder idiom creates the instance when Holder is first loaded, on the first call, and
     * class loading makes that creation thread-safe.
     */
    public static NetworkChecker getInstance() {
        return Holder.getInstance();
    }

    public boolean isConnected() {
        Context context = PoTeApp.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // The loop returns true at the first network in state CONNECTED. A missing service, a
            // null array or no connected entry all give false.
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();

            if (info != null) {
                for (NetworkInfo ele : info) {
                    if (ele.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static class Holder {
        private static final NetworkChecker INSTANCE = new NetworkChecker();

        static NetworkChecker getInstance() {
            return INSTANCE;
        }
    }
}
