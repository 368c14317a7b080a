package threading;

import android.os.Process;

final class PriorityRunnable implements Runnable {
    private final Runnable delegate;
    private final int priority;

    public PriorityRunnable(final Runnable runnable, int priority) {
        this.delegate = runnable;
        this.priority = priority;
    }

    @Override
    public final void run() {
        // Pool threads are reused, so each task sets its own priority.
        Process.setThreadPriority(priority);
        delegate.run();
    }
}
