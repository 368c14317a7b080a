package fi.solrato.mobiili.android.network;

import android.os.Handler;
import android.os.Looper;

import api.HttpMethod;
import api.ResponseFormat;
import api.UrlBuilder;

import app.util.LocaleUtils;
import app.util.StringUtils;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import operation.Operation;
import operation.Payload;

import parser.JsonResponseParser;

/**
 * An request parameter holder
 *
 * Content type of a POST request is {@link #contentType} if set, otherwise "application/json".
 * PUT requests always use "application/json".
 *
 * Accept header is determined using one of the following rules:
 * 1) Contents of {@link #acceptType} is used if this object has explicit acceptType
 * 2) Otherwise Accept is determined using {@link #responseType} if one is defined
 * 3) Otherwise Accept header is not set
 */
public abstract class BaseNetworkCommand extends Operation implements NetworkCommand {
    /**
     * API url
     */
    String url;
    /**
     * HTTP method in use
     */
    private HttpMethod method;
    /**
     * Content type of a POST request. If null "application/json" is used.
     */
    private String contentType;
    /**
     * Response content type
     */
    ResponseFormat responseType = ResponseFormat.JSON;
    /**
     * Accept header to be sent with request
     */
    private String acceptType;
    /**
     * Server port
     */
    private int port;
    /**
     * URL scheme
     */
    private String scheme;
    /**
     * API server host
     */
    private String host;
    /**
     * Query parameters to add to url
     */
    private Map<String, String> queryParams;
    /**
     * Payload
     */
    private Payload body;
    /**
     * Parser for the response body
     */
    private ResponseParserInterface responseParser;
    /**
     * Timeout in seconds
     */
    private int timeoutSeconds = -1;
    /**
     * Extra headers to send with request
     */
    private Map<String, String> extraHeaders;
    /**
     * Error handler that has already handled this command
     */
    private ErrorHandler errorHandler;
    /**
     * Set by setClient(); execute() dereferences it, so setClient must be called before execute.
     */
    OkHttpClient client;

    /**
     * Manager that executes this command
     */
    private RequestManager requestManager = PoTeApp.getSharedData().getRequestManager();

    /**
     * Ongoing http call
     */
    private Call call;
    /**
     * Ongoing async task to post error or result
     */
    private Runnable pendingTask = null;

