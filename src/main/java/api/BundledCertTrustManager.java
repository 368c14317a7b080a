/*
 * Checks server certificate chains for TLS connections. When bundled certificates are enabled, it
 * builds an in-memory key store from each readable certificate file in the app's "certs" asset
 * folder. The chain must then pass a trust manager built on that store and also the platform's
 * default trust managers. When they are disabled, only the default trust managers decide.
 */
package api;

import android.content.res.AssetManager;

import fi.solrato.mobiili.android.main.PoTeApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class BundledCertTrustManager implements X509TrustManager {
    /**
     * When true, a chain must pass both the asset-based store and the system store. When false, it
     * must pass only the system store.
     */
    private final boolean useBundledCerts;

    public BundledCertTrustManager(boolean useBundledCerts) {
        this.useBundledCerts = useBundledCerts;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain fails with IllegalArgumentException before any trust manager runs,
        // not with CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }
        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }
        if (useBundledCerts) {
            try {
                final KeyStore intermediateStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null stream and password creates an empty store; without this call
                // setCertificateEntry would throw because the store is uninitialised.
                intermediateStore.load(null, null);

                final String certs_path = "certs";

                final AssetManager assetManager = PoTeApp.getAppContext().getAssets();
                // The file names are listed once per check, so the assets are read again on every
                // handshake that reaches this method.
                final String[] cerFileNames = assetManager.list(certs_path);

                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                for (String cerFileName : cerFileNames) {
                    final InputStream inputStream = assetManager.open(certs_path + File.separator + cerFileName);
                    try {
                        final X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                        // The alias is "CA " plus the file name, e.g. "root.cer" becomes "CA
                        // root.cer"; file names within one folder are distinct, so entries don't
                        // overwrite each other.
                        intermediateStore.setCertificateEntry("CA " + cerFileName, cert);
                    } catch (Exception e) {
                        // unreadable certificate files are skipped
                    } finally {
                        try {
                            // Closing in finally releases the asset stream even when parsing the
                            // certificate failed.
                            inputStream.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }

                TrustManagerFactory intermediateFactory = TrustManagerFactory.getInstance("X509");
                intermediateFactory.init(intermediateStore);
                // Each trust manager must accept the chain; the first rejection throws and skips
                // the system check below, so bundled trust comes first.
                for (TrustManager intermediateTrustManager : intermediateFactory.getTrustManagers()) {
                    X509TrustManager x509TrustManager = (X509TrustManager) intermediateTrustManager;
                    x509TrustManager.checkServerTrusted(chain, authType);
                }

                TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance("X509");
                // A null key store makes the factory use the platform's default trust store.
                defaultFactory.init((KeyStore) null);
                for (TrustManager defaultTrustManager : defaultFactory.getTrustManagers()) {
                    X509TrustManager x509TrustManager = (X509TrustManager) defaultTrustManager;
                    x509TrustManager.checkServerTrusted(chain, authType);
                }
            } catch (Exception e) {
                // Every failure, whether reading assets, building stores or a rejected chain,
                // reaches callers as a CertificateException wrapping the cause.
                throw new CertificateException(e);
            }
        } else {
            // without bundled certificates the system trust store still has to accept the chain
            try {
                TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance("X509");
                defaultFactory.init((KeyStore) null);
                for (TrustManager defaultTrustManager : defaultFactory.getTrustManagers()) {
                    X509TrustManager x509TrustManager = (X509TrustManager) defaultTrustManager;
                    x509TrustManager.checkServerTrusted(chain, authType);
                }
            } catch (CertificateException e) {
                // A rejection from the system trust manager is rethrown unchanged; only other
                // exceptions are wrapped.
                throw e;
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
