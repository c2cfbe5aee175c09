/*
 * Builds thread pools whose size is fixed at the requested count. Their idle threads exit, and the
 * returned service cannot be cast back for reconfiguration.
 */
package app.ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolFactory implements ThreadPoolProvider {

    ThreadPoolFactory(ExecutorToken token) {
    }

    @Override
    public final ExecutorService createSingleThread(ThreadFactory factory, int option) {
        return createPool(1, factory, 1);
    }

    @Override
    public final ExecutorService createPool(int min, ThreadFactory factory, int option) {
        // Core and maximum size are both min, and the queue is unbounded, so extra tasks wait
        // rather than adding threads. min must be at least 1, or the constructor throws.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(min, min, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        // Lets even core threads die after 60 seconds idle, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }
}
