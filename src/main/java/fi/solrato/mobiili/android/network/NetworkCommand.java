package fi.solrato.mobiili.android.network;

import fi.solrato.mobiili.android.util.CmdError;

import okhttp3.OkHttpClient;

/**
 * An interface for a network operation implemented by {@link BaseNetworkCommand}
 */
public interface NetworkCommand {
    /**
     * Set the error handler that has handled this command before it is retried.
     * Only called by {@link RequestManager}.
     * @param handler the handler
     */
    void setErrorHandler(ErrorHandler handler);

    /**
     * Parser for response bodies
     */
    interface ResponseParserInterface {
        /**
         * @return parsed result or {@link CmdError}
         */
        Object parse(String json);
    }

    /**
     * Set {@link OkHttpClient} for this cmd. Only called by {@link RequestManager}.
     */
    void setClient(OkHttpClient httpClient);

    /**
     * Report successful operation. Only called by {@link RequestManager}.
     */
    void onSuccess(Object result);

    /**
     * Check if this command was already handled by an handler
     */
    boolean isHandledBy(ErrorHandler handler);

    /**
     * Request URL for logging purposes
     */
    String getUrl();

    /**
     * Cancel this command as soon as possible
     */
    void cancel();

    /**
     * Report failed operation. Only called by {@link RequestManager}.
     */
    void onError(CmdError err);

    /**
     * Check if this request require authentication
     * @return true if auth header must be added
     */
    boolean requiresAuth();

    /**
     * Trigger execution of this command. Only called by {@link RequestManager}.
     */
    void execute();
}