    /**
     * Main thread handler used for posting results
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String userAgent;

    /**
     * Callback for the OkHttp request
     */
    private Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException exception) {
            // Failures for which call.isCanceled() is true are not reported.
            if (!call.isCanceled()) {
                CmdError err;

                // Certificate validation failures use DEFAULT_CODE; all other IO failures use
                // SILENT_CODE.
                if (exception instanceof SSLException && exception.getMessage() != null &&
                        exception.getMessage().contains("Could not validate certificate")) {
                    err = CmdError.networkError(CmdError.DEFAULT_CODE);
                } else {
                    err = CmdError.networkError(CmdError.SILENT_CODE);
                }

                failWith(BaseNetworkCommand.this, err);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                handleResponse(BaseNetworkCommand.this, response);
            } catch (IOException e) {
                failWith(BaseNetworkCommand.this, CmdError.dataError());
            }
        }
    };

    static {
        // Generate user agent string
        String ua = System.getProperty("http.agent");
        try {
            // Product token plus the system agent from its first space onward. For example,
            // versionName "2.5" and "Dalvik/2.1.0 (Linux; U; Android 13)" give "healthapp/2.5
            // (Linux; U; Android 13)". A null agent or one with no space throws, which falls back
            // to the system agent.
            userAgent = "healthapp/" +
                    PoTeApp.getAppContext().getPackageManager().getPackageInfo(PoTeApp.getAppContext().getPackageName(), 0).versionName + ua.substring(ua.indexOf(' '));
        } catch (Exception e) {
            // Fall back to the system user agent
            userAgent = ua;
        }
    }

    protected BaseNetworkCommand(HttpMethod method, ResponseParserInterface parser) {
        this.method = method;
        this.responseParser = parser;
    }

    /**
     * Helper to call {@link #postError(CmdError)} from callback
     */
    static void failWith(BaseNetworkCommand command, CmdError err) {
        command.postError(err);
    }

    /**
     * Helper to call {@link #parseResponse(Response)} from callback
     */
    static void handleResponse(BaseNetworkCommand command, Response response) throws IOException {
        command.parseResponse(response);
    }

    /**
     * Parse response on a worker thread
     *
     * @param response Http response
     */
    private void parseResponse(Response response) throws IOException {
        // Runs on the OkHttp callback thread. A missing body is treated as "". When response.isSuccessful()
        // is false, the body is parsed as a CmdError; otherwise the response parser may still
        // return a CmdError. Either error carries the response code as its extra code.
        CmdError err;
        String body = "";
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            body = responseBody.string().trim();
        }

        if (!response.isSuccessful()) {
            err = (CmdError) new JsonResponseParser<>(CmdError.class).parse(body);
            // Response code is saved in the error
            err.setStatusCode(response.code());
        } else {
            Object o = responseParser.parse(body);

            if (!(o instanceof CmdError)) {
                postResult(o);
                return;
            }
            err = (CmdError) o;
        }

        // Response code is copied to the error
        err.setExtraCode(response.code());
        postError(err);
    }

    /**
     * Report error to {@link RequestManager}
     */
    private void deliverError(CmdError err) {
        requestManager.onError(this, err);
    }

    /**
     * Report result to {@link RequestManager}
     */
    private void deliverResult(Object result) {
        requestManager.onSuccess(this, result);
    }

    /**
     * Post error to main handler
     */
    private synchronized void postError(CmdError err) {
        // Only the latest posted delivery is tracked, so cancel() can withdraw that one only. Under
        // cancel()'s lock, nothing is posted once the call is cancelled.
        if (call != null && call.isCanceled()) return;
        pendingTask = () -> deliverError(err);
        mainHandler.post(pendingTask);
    }

    /**
     * Post a successful result to main handler
     */
    private synchronized void postResult(Object result) {
        if (call != null && call.isCanceled()) return;
        pendingTask = () -> deliverResult(result);
        mainHandler.post(pendingTask);
    }

    /**
     * Set appropriate headers
     *
     * @param builder a request builder
     */
    private void applyHeaders(Request.Builder builder) {
        if (!StringUtils.isEmpty(acceptType)) {
            builder.header("Accept", acceptType);
        } else {
            if (responseType != null) {
                switch (responseType) {
                    case JSON:
                        builder.header("Accept", "application/json");
                        break;
                    case PDF:
                        builder.header("Accept", "application/pdf,application/json");
                        break;
                    case HTML:
                        builder.header("Accept", "text/html,application/json");
                        break;
                    case PNG:
                        builder.header("Accept", "image/png,application/json");
                        break;
                    case JPG:
                        builder.header("Accept", "image/jpeg,application/json");
                        break;
                    case RSS_XML:
                        builder.header("Accept", "application/rss+xml,application/json");
                        break;
                }
            }
        }
        // First two letters of the lowercased locale, for example "fi_FI" gives "fi".
        builder.header("Accept-Language", LocaleUtils.getCurrentLocale().toString().toLowerCase(PoTeApp.FINNISH).substring(0, 2));
        builder.header("User-Agent", userAgent);
        builder.header("X-Client-Id", "YOUR_CLIENT_ID");
        builder.header("x-api-key", PoTeApp.getApiKey());
        builder.header("X-Client-Version", "2.5");

        // The session access token takes precedence. An Authorization entry in extraHeaders is used
        // only when there is no token; the other extra headers are always sent.
        byte[] token = PoTeApp.getSingleton(Session.class).getAccessToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + new String(token));
        } else {
            if (extraHeaders != null && extraHeaders.containsKey("Authorization")) {
                builder.header("Authorization", extraHeaders.get("Authorization"));
            }
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                if (!header.getKey().equals("Authorization")) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
    }

    /**
     * Set host
     *
     * @param host Hostname or IP address to connect to
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Set port
     *
     * @param port Port to connect to
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Set scheme
     *
     * @param scheme URL scheme
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Explicitly set query parameters
     *
     * @param params Query parameters
     */
    protected void setQueryParams(Map<String, String> params) {
        this.queryParams = params;
    }

    /**
     * Set explicit content type
     *
     * @param type content type of the request
     */
    public void setContentType(String type) {
        this.contentType = type;
    }

    /**
     * Set payload
     */
    protected void setBody(Payload body) {
        this.body = body;
    }

    /**
     * Explicitly set url
     *
     * @param url Full or partial url to request
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void enqueue() {
        requestManager.submit(this);
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    @Override
    public void setClient(OkHttpClient httpClient) {
        // Use a custom timeout if requested
        this.client = timeoutSeconds != -1
                ? httpClient.newBuilder().readTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
                : httpClient;
    }

    @Override
    public void onSuccess(Object result) {
        notifySuccess(result);
    }

    @Override
    public boolean isHandledBy(ErrorHandler handler) {
        // Identity comparison; null matches a command not yet handled.
        return errorHandler == handler;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public synchronized void cancel() {
        // Withdraws a posted but not yet run delivery and cancels the HTTP call. A result that was
        // already delivered is not undone.
        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onError(CmdError err) {
        notifyError(err);
    }

    @Override
    public boolean requiresAuth() {
        // A null url, or one containing "oauth/token", needs no auth, so sessionErrorHandler never
        // matches it.
        return url != null && !url.contains("oauth/token");
    }

    /**
     * Prepare and send out request.
     *
     * If the url is not absolute, it is built from {@link #scheme}, {@link #host},
     * the port and the query parameters.
     */
    @Override
    public void execute() {
        String url = this.url;
        // Any url starting with "http" counts as absolute. A built url is stored, so a retry does
        // not build it again and getUrl() returns the full url.
        if (!url.startsWith("http")) {
            url = UrlBuilder.build(scheme, host, url, port, queryParams);
            // Update URL for future references
            this.url = url;
        }

        Request.Builder builder = new Request.Builder()
                .url(url);
        applyMethod(builder);
        applyHeaders(builder);

        // Send out request
        call = client.newCall(builder.build());
        call.enqueue(callback);
    }

    protected void applyMethod(Request.Builder builder) {
        String payload;
        switch (method) {
            case GET:
                builder.get();
                break;
            case DELETE:
                builder.delete();
                break;
            case POST:
                // A POST without a body sends an empty string with the chosen content type.
                payload = body != null ? body.getContent() : "";
                builder.post(RequestBody.create(
                        contentType == null ? MediaType.parse("application/json") : MediaType.parse(contentType),
                        payload
                ));
                break;
            case PUT:
                // PUT ignores contentType and always sends JSON.
                payload = body != null ? body.getContent() : "";
                builder.put(RequestBody.create(
                        MediaType.parse("application/json"),
                        payload
                ));
                break;
        }
    }

    @Override
    public String toString() {
        return method + " [" + url + "]";
    }

    /**
     * Set custom timeout in seconds
     * @param timeout timeout in seconds
     */
    protected void setTimeoutSeconds(int timeout) {
        this.timeoutSeconds = timeout;
    }

    /**
     * Set extra headers
     */
    protected void setExtraHeaders(Map<String, String> headers) {
        this.extraHeaders = headers;
    }
}
