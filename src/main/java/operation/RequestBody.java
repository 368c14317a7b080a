package operation;

/**
 * Body of a request that a request model hands to its command.
 */
public abstract class RequestBody implements Payload {
}
