/*
 * Builds network requests for an OperationModel from settings that subclasses set through the
 * protected setters and adders. Body parameters, query values, URL parameters and extra headers
 * build up in fields. They stay there until createCommand hands them to a new InnerCommand and
 * nulls them, or onCacheHit drops them, so each batch belongs to one request. The other settings
 * stay for later requests. Per-request data must therefore be added before the fetch that should
 * carry it. InnerCommand calls onCommandExecuted before the base command runs, which gives
 * subclasses a hook on each execution.
 */
package fi.solrato.mobiili.android.util.model;

import api.HttpMethod;

import fi.solrato.mobiili.android.network.BaseNetworkCommand;
import fi.solrato.mobiili.android.network.NetworkCommand;

import java.util.HashMap;
import java.util.Map;

import operation.JsonBody;
import operation.NetworkRequest;
import operation.RequestBody;

public abstract class NetworkOperationModel extends OperationModel {
    private int timeoutSeconds;
    private String contentType;
    private HttpMethod httpMethod;
    private NetworkCommand.ResponseParserInterface responseParser;
    private RequestBody params;
    private Map<String, String> extraHeaders;
    private Map<String, String> queryParams;
    private String scheme;
    private String host;
    private String url;
    private int port;

    public NetworkOperationModel(Config... configs) {
        super(configs);
        // -1 means no timeout was set; InnerCommand then leaves the command's timeout untouched.
        this.timeoutSeconds = -1;
    }

    /**
     * Creates a JsonBody lazily. It rejects any body set through setParams whose exact class is
     * not JsonBody, subclasses included, because the adders cast to JsonBody.
     */
    private void ensureParams() {
        if (this.params == null) {
            this.params = new JsonBody();
        }

        if (!this.params.getClass().equals(JsonBody.class)) {
            throw new IllegalStateException("Cannot add parameters to instance of: " + this.params.getClass());
        }
    }

    /**
     * The command receives the values that are current when it is built, and reads the outer
     * model's timeoutSeconds at that moment.
     */
    protected class InnerCommand extends BaseNetworkCommand {
        InnerCommand(HttpMethod httpMethod, NetworkCommand.ResponseParserInterface responseParser,
                     RequestBody body, Map<String, String> queryParams, Map<String, String> extraHeaders,
                     String scheme, String host, String url, int port, String contentType) {
            super(httpMethod, responseParser);
            this.setScheme(scheme);
            this.setHost(host);
            this.setUrl(url);
            this.setPort(port);
            this.setBody(body);
            this.setQueryParams(queryParams);
            this.setExtraHeaders(extraHeaders);
            this.setContentType(contentType);

            if (NetworkOperationModel.this.timeoutSeconds != -1) {
                this.setTimeoutSeconds(NetworkOperationModel.this.timeoutSeconds);
            }
        }

        @Override
        public void execute() {
            // The hook runs before the base class executes the command, so a subclass can act on
            // each command this model built.
            NetworkOperationModel.this.onCommandExecuted(this);
            super.execute();
        }
    }

    protected void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the read timeout of this model's requests, in milliseconds.
     */
    protected void setTimeout(int millis) {
        // Integer division truncates: 1500 ms gives 1 second, and anything under 1000 ms gives 0,
        // which, unlike -1, is passed on to the command.
        this.timeoutSeconds = millis / 1000;
    }

    protected void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    protected void addParam(String name, Object value) {
        // Throws IllegalStateException through ensureParams if a body of another class was set
        // with setParams.
        ensureParams();

        ((JsonBody) this.params).put(name, value);
    }

    /**
     * Replaces any parameters or query values added so far. After a non-JsonBody is set, addParam
     * and addQueryParam throw until the next request clears it.
     */
    protected void setParams(RequestBody params) {
        this.params = params;
    }

    protected void setResponseParser(NetworkCommand.ResponseParserInterface responseParser) {
        this.responseParser = responseParser;
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onCacheHit() {
        // No command is built on a cache hit, so pending data is dropped here.
        this.params = null;
        this.queryParams = null;
        this.extraHeaders = null;
    }

    @Override
    protected NetworkRequest createCommand() {
        // Hand the pending request data to the command and clear it for the next request.
        RequestBody body = this.params;
        this.params = null;
        // For a JsonBody, the query map comes from the body's addQueryTo, which is given the
        // addUrlParam map (possibly null). For any other body, the addUrlParam map is used as it
        // is.
        Map<String, String> query = body instanceof JsonBody
                ? ((JsonBody) body).addQueryTo(this.queryParams) : this.queryParams;
        this.queryParams = null;
        Map<String, String> headers = this.extraHeaders;
        this.extraHeaders = null;

        // HTTP method, parser, scheme, host, url, port and content type are not cleared, so they
        // carry over to every later request.
        return new InnerCommand(this.httpMethod, this.responseParser, body, query, headers,
                this.scheme, this.host, this.url, this.port, this.contentType);
    }

    protected String getHost() {
        return this.host;
    }

    protected int getPort() {
        return this.port;
    }

    protected String getScheme() {
        return this.scheme;
    }

    protected String getUrl() {
        return this.url;
    }

    /**
     * Does nothing by default.
     */
    protected void onCommandExecuted(BaseNetworkCommand command) {

    }

    /**
     * Headers are kept only for the next command, and a repeated name replaces the earlier value.
     */
    protected void addHeader(String name, String value) {
        if (this.extraHeaders == null) {
            this.extraHeaders = new HashMap<>();
        }

        this.extraHeaders.put(name, value);
    }

    /**
     * Query values are stored in the same JsonBody as the parameters, so the same class
     * restriction applies. createCommand puts them on the URL.
     */
    protected void addQueryParam(String name, Object value) {
        ensureParams();

        ((JsonBody) this.params).putQuery(name, value);
    }

    /**
     * Unlike addQueryParam, these go into a plain string map kept outside the body, so they work
     * with any RequestBody. A repeated name overwrites the earlier value.
     */
    protected void addUrlParam(String name, String value) {
        if (this.queryParams == null) {
            this.queryParams = new HashMap<>();
        }

        this.queryParams.put(name, value);
    }

    /**
     * Package-level access to the raw seconds value, which is -1 when no timeout was set.
     */
    static int getTimeoutSeconds(NetworkOperationModel m) {
        return m.timeoutSeconds;
    }
}
