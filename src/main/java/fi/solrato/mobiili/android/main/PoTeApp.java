package fi.solrato.mobiili.android.main;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import app.util.LocaleUtils;
import app.util.PrefsStore;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.network.RequestManager;
import fi.solrato.mobiili.android.util.model.SingletonContainer;

import java.util.Locale;

/**
 * The application: app context, the supported locales, the shared singletons and the one request
 * manager.
 */
public class PoTeApp extends Application {
    public static final Locale FINNISH = new Locale("fi", "FI");
    public static final Locale SWEDISH = new Locale("sv", "SE");
    public static final Locale ENGLISH = new Locale("en", "US");
    public static final Locale[] SUPPORTED_LOCALES = {FINNISH, SWEDISH, ENGLISH};

    private static Context appContext;
    private static SingletonContainer singletons;
    private static SharedData sharedData;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        singletons = new SingletonContainer();
        sharedData = new SharedData();
        LocaleUtils.applySavedLanguage();
    }

    /**
     * The system's configuration replaces the chosen language on each change, so it is put back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.applySavedLanguage();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static <T> T getSingleton(Class<T> type) {
        return singletons.get(type);
    }

    public static void putSingleton(Object instance) {
        singletons.put(instance);
    }

    /**
     * Drops every instance of the type, subclasses and implementations included.
     */
    public static void removeSingleton(Class<?> type) {
        singletons.removeInstancesOf(type);
    }

    public static void resetSingleton(Class<?> type) {
        singletons.remove(type);
    }

    public static SharedData getSharedData() {
        return sharedData;
    }

    public static String getApiKey() {
        return appContext.getString(R.string.api_key);
    }

    public static boolean isReviewMode() {
        return PrefsStore.getBooleanPref("review_mode");
    }

    /**
     * Objects the whole app shares for its lifetime.
     */
    public static class SharedData {
        private final RequestManager requestManager = new RequestManager();

        public RequestManager getRequestManager() {
            return requestManager;
        }
    }
}
