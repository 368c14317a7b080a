package api;

/**
 * Accepted content names for serialized response data.
 */
public enum ResponseFormat {
    /**
     * Reordering these constants changes their ordinal() values and anything relying on them.
     */
    JSON,
    RSS_XML,
    PDF,
    PNG,
    JPG,
    HTML,
    CUSTOM;
}
