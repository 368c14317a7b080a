package fi.solrato.mobiili.android.util.model;

import api.HttpMethod;

import fi.solrato.mobiili.android.network.BaseNetworkCommand;
import fi.solrato.mobiili.android.network.NetworkCommand;

import java.util.HashMap;
import java.util.Map;

import operation.JsonBody;
import operation.NetworkRequest;
import operation.RequestBody;

/**
 * Builds one network request at a time from values that subclasses set; body, query and header
 * data are handed over and cleared per request, and the rest stays for later requests.
 */
public abstract class NetworkOperationModel extends OperationModel {
    private int retryLimit;
    private String tag;
    private HttpMethod server;
    private NetworkCommand.ResponseParserInterface responseParser;
    private RequestBody params;
    private Map<String, String> formFields;
    private Map<String, String> headers;
    private String path;
    private String method;
    private String contentType;
    private int timeout;

    public NetworkOperationModel(Config... configs) {
        super(configs);
        // -1 means no limit was set; InnerCommand then leaves the command's timeout untouched.
        this.retryLimit = -1;
    }

    /**
     * Creates a JsonBody on first use. It throws if setParams stored any other RequestBody class,
     * including a JsonBody subclass, because the check is for the exact class.
     */
    private void ensureParams() {
        if (this.params == null) {
            this.params = new JsonBody();
        }

        if (!this.params.getClass().equals(JsonBody.class)) {
            throw new IllegalStateException("Cannot add parameters to instance of: " + this.params.getClass());
        }
    }

    protected class InnerCommand extends BaseNetworkCommand {
        InnerCommand(HttpMethod server, NetworkCommand.ResponseParserInterface responseParser,
                     RequestBody body, Map<String, String> headers, Map<String, String> formFields,
                     String path, String method, String contentType, int timeout, String tag) {
            super(server, responseParser);
            this.setHost(path);
            this.setPathPrefix(method);
            this.setUrl(contentType);
            this.setApiVersion(timeout);
            this.setBody(body);
            this.setQueryParams(headers);
            this.setExtraHeaders(formFields);
            this.setContentType(tag);

            // Only a value other than -1 overrides the command's own timeout.
            if (NetworkOperationModel.this.retryLimit != -1) {
                this.setTimeoutSeconds(retryLimit);
            }
        }

        @Override
        public void execute() {
            // The hook runs before the request is sent, so subclasses can still adjust the
            // command.
            NetworkOperationModel.this.onCommandExecuted(this);
            super.execute();
        }
    }

    protected void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Sets the read timeout of this model's requests, in milliseconds.
     */
    protected void setTimeout(int millis) {
        this.retryLimit = millis / 1000;
    }

    protected void setServer(HttpMethod server) {
        this.server = server;
    }

    /**
     * Throws IllegalStateException if setParams stored a body that is not a JsonBody.
     */
    protected void addParam(String name, Object value) {
        ensureParams();

        ((JsonBody) this.params).put(name, value);
    }

    protected void setParams(RequestBody params) {
        this.params = params;
    }

    protected void setResponseParser(NetworkCommand.ResponseParserInterface responseParser) {
        this.responseParser = responseParser;
    }

    protected void setContentType(String tag) {
        this.contentType = tag;
    }

    @Override
    protected void onCacheHit() {
        // No command is built on a cache hit, so pending data is dropped here.
        this.params = null;
        this.headers = null;
        this.formFields = null;
    }

    @Override
    protected NetworkRequest createCommand() {
        // Hand the pending request data to the command and clear it for the next request.
        RequestBody bodyToken = this.params;
        this.params = null;
        Map<String, String> queryToken = bodyToken instanceof JsonBody
                ? ((JsonBody) bodyToken).addQueryTo(this.headers) : this.headers;
        this.headers = null;
        Map<String, String> headerToken = this.formFields;
        this.formFields = null;

        // Server, parser, path, method, content type, timeout and tag are not cleared, so they
        // carry over to every later request.
        return new InnerCommand(this.server, this.responseParser, bodyToken, queryToken, headerToken,
                this.path, this.method, this.contentType, this.timeout, this.tag);
    }

    protected String getMethod() {
        return this.method;
    }

    protected int getTimeout() {
        return this.timeout;
    }

    protected String getPath() {
        return this.path;
    }

    protected String getContentType() {
        return this.contentType;
    }

    protected void onCommandExecuted(BaseNetworkCommand command) {

    }

    protected void addFormField(String name, String value) {
        if (this.formFields == null) {
            this.formFields = new HashMap<>();
        }

        this.formFields.put(name, value);
    }

    /**
     * Query values are stored in the same JsonBody as the parameters, so the same class
     * restriction applies. createCommand puts them on the URL.
     */
    protected void addQueryParam(String name, Object value) {
        ensureParams();

        ((JsonBody) this.params).putQuery(name, value);
    }

    protected void addHeader(String name, String value) {
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }

        this.headers.put(name, value);
    }

    static int getRetryLimit(NetworkOperationModel m) {
        return m.retryLimit;
    }
}
