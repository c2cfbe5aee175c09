package app.ipc;

// Empty marker type passed to ThreadPoolFactory's constructor.
final class ExecutorToken {
}
