/*
 * Declares two executor builders, a single thread or a pool sized by min, each from a thread
 * factory.
 */
package app.ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Creates executors; ThreadPoolFactory implements it.
 */
interface ThreadPoolProvider {

    ExecutorService createSingleThread(ThreadFactory factory, int option);

    ExecutorService createPool(int min, ThreadFactory factory, int option);
}
