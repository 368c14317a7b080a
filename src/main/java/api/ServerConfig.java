/*
 * Chooses server endpoints for the app. Each getter returns the test value when
 * PoTeApp.isReviewMode() is true, and the live value otherwise. Review mode is read on every call,
 * so a change applies to the next lookup.
 */
package api;

import fi.solrato.mobiili.android.main.PoTeApp;

public class ServerConfig {
    /**
     * The system property "api.host", when set, names another host, such as a local server.
     */
    public static String getHost() {
        // When set, the property wins over both live and test hosts; review mode only picks the
        // fallback.
        return System.getProperty("api.host", PoTeApp.isReviewMode() ? Values.Host.TEST : Values.Host.LIVE);
    }

    public static String getVerificationUrl() {
        return PoTeApp.isReviewMode() ? Values.VerificationUrl.TEST : Values.VerificationUrl.LIVE;
    }

    public static String getDevicePath() {
        return PoTeApp.isReviewMode() ? Values.DevicePath.TEST : Values.DevicePath.LIVE;
    }

    private static class Values {
        static class Host {
            static final String LIVE = "sairaala-api.provider.example";
            static final String TEST = "sairaala-api.test.provider.example";
        }

        static class VerificationUrl {
            static final String LIVE = "https://asiointivaltuustarkastus.suomi.fi";
            static final String TEST = "https://asiointivaltuustarkastus.test.suomi.fi";
        }

        static class DevicePath {
            static final String LIVE = "user-api/devices";
            /**
             * The test device path adds an OS segment that the live path lacks, so the two
             * environments address devices differently.
             */
            static final String TEST = "user-api/devices/with-os/ANDROID";
        }
    }
}
