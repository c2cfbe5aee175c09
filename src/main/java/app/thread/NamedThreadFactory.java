package app.thread;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.h_2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every thread gets the same name, and each task is wrapped so it runs at the default thread
 * priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory(@RecentlyNonNull String name) {
        h_2.l(name, "Name must not be null");
        this.name = name;
    }

    @Override
    @RecentlyNonNull
    public final Thread newThread(@RecentlyNonNull Runnable runnable) {
        Thread thread = defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        thread.setName(name);
        return thread;
    }
}
