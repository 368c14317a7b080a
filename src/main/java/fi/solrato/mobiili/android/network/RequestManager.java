package fi.solrato.mobiili.android.network;

import android.os.Handler;
import android.os.Looper;

import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.login.requests.SessionTokenRequest;
import fi.solrato.mobiili.android.login.requests.VersionCheck;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.net.HttpCookie;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import api.BundledCertTrustManager;
import api.NetworkChecker;
import api.TlsSocketFactory;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import operation.ResultCallback;

/**
 * Queues network commands and runs at most MAX_RUNNING at a time. Dispatch waits on connectivity,
 * an access token refresh and a one-time version check, in that order. Results are delivered to
 * commands on the main thread.
 */
public class RequestManager {
    /**
     * A set of global network error handlers
     */
    @SuppressWarnings("CanBeFinal")
    private static List<ErrorHandler> errorHandlers = new CopyOnWriteArrayList<>();

    /**
     * Maximum number of requests to run at a time
     */
    private static final int MAX_RUNNING = 5;

    /**
     * Queue of commands that are waiting to be executed
     */
    private AbstractQueue<NetworkCommand> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Queue of commands that are believed to be executing at this moment.
     * A command is added to this queue right after {@link NetworkCommand#execute()}
     * is called and removed from this queue right before either
     * {@link NetworkCommand#onSuccess(Object)} or
     * {@link NetworkCommand#onError(CmdError)} is called.
     */
    private AbstractQueue<NetworkCommand> runningQueue = new ConcurrentLinkedQueue<>();

    /**
     * A connectivity checker singleton
     */
    private NetworkChecker connectivity = NetworkChecker.getInstance();
    /**
     * Main thread handler used for posting results
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A http client with a custom trust manager and in-memory cookie storage
     */
    private final OkHttpClient httpClient;
    /**
     * Flag indicating that there is no effective connection
     */
    private boolean offline = false;
    /**
     * State of access token refresh
     */
    private TokenState tokenState = TokenState.IDLE;
    /**
     * State of version check
     */
    private VersionState versionState = VersionState.NOT_DONE;

    public RequestManager() {
        try {
            // Set up TLS with a custom trust manager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            X509TrustManager[] trustManagers = new X509TrustManager[]{new BundledCertTrustManager(true)};
            // Null key managers and a null random source leave the platform defaults in place.
            // Only the trust manager is custom, and the same instance is passed to the socket
            // factory below.
            sslContext.init(null, trustManagers, null);
            // Build HTTP client
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(new TlsSocketFactory(sslContext), trustManagers[0])
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(new CookieStore());
            httpClient = builder.build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("Failed to create NetworkCommandManager");
        }

        // Add default error handlers
        addErrorHandler(sessionErrorHandler);
        // Handlers are tried in insertion order and the first match wins. These two match
        // different status codes (401 and 403), so their relative order does not change which one
        // runs.
        addErrorHandler(forbiddenErrorHandler);
    }

    private void addErrorHandler(ErrorHandler handler) {
        errorHandlers.add(handler);
    }

    /**
     * Add a command to the pending queue
     */
    private void enqueue(NetworkCommand command) {
        pendingQueue.add(command);
    }

    /**
     * Execute a command
     */
    private void execute(NetworkCommand command) {
        command.execute();
    }

    /**
     * Retry the command after an error handler has completed, or report
     * the error to the command.
     */
    private void retryWithHandler(NetworkCommand command, ErrorHandler errorHandler, CmdError originalError, CmdError newError) {
        // A handler that completes with null asks for a retry. A command is retried at most once
        // per handler: the handler is recorded before requeueing, so a second failure matched by
        // the same handler gets the original error instead. This stops an endless retry loop on
        // repeated 401s.
        if (newError == null && !command.isHandledBy(errorHandler)) {
            command.setErrorHandler(errorHandler);
            pendingQueue.add(command);
            scheduleDispatch();
        } else {
            if (newError != null) {
                failCommand(command, newError);
            } else {
                failCommand(command, originalError);
            }
        }
    }

    /**
     * Report an error to command, discarding it
     */
    private void failCommand(NetworkCommand command, CmdError error) {
        command.onError(error);
    }

    /**
     * Move pending commands to running until all running slots are filled.
     */
    private void fillRunning() {
        // With 3 running and 4 pending, two commands are moved and two stay pending. execute()
        // only starts the call, and its result is posted to the main thread. So, run on the main
        // thread, the add below happens before onSuccess checks runningQueue.
        Iterator<NetworkCommand> it = pendingQueue.iterator();
        while (it.hasNext() && runningQueue.size() < MAX_RUNNING) {
            NetworkCommand command = it.next();
            execute(command);
            runningQueue.add(command);
            pendingQueue.remove(command);
        }
    }

    /**
     * Only pending commands fail; running ones are left alone. Each command gets its own new
     * CmdError instance.
     */
    private void failAllPending(int code, CmdError.ErrorType errorType) {
        for (NetworkCommand command : pendingQueue) {
            pendingQueue.remove(command);
            failCommand(command, CmdError.ofType(code, errorType));
        }
    }

    /**
     * Only the status code and error type of the given error are passed on.
     */
    private void failAllWith(CmdError error) {
        failAllPending(error.getStatusCode(), error.getErrorType());
    }

    /**
     * Post a task for execution in main thread. At execution time
     * {@link RequestManager#dispatch()} will be called. A previously posted
     * task is removed first.
     */
    private void scheduleDispatch() {
        // Removing first merges a burst of requests into a single dispatch run.
        mainHandler.removeCallbacks(dispatchTask);
        mainHandler.post(dispatchTask);
    }

    /**
     * Move commands out of pending to running queue
     * Executed only in main thread
     */
    private Runnable dispatchTask = () -> dispatch();

    /**
     * A task to execute after connectivity comes back
     */
    private Runnable retryWhenConnected = new Runnable() {
        @Override
        public void run() {
            // Polls once a second while offline. It stops when connectivity returns, or when
            // dispatch has already cleared the offline flag.
            if (offline) {
                if (connectivity.isConnected()) {
                    offline = false;
                    PoTeApp.getSingleton(EventQueue.class).dispatch(new NetworkEstablishedEvent());
                } else {
                    mainHandler.postDelayed(retryWhenConnected, 1000);
                }
            }
        }
    };

    /**
     * Dispatch pending commands to running if possible
     */
    private void dispatch() {
        // With nothing pending, no connectivity, token or version work is started.
        if (pendingQueue.size() <= 0) return;

        if (!connectivity.isConnected()) {
            // The poll is posted only when going offline, so repeated dispatches do not stack
            // pollers.
            if (!offline) {
                offline = true;
                PoTeApp.getSingleton(EventQueue.class).dispatch(new NetworkLostEvent());
                mainHandler.postDelayed(retryWhenConnected, 1000);
            }
            // Every pending command fails silently while there is no connection, and no token
            // or version work is started.
            failAllWith(CmdError.networkError(CmdError.SILENT_CODE));
            return;
        } else if (offline) {
            offline = false;
            PoTeApp.getSingleton(EventQueue.class).dispatch(new NetworkEstablishedEvent());
        }

        // While a token refresh or version check is in flight, pending commands simply wait.
        if (tokenState == TokenState.REFRESHING) {
            return;
        }
        if (versionState == VersionState.RUNNING) {
            return;
        }
        if (versionState == VersionState.DONE_TOO_OLD) {
            failAllWith(CmdError.silentError());
            PoTeApp.getSingleton(EventQueue.class).dispatch(new VersionCheck.VersionTooOldEvent());
            return;
        }

        Session sess = PoTeApp.getSingleton(Session.class);
        // A logged-in session without an access token, for example after sessionErrorHandler
        // cleared it, triggers a refresh. Running commands are cancelled and requeued so they run
        // again with the new access token.
        if (sess.isLoggedIn() && sess.getAccessToken() == null) {
            tokenState = TokenState.REFRESHING;
            requeueRunning();

            SessionTokenRequest getTokenCommand = new SessionTokenRequest();
            getTokenCommand.setCallback(new ResultCallback<GetAccessToken.Token>() {
                @Override
                public void onError(CmdError error) {
                    // On refresh failure all pending commands fail with the refresh error and the
                    // session is logged out.
                    tokenState = TokenState.IDLE;
                    failAllWith(error);
                    PoTeApp.getSingleton(Session.class).logout(Session.LogoutReason.SESSION_EXPIRED);
                }

                @Override
                public void onSuccess(GetAccessToken.Token result) {
                    // Once the token is stored, the next dispatch passes the token check and goes
                    // on to the version check or to running commands.
                    PoTeApp.getSingleton(Session.class).setAccessToken(result.getAccessToken().getBytes(), result.getUserId());
                    PoTeApp.getSingleton(Session.class).setName(result.getFirstName(), result.getLastName());
                    tokenState = TokenState.IDLE;
                }
            });
            // onSuccess delivers only to commands found in runningQueue, so internal commands are
            // added there before they execute.
            runningQueue.add(getTokenCommand);
            getTokenCommand.setClient(httpClient);
            getTokenCommand.execute();
        } else if (versionState == VersionState.NOT_DONE) {
            versionState = VersionState.RUNNING;
            VersionCheck versionCheck = new VersionCheck();
            versionCheck.setCallback(new ResultCallback<VersionCheck.VersionResult>() {
                @Override
                public void onError(CmdError error) {
                    // A failed check returns to NOT_DONE, so the next dispatch runs it again.
                    failAllWith(error);
                    versionState = VersionState.NOT_DONE;
                }

                @Override
                public void onSuccess(VersionCheck.VersionResult result) {
                    if (result.getVersionAllowed()) {
                        versionState = VersionState.DONE_VALID;
                    } else {
                        // DONE_TOO_OLD is final: every later dispatch fails pending commands
                        // silently.
                        versionState = VersionState.DONE_TOO_OLD;
                        failAllWith(CmdError.silentError());
                        PoTeApp.getSingleton(EventQueue.class).dispatch(new VersionCheck.VersionTooOldEvent());
                    }
                }
            });
            runningQueue.add(versionCheck);
            versionCheck.setClient(httpClient);
            versionCheck.execute();
        } else if (pendingQueue.size() > 0) {
            fillRunning();
        }
    }

    /**
     * Move running commands to pending
     */
    private void requeueRunning() {
        // cancel() also drops any result the command has already posted, so a requeued command
        // cannot deliver a stale result.
        for (NetworkCommand command : runningQueue) {
            runningQueue.remove(command);
            command.cancel();
            pendingQueue.add(command);
        }
    }

    /**
     * Report finished command
     */
    void onSuccess(NetworkCommand command, Object result) {
        // Results for commands no longer in runningQueue, for example after being requeued, are
        // dropped. Dispatch is still scheduled.
        if (runningQueue.contains(command)) {
            runningQueue.remove(command);
            command.onSuccess(result);
        }
        scheduleDispatch();
    }

    /**
     * Handle a failed command using the first matching error handler
     */
    void onError(NetworkCommand command, CmdError error) {
        // Unlike onSuccess, the command is removed whether or not it was in runningQueue. handle()
        // may complete later; retryWithHandler decides between retrying and failing.
        runningQueue.remove(command);
        boolean handled = false;
        // Run error handlers one by one
        for (ErrorHandler handler : errorHandlers) {
            if (handler.canHandle(command, error)) {
                handled = true;
                handler.handle(command, error, retryError -> retryWithHandler(command, handler, error, retryError));
                break;
            }
        }
        if (!handled) {
            failCommand(command, error);
        }
        scheduleDispatch();
    }

    /**
     * Enqueue a new command
     */
    void submit(NetworkCommand command) {
        command.setClient(httpClient);
        enqueue(command);

        scheduleDispatch();
    }

    /**
     * State of version check operations
     */
    private enum VersionState {
        NOT_DONE, RUNNING, DONE_VALID, DONE_TOO_OLD
    }


    /**
     * State of token refresh operations
     */
    private enum TokenState {
        REFRESHING, IDLE
    }

    /**
     * A simplistic in-memory cookie jar
     */
    private class CookieStore implements CookieJar {
        /**
         * Keyed by cookie.name() joined with cookie.domain(); a later cookie with the same pair replaces
         * the earlier one.
         */
        private Map<String, Cookie> cookies = new ConcurrentHashMap<>();

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            Iterator<Cookie> iterator = cookies.values().iterator();

            while (iterator.hasNext()) {
                Cookie cookie = iterator.next();
                // Expired cookies are removed lazily when cookies are loaded.
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    if (cookie.matches(url)) {
                        result.add(cookie);
                    }
                } else {
                    iterator.remove();
                }
            }

            return result;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            for (Cookie cookie : cookies) {
                // Cookies that fail HttpCookie.domainMatches against url.host() are discarded.
                if (HttpCookie.domainMatches(cookie.domain(), url.host())) {
                    this.cookies.put(cookie.name() + cookie.domain(), cookie);
                }
            }
        }
    }

    private final ErrorHandler sessionErrorHandler = new ErrorHandler() {
        @Override
        public boolean canHandle(NetworkCommand command, CmdError err) {
            // Matches 401 service errors on any command that needs auth. For the profile details
            // endpoint it also matches 401 data errors.
            if (
                    command.getUrl().contains("user-api/profile/details")
                    && command.requiresAuth()
                    && err.getErrorType() == CmdError.ErrorType.ERROR_DATA
                    && err.getStatusCode() == 401
            ) {
                return true;
            }
            return command.requiresAuth()
                    && err.getErrorType() == CmdError.ErrorType.ERROR_SERVICE
                    && err.getStatusCode() == 401;
        }

        @Override
        public void handle(NetworkCommand command, CmdError err, CompletionListener listener) {
            // Clearing the access token makes the next dispatch refresh the token before the retry
            // runs.
            Session session = PoTeApp.getSingleton(Session.class);
            session.setAccessToken(null, session.getUserId());
            // Retry the command
            listener.onComplete(null);
        }
    };

    private final ErrorHandler forbiddenErrorHandler = new ErrorHandler() {
        @Override
        public boolean canHandle(NetworkCommand command, CmdError err) {
            return err.getErrorType() == CmdError.ErrorType.ERROR_SERVICE
                    && err.getStatusCode() == 403;
        }

        @Override
        public void handle(NetworkCommand command, CmdError err, CompletionListener listener) {
            // A 403 logs the user out, and the silent error fails the command without a retry.
            PoTeApp.getSingleton(Session.class).logout(Session.LogoutReason.SESSION_EXPIRED);
            // Cancel execution by providing a special silent CmdError
            listener.onComplete(CmdError.silentError());
        }
    };

    private static class NetworkEstablishedEvent implements EventQueue.Event {
    }

    private static class NetworkLostEvent implements EventQueue.Event {
    }
}
