/*
 * Request body content, produced as a single string.
 */
package operation;

/**
 * Content sent as the body of a POST or PUT request.
 */
public interface Payload {
    String getContent();
}
