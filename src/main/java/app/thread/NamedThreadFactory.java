/*
 * Makes threads from the default factory that all carry one fixed name and run each task through
 * PriorityRunnable first.
 */
package app.thread;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory(@NonNull String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        // The wrapper resets the new thread to default priority before the task runs.
        Thread thread = defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        // Every thread from this factory gets the same name.
        thread.setName(name);
        return thread;
    }
}
