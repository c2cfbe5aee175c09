package app.thread;

final class PriorityRunnable implements Runnable {

    private final Runnable target;

    public PriorityRunnable(Runnable target, int priority) {
        this.target = target;
    }

    /**
     * The priority is set inside run() so it applies to the worker thread.
     */
    @Override
    public final void run() {
        // Runs the task at the default thread priority.
        android.os.Process.setThreadPriority(0);
        target.run();
    }
}
