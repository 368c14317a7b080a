package operation;

/**
 * Callback an OperationModel sets on the command it starts.
 */
public interface CommandCallback extends ResultListener<Object> {
}
