package fi.solrato.mobiili.android.network;

import fi.solrato.mobiili.android.util.CmdError;

/**
 * Interface for global error handlers
 */
public interface ErrorHandler {
    /**
     * Check if this handler can handle this error
     * @param command {@link NetworkCommand} that caused the error
     * @param err error
     * @return true if this handler can handle the error
     */
    boolean canHandle(NetworkCommand command, CmdError err);

    /**
     * Tries to handle an error. This method may complete asynchronously and call
     * {@link CompletionListener} when done.
     * Handlers are checked in order and the first one that can handle the error is used.
     * Unhandled errors are delivered to the callback of {@link NetworkCommand}.
     * @param command {@link NetworkCommand} that caused the error
     * @param err error
     * @param listener listener to notify when this handler has completed
     */
    void handle(NetworkCommand command, CmdError err, CompletionListener listener);

    /**
     * Completion callback for the handlers
     */
    interface CompletionListener {
        /**
         * Called when error handling has completed
         * @param err an error to deliver to the command callback
         *            or null to retry the command
         */
        void onComplete(CmdError err);
    }
}
