/*
 * Makes threads from the default factory named with a base name plus a running index, each running
 * its task through PriorityRunnable first.
 */
package app.thread;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NumberedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger counter = new AtomicInteger();
    private final ThreadFactory delegate = Executors.defaultThreadFactory();

    public NumberedThreadFactory(@NonNull String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        Thread thread = delegate.newThread(new PriorityRunnable(runnable, 0));
        String name = this.name;
        // The counter starts at 0 and is atomic, so concurrent calls get distinct indexes; base
        // "io" yields "io[0]", "io[1]" and so on.
        int andIncrement = counter.getAndIncrement();
        // 13 extra characters fit both brackets and the longest int text, 11 characters including
        // a minus sign.
        StringBuilder sb = new StringBuilder(name.length() + 13);
        sb.append(name);
        sb.append("[");
        sb.append(andIncrement);
        sb.append("]");
        thread.setName(sb.toString());
        return thread;
    }
}
