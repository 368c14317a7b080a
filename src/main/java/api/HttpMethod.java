package api;

/**
 * The accepted HTTP methods.
 */
public enum HttpMethod {
    /**
     * Only these four methods can be expressed, and any other method needs a new constant.
     */
    GET,
    PUT,
    POST,
    DELETE;
}
